/*
 * Builds how requests identify the client: either one user agent string or the same facts as
 * name/value pairs, and appends such pairs to a URL as a query string. Every value is read at call
 * time from ValdelixSettings, Build and the default Locale.
 */
package jp.valdelix.sdk.common.network;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.util.LogUtils;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixConnectionUtils {
    // ---------------------------------------------------------------------------
    // User Agent
    // ---------------------------------------------------------------------------

    public static String getUserAgent() {
        String _sdkversion = ValdelixSettings.getSDKVersion();
        String _appliId = ValdelixSettings.getAppliId();
        String _appliversion = ValdelixSettings.getAppVersion();

        // Example shape: "valdelix/<sdk> (<model>; Android <release>; in-appli; <appliId>;
        // appli-version; <ver>; Language; ja; Region; JP; )". Values are inserted unescaped.
        return new StringBuilder()
        .append("valdelix/").append(_sdkversion).append(" ")
        .append("(").append(Build.MODEL)
        .append("; Android ").append(Build.VERSION.RELEASE)
        .append("; in-appli")
        .append("; ").append(_appliId)
        .append("; appli-version; ").append(_appliversion)
        .append("; Language; ").append(Locale.getDefault().getLanguage())
        .append("; Region; ").append(Locale.getDefault().getCountry())
        .append("; )")
        .toString();
    }
    
    /**
     * When isUrlEncode is true, only device, OS, SDK and app version are UTF-8 percent-encoded;
     * appli id, language and region are always added raw. ua_sdk joins the SDK name and version
     * with no separator.
     */
    public static List<BasicNameValuePair> getUserAgentParameters(boolean isUrlEncode){
        String _sdkname = ValdelixSettings.getSDKName();
        String _sdkversion = ValdelixSettings.getSDKVersion();
        String _appliId = ValdelixSettings.getAppliId();
        String _appliversion = ValdelixSettings.getAppVersion();
        
        ArrayList<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        try{
	        parameters.add( new BasicNameValuePair("ua_appli_id", _appliId));
	        if(isUrlEncode){
		        parameters.add( new BasicNameValuePair("ua_device", URLEncoder.encode(Build.MODEL,"UTF-8")));
		        parameters.add( new BasicNameValuePair("ua_os", URLEncoder.encode("Android " + Build.VERSION.RELEASE,"UTF-8")));
		        parameters.add( new BasicNameValuePair("ua_sdk", URLEncoder.encode(_sdkname + _sdkversion,"UTF-8")));
		        parameters.add( new BasicNameValuePair("ua_appli_ver", URLEncoder.encode(_appliversion,"UTF-8")));
	        }else{
		        parameters.add( new BasicNameValuePair("ua_device", Build.MODEL));
		        parameters.add( new BasicNameValuePair("ua_os", "Android " + Build.VERSION.RELEASE));
		        parameters.add( new BasicNameValuePair("ua_sdk", _sdkname + _sdkversion));
		        parameters.add( new BasicNameValuePair("ua_appli_ver", _appliversion));
	        }
	        parameters.add( new BasicNameValuePair("ua_lang", Locale.getDefault().getLanguage()));
	        parameters.add( new BasicNameValuePair("ua_region", Locale.getDefault().getCountry()));
        
        }catch(UnsupportedEncodingException e){
        	LogUtils.printStackTrace(e);
        }
        return parameters;
    }
    

	/**
	 * URLにパラメータを付加する
	 * @param url URL
	 * @param isJson trueの場合、cr=0&format=jsonを付加する
	 * @param nameValuePairs 付加するパラメータ(値がnullのものは付加しない)
	 * @return 組み立てたURL
	 */
	public static StringBuilder makeURL(String url, boolean isJson, List<BasicNameValuePair> nameValuePairs){
			
			// Values are appended exactly as given with no encoding, so callers that need escaping
			// pass pre-encoded values, such as getUserAgentParameters(true).
			StringBuilder sb = new StringBuilder(url);
			
			if(nameValuePairs != null){
				for (BasicNameValuePair pair : nameValuePairs) {
				    // Pairs whose value is null are dropped; the rest keep their list order.
				    if (pair != null && pair.getValue() != null) {
						if (sb.indexOf("?") == -1) {
						    sb.append("?");
						} else {
						    sb.append("&");
						}
				        sb.append(pair.getName());
				        sb.append("=");
				        sb.append(pair.getValue());
				    }
				}
			}
			
	        // Append Params needed
			if(isJson){
				// The same check runs here, so with isJson and no pairs the result is
				// "url?cr=0&format=json".
				if (sb.indexOf("?") == -1) {
				    sb.append("?");
				} else {
				    sb.append("&");
				}
				sb.append("cr=0");
				sb.append("&format=json");
			}
			// Returns the builder itself so callers can append more or convert it.
			return sb;
	}
}
