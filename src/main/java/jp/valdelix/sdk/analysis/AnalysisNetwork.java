/*
 * Sends the display report for a batch of own ads. showOwnAd flattens its arguments into GET query
 * parameters and appends the user-agent parameters. It sends the request through the HTTP client
 * of the given SDK type, and the caller's handler gets the parsed JSON or the error. Unlike
 * ValdelixCore.getAfterLogin, it does not wait for a login first.
 */
package jp.valdelix.sdk.analysis;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The analysis API.
 */
public class AnalysisNetwork {

    /**
     * Reports one display of the listed own ads (AN-2). The values go into the URL as given, so the
     * creative ids come URL-encoded; the handler gets the server's JSON or the error.
     */
    public static void showOwnAd(SdkType sdkType, String system, int adType, String impressionId, int adModel,
            String adLocation, List<String> appliIdToList, List<String> creativeIdList,
            List<String> incentiveTypeList, List<String> installFlgList, final ValdelixNetworkHandler handler) {
        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        parameters.add(new BasicNameValuePair("system", system));
        parameters.add(new BasicNameValuePair("ad_type", String.valueOf(adType)));
        parameters.add(new BasicNameValuePair("impression_id", impressionId));
        parameters.add(new BasicNameValuePair("ad_model", String.valueOf(adModel)));
        try {
            // ad_location is the only value this method encodes itself. adLocation must not be
            // null, because URLEncoder.encode throws on null.
            parameters.add(new BasicNameValuePair("ad_location", URLEncoder.encode(adLocation, "UTF-8")));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always there
        }
        // The four lists are parallel. appliIdToList sets the count, and each other list must have
        // at least as many items or get(i) throws. Each index adds its four entries together, so
        // two ads give appli, creative, incentive and install for the first ad, then the same four
        // for the second; each [] name repeats once per ad.
        for (int i = 0; i < appliIdToList.size(); i++) {
            parameters.add(new BasicNameValuePair("appli_id_to_list[]", appliIdToList.get(i)));
            parameters.add(new BasicNameValuePair("creative_id_list[]", creativeIdList.get(i)));
            parameters.add(new BasicNameValuePair("incentive_type_list[]", incentiveTypeList.get(i)));
            parameters.add(new BasicNameValuePair("install_flg_list[]", installFlgList.get(i)));
        }
        parameters.addAll(ValdelixSettings.getUaParamsGET());

        ValdelixHttpClient.getValdelixHttpClientInstance(sdkType).get(
                ValdelixApiUrl.URL.ANALYSIS_AN2_DISPLAY_REGIST.getUrl(), parameters, new ValdelixHttpJsonResponseHandler() {
                    @Override
                    protected void onSuccess(JSONObject responseJson) {
                        handler.onSuccess(responseJson);
                    }

                    @Override
                    protected void onFailure(Throwable error, JSONObject responseJson) {
                        // The failure's response JSON is dropped, so the handler gets only the
                        // throwable.
                        handler.onFailure(error);
                    }
                });
    }
}
