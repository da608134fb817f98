/*
 * Wraps a DefaultHttpClient that registers http on port 80 and https on port 443 and applies
 * connect and read timeouts. Each get or post is queued as a ValdelixHttpRequest task on the
 * instance's cached thread pool, so the call returns at once and the response handler is reached
 * later from a pool thread. The thread-safe connection manager lets concurrent tasks share the one
 * client. Cookies go through the SharedPreferences handed to every task, and getCookieString reads
 * the same per-SDK preferences back by host.
 */
package jp.valdelix.sdk.common.network;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.SSLContext;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Each getValdelixHttpClientInstance call builds a new client with its own connection manager and
 * thread pool.
 */
public class ValdelixHttpClient {
    // Wrap-up of DefaultHttpClient
    private DefaultHttpClient httpClient;
    /**
     * Grows threads on demand and reuses idle ones, so many queued requests can run at the same
     * time.
     */
    private ThreadPoolExecutor threadPool;
    /**
     * Passed into every request task; it is the same per-SDK preferences object that
     * getCookieString reads.
     */
    private SharedPreferences cookiePrefs;

    // HttpClient Wrap-upインスタンスを生成
	public static ValdelixHttpClient getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType _sdkType) {
		// Timeouts and environment are read at call time, and each call builds a fresh client, so
		// settings changes affect only clients built afterwards.
		return new ValdelixHttpClient(ValdelixSettings.getConnectionTimeout(),
									ValdelixSettings.getSocketTimeout(),
									Utils.getSDKSharedPreferences(_sdkType),
									ValdelixSettings.getEnvironment());
	}
	
	// 指定した_sdkTypeのhostに対するCookieを返す
	public static String getCookieString(ValdelixConstsForSDK.SdkType _sdkType, String host) {
		return ValdelixHttpRequest.getCookie(Utils.getSDKSharedPreferences(_sdkType), host);
	}
	
    public ValdelixHttpClient(int connectionTimeout, int socketTimeout, SharedPreferences cookiePrefs,  
    													ValdelixConsts.Environment env) {
    	this.cookiePrefs = cookiePrefs;
    	
        SchemeRegistry reg = new SchemeRegistry();
        reg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // The https scheme comes from getHttpsScheme, which uses the library's default
        // SSLSocketFactory.
        reg.register(getHttpsScheme(env));
        HttpParams params = new BasicHttpParams();
        
        // HTTP setting
        params.setParameter("http.useragent", System.getProperty("http.agent"));
        
        // HttpConnectionParams takes both timeouts in milliseconds.
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);               //Connection Timeout
        HttpConnectionParams.setSoTimeout(params, socketTimeout);                        //Receive data timeout
        HttpConnectionParams.setSocketBufferSize(params, 4096);                         //Buffer size
        
        ClientConnectionManager connMgr = new ThreadSafeClientConnManager(params, reg);
        httpClient = new DefaultHttpClient(connMgr, params);

        // Executors.newCachedThreadPool returns a ThreadPoolExecutor, which is why the cast holds.
        threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();           //Cached ThreadPool

    }

    /*HttpRequest request*/
    public void request(ValdelixHttpRequest.HttpMethod method, String url, List<BasicNameValuePair> parameters, ValdelixHttpResponseHandler responseHandler) {
        // Any method other than POST, including null, is sent as a GET with isJson true and
        // isBinary false.
        if(method == ValdelixHttpRequest.HttpMethod.POST) {
            post(url, parameters,responseHandler);
        } else {
            get(url, parameters, responseHandler);
        }
    }

    /*HttpGet request*/
    public void get(String url, List<BasicNameValuePair> parameters, ValdelixHttpResponseHandler responseHandler){
    	get(url, parameters,true,responseHandler,false);
    }
    
    public void get(String url, List<BasicNameValuePair> parameters,boolean isJson, ValdelixHttpResponseHandler responseHandler,boolean isBinary) {
    	// An empty URL, a null URL or the literal text "null" returns at once without queuing a
    	// task, so the handler is never called.
    	if(TextUtils.isEmpty(url) || url.equals("null")){return;}
    	
        // With isJson true, cr=0&format=json is added to the query after the caller's pairs.
        StringBuilder newUrlBuilder = ValdelixConnectionUtils.makeURL(url,isJson,parameters);
		LogUtils.debug(newUrlBuilder.toString());
		
        HttpGet request = new HttpGet(new String(newUrlBuilder));
        
        Credentials credentials = new UsernamePasswordCredentials("YOUR_AUTH_USER", "YOUR_AUTH_PASSWORD");
        // Credentials are set on the client's shared provider, so they stay in place for later
        // requests to the same host and port. A URL with no explicit port gives port -1, which
        // AuthScope treats as any port.
        final AuthScope scope = new AuthScope(request.getURI().getHost(), request.getURI().getPort());
        httpClient.getCredentialsProvider().setCredentials(scope, credentials);
        
        // The Future from submit is discarded, so anything that goes wrong inside the task is not
        // reported back to this caller.
        threadPool.submit(new ValdelixHttpRequest(cookiePrefs, httpClient, request, responseHandler,isBinary));
    }

    /*HttpPost request*/
    public void post(String url, List<BasicNameValuePair> parameters, ValdelixHttpResponseHandler responseHandler) {
    	
    	// Unlike get, the literal text "null" is not rejected here.
    	if(TextUtils.isEmpty(url)){return;}
    	
    	HttpPost request = new HttpPost(url);
    	
    	if(parameters==null){parameters = new ArrayList<BasicNameValuePair>();}
    	// These pairs are added to the list the caller passed in, so that list gains cr and
    	// format, and sending the same list again would include them twice.
    	parameters.add(new BasicNameValuePair("cr", "0"));
    	parameters.add(new BasicNameValuePair("format", "json"));
    	
    	
        // Setting Parameters
        try {
        	// If the entity cannot be built, the stack trace is logged and the POST is still sent,
        	// with no body.
        	request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
        } catch (Exception e) {
        	LogUtils.printStackTrace(e);
        }
	     
        LogUtils.debug(url);
        // Every parameter name and value is written to the debug log.
        for (BasicNameValuePair p : parameters) {
        	LogUtils.debug(p.getName() + " => " + p.getValue());
        }
        
        // Uses the constructor without isBinary, unlike the GET path.
        threadPool.submit(new ValdelixHttpRequest(cookiePrefs, httpClient, request, responseHandler));
    }

    /**
     * Returns the https scheme on port 443 backed by the library's default factory, which checks
     * server certificates against the system roots. It returns null if an exception is caught.
     */
    private Scheme getHttpsScheme(ValdelixConsts.Environment env) {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();// Use SSLSocketFactory with root certificate verification(default).
            return new Scheme("https", sf, 443);
        } catch (Exception e) {
        	LogUtils.printStackTrace(e);
        }
        return null;
    }

    /* SSLSocketFactory that creates sockets from its own TLS SSLContext */
    public class MySSLSocketFactory extends SSLSocketFactory {
        /**
         * SSLContext.getInstance can throw NoSuchAlgorithmException, and the constructor declares
         * that exception, as the language requires of a field initializer that throws a checked
         * exception.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException
        {
            super(truststore);
        }

        @Override
        public Socket createSocket(Socket s, String host, int port,boolean autoClose) throws IOException, UnknownHostException {
            // Builds the layered socket over the existing socket s from this class's own
            // sslContext rather than from the truststore given to the superclass.
            return sslContext.getSocketFactory().createSocket(s,host, port, autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
