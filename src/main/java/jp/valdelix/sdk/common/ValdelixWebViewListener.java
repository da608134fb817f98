package jp.valdelix.sdk.common;

/**
 * The first listener style: the ad view's events without the container.
 */
public interface ValdelixWebViewListener {
    void OnOpened();

    void OnFailedOpen(Throwable error);

    void OnClosed();

    void OnClosedWithError(int errorCode, String description);
}
