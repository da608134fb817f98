package jp.valdelix.sdk.common;

/**
 * The second listener style: each event comes with the container of the request it belongs to.
 */
public interface ValdelixWebViewListener2 {
    void onOpened(ValdelixListenerContainer listenerContainer);

    void onLoaded(ValdelixListenerContainer listenerContainer);

    void onFailedOpen(ValdelixListenerContainer listenerContainer, int errorCode, String description, Throwable error);

    void onFailed(ValdelixListenerContainer listenerContainer, int errorCode, String description, Throwable error);

    void onClosedWithError(ValdelixListenerContainer listenerContainer, int errorCode, String description);

    void onClosed(ValdelixListenerContainer listenerContainer);
}
