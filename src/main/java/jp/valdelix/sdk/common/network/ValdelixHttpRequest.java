/*
 * Sends one Apache HttpClient request as a Runnable and delivers the outcome to a
 * ValdelixHttpResponseHandler by posting to the main looper. Before executing, it adds the Cookie
 * header stored for the request's host and sets the client to ignore cookies itself; afterwards it
 * merges the response's Set-Cookie values into that stored header. A status of 300 or more goes to
 * onFailure with an HttpResponseException and the body text; a lower status goes to onSuccessBin
 * or onSuccess according to _isBinary; any exception goes to onFailure with a null body.
 */
package jp.valdelix.sdk.common.network;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Runs one request on the client and answers its handler on the main looper. The cookies of each
 * host are kept in the SDK's preferences, so they outlive the client.
 */
public class ValdelixHttpRequest implements Runnable {

    public enum HttpMethod {
        GET, POST
    }

    /**
     * Each host gets its own preference key: this prefix followed by the host name.
     */
    private static final String COOKIE_KEY_PREFIX = "cookie_";

    /**
     * Null turns off both reading and saving cookies.
     */
    private final SharedPreferences _cookiePrefs;
    private final DefaultHttpClient _client;
    private final HttpUriRequest _request;
    private final ValdelixHttpResponseHandler _handler;
    private final boolean _isBinary;

    public ValdelixHttpRequest(SharedPreferences cookiePrefs, DefaultHttpClient client, HttpUriRequest request,
            ValdelixHttpResponseHandler handler, boolean isBinary) {
        _cookiePrefs = cookiePrefs;
        _client = client;
        _request = request;
        _handler = handler;
        _isBinary = isBinary;
    }

    public ValdelixHttpRequest(SharedPreferences cookiePrefs, DefaultHttpClient client, HttpUriRequest request,
            ValdelixHttpResponseHandler handler) {
        // Text responses unless the binary constructor is used.
        this(cookiePrefs, client, request, handler, false);
    }

    // "name=value; name2=value2" for the host, or null when it has none
    public static String getCookie(SharedPreferences prefs, String host) {
        // Null preferences or no stored value give null.
        return prefs == null ? null : prefs.getString(COOKIE_KEY_PREFIX + host, null);
    }

    @Override
    public void run() {
        final String host = _request.getURI().getHost();
        String cookie = getCookie(_cookiePrefs, host);
        if (cookie != null) {
            // The stored string is sent whole as one header.
            _request.addHeader("Cookie", cookie);
        }
        // the preferences hold the cookies, not the client
        _request.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.IGNORE_COOKIES);
        try {
            HttpResponse response = _client.execute(_request);
            saveCookies(host, response.getHeaders("Set-Cookie"));
            // No entity gives an empty body, so a failing status still passes "" rather than null
            // to onFailure.
            final byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            final int status = response.getStatusLine().getStatusCode();
            // Any status of 300 or more counts as a failure, and its body text is kept.
            if (status >= 300) {
                answer(new HttpResponseException(status, response.getStatusLine().getReasonPhrase()), body);
            } else if (_isBinary) {
                onMainLooper(() -> _handler.onSuccessBin(body));
            } else {
                onMainLooper(() -> _handler.onSuccess(new String(body, StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            // Covers errors from execute, saveCookies and reading the body; all of them arrive
            // with no body.
            answer(e, null);
        }
    }

    private static void onMainLooper(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private void answer(final Throwable error, final byte[] body) {
        onMainLooper(() -> _handler.onFailure(error, body == null ? null : new String(body, StandardCharsets.UTF_8)));
    }

    private void saveCookies(String host, Header[] setCookies) {
        // With no preferences or no Set-Cookie header, the stored value is left unchanged.
        if (_cookiePrefs == null || setCookies.length == 0) {
            return;
        }
        // One lock for all instances, so two requests to the same host cannot overwrite each
        // other's merge.
        synchronized (ValdelixHttpRequest.class) {
            Map<String, String> cookies = new LinkedHashMap<String, String>();
            String stored = getCookie(_cookiePrefs, host);
            // Stored "name=value" pairs are keyed by name in their order; a new value for a name
            // keeps that name's place.
            for (String pair : (stored == null ? new String[0] : stored.split("; "))) {
                cookies.put(pair.substring(0, pair.indexOf('=')), pair);
            }
            for (Header header : setCookies) {
                // Only the text before the first ';' is kept and attributes are dropped; e.g.
                // stored "a=1; sid=old" plus "sid=abc; Path=/" becomes "a=1; sid=abc", and pairs
                // without '=' after the first character are skipped.
                String pair = header.getValue().split(";")[0].trim();
                if (pair.indexOf('=') > 0) {
                    cookies.put(pair.substring(0, pair.indexOf('=')), pair);
                }
            }
            // apply: the next request reads the new value at once, and no network thread waits for the disk
            _cookiePrefs.edit().putString(COOKIE_KEY_PREFIX + host, String.join("; ", cookies.values())).apply();
        }
    }
}
