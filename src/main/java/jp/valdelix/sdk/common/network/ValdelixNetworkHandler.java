package jp.valdelix.sdk.common.network;

// The answer of one SDK call: its result, or the error.
public interface ValdelixNetworkHandler {
    void onSuccess(Object result);

    void onFailure(Throwable error);
}
