package jp.valdelix.sdk.common;

/**
 * The second style, plus when a video ad starts and stops using sound.
 */
public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {
    void onSoundUseStarted(ValdelixListenerContainer listenerContainer);

    void onSoundUseFinished(ValdelixListenerContainer listenerContainer);
}
