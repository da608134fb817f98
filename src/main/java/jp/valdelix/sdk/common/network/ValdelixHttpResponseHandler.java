package jp.valdelix.sdk.common.network;

/**
 * The answer to one HTTP request. ValdelixHttpRequest calls it on the main looper, so a handler
 * may be made on any thread.
 */
public abstract class ValdelixHttpResponseHandler {
    // text body of a 2xx response
    protected abstract void onSuccess(String response);

    // transport error, or an error status with its body (null when there is none)
    protected abstract void onFailure(Throwable error, String response);

    // body of a 2xx response to a binary request
    protected abstract void onSuccessBin(byte[] response);
}
