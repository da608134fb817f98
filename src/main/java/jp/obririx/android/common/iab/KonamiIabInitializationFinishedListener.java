package jp.obririx.android.common.iab;

/**
 * Told by KonamiIabBaseNativeActivity.initializeIAB whether in-app billing can be used.
 */
public interface KonamiIabInitializationFinishedListener {
    void onInitializationFinished(boolean isAvailable);
}
