package jp.valdelix.sdk.common.network;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the body as a JSON object. A 2xx JSON body goes to onSuccess, whatever its error_code;
 * any other outcome goes to onFailure, with the body's JSON when it has one, else null.
 */
public abstract class ValdelixHttpJsonResponseHandler extends ValdelixHttpResponseHandler {

    protected abstract void onSuccess(JSONObject responseJson);

    protected abstract void onFailure(Throwable error, JSONObject responseJson);

    @Override
    protected void onSuccess(String response) {
        JSONObject json;
        try {
            json = new JSONObject(response);
        } catch (JSONException e) {
            onFailure(e, (JSONObject) null);
            return;
        }
        onSuccess(json);
    }

    @Override
    protected void onFailure(Throwable error, String response) {
        JSONObject json = null;
        try {
            json = response == null ? null : new JSONObject(response);
        } catch (JSONException e) {
            // not JSON
        }
        onFailure(error, json);
    }

    @Override
    protected void onSuccessBin(byte[] response) {
        onSuccess(new String(response, StandardCharsets.UTF_8));
    }
}
