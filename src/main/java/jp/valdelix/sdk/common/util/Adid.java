/*
 * Finds, stores and removes an ad identifier shared between the apps on a server-provided list,
 * with one record per app package. getAdId and deleteAdId first get that list through
 * getAppliListWithNoLogin, which answers from the "APP_A1" cache or an HTTP GET. Each then works
 * through every entry's appli_id and default_package inside a callback. Lookup tries the
 * content-provider path first and the external-storage files second, and reports the result to the
 * caller's handler. writeAdId writes to both stores directly without needing the list. Each
 * external-storage file sits in a directory derived from the SDK type's package and is named after
 * one app's package.
 */
package jp.valdelix.sdk.common.util;

import android.provider.BaseColumns;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.valdelix.ValdelixNetworkConsts;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adid implements BaseColumns {
    /**
     * SDK type whose package name picks the external-storage directory used by every read, write
     * and delete in this class.
     */
    private ValdelixConstsForSDK.SdkType _sdktype;

    public Adid(ValdelixConstsForSDK.SdkType _sdktype) {
        this._sdktype = _sdktype;
    }

    private String[] getAdidFromContentProvider(String appliId_from, String packageName) {
        return null;
    }

    private void writeAdIdOnContentProvider(String adIdFrom, String countryCode, String categoryId, String adType) {
    }

    private void deleteAdidFromContentProvider(String appliId_from, String packageName) {
    }

    /**
     * Reads the file named after the given package and splits it on ';'. It returns {adIdFrom,
     * adType} only when there are at least three fields and the third equals the current category
     * id; adType is null for a three-field file. A missing storage, directory or file, a category
     * mismatch or a read error all give null. Example: "A1;JP;C5;banner" with category "C5" gives
     * {"A1","banner"}, and with category "C6" gives null.
     */
    private String[] getAdIdFromExternalStrage(String default_package) {
        // SDカードが存在しない場合はnullを返す。
        if (!Utils.canUseExternalStorage())
            return null;

        File outDir = Utils.getExternalStorageDirectoryHandle(_sdktype.getPackageName());
        if (!outDir.exists())
            return null;

        final String filePath = outDir.getPath() + "/" + default_package + ".txt";
        File file = new File(filePath);

        if (!file.exists())
            return null;

        try (InputStream is = new FileInputStream(file)) {
            byte[] bytes = new byte[is.available()];
            is.read(bytes);
            is.close();

            String data = new String(bytes);
            String[] array = data.split(";");
            if (array.length >= 3) {
                final String adIdFrom = array[0];
                final String categoryId = array[2];
                String adType = null;
                if (array.length >= 4) {
                    adType = array[3];
                }

                if (ValdelixSettings.getCategoryId().equals(categoryId)) {
                    String[] adArray = {adIdFrom, adType};
                    LogUtils.debug("ADID found (ES): " + default_package + " => " + adIdFrom + "/" + adType);
                    return adArray;
                }
            }
            return null;
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * Writes this app's own record under the running app's package name, not under a listed
     * package. The second field, countryCode, is stored but is not read back by
     * getAdIdFromExternalStrage. Errors are logged and swallowed, so callers get no signal of
     * failure.
     */
    private void writeAdidOnExternalStorage(String adIdFrom, String countryCode, String categoryId, String adType) {

        // SDカードが存在しない場合は何もしない。
        if (!Utils.canUseExternalStorage()) {
            return;
        }

        File outDir = Utils.getExternalStorageDirectoryHandle(_sdktype.getPackageName());
        if (!outDir.exists()) {
            // mkdir creates only the final directory level and its result is not checked; if it
            // fails, the exception from opening the file below is logged by the catch.
            outDir.mkdir();
        }

        String filePath = outDir.getPath() + "/" + ValdelixSettings.getContext().getPackageName() + ".txt";

        File file = new File(filePath);

        File parentDir = file.getParentFile();
        parentDir.mkdir();

        // false opens the file in overwrite mode, so each write replaces the whole record instead
        // of appending another one.
        try (FileOutputStream fos = new FileOutputStream(file, false)) {

            OutputStreamWriter osw = new OutputStreamWriter(
                    fos, "UTF-8");
            BufferedWriter bw = new BufferedWriter(osw);
            // adType is the fourth field, which the reader hands back; without one there are three.
            String content = adIdFrom + ";" + countryCode + ";" + categoryId + (adType != null ? ";" + adType : "");
            bw.write(content);
            bw.flush();
            bw.close();
            LogUtils.debug("wrote ADID: " + filePath + " => " + adIdFrom + "/" + categoryId + "(" + adType + ")");
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Removes the file for the given package only if it exists; a failed delete is logged and
     * nothing else happens.
     */
    private void deleteAdidFromExternalStorage(final String default_package) {
        // SDカードが存在しない場合は何もしない。
        if (!Utils.canUseExternalStorage())
            return;

        File outDir = Utils.getExternalStorageDirectoryHandle(_sdktype.getPackageName());
        if (!outDir.exists())
            return;

        final String filePath = outDir.getPath() + "/" + default_package + ".txt";
        File path = new File(filePath);
        if (path.exists()) {
            if (path.delete()) {
                LogUtils.debug("deleted: " + filePath);
            } else {
                LogUtils.debug("delete failed: " + filePath);
            }
        }
    }

    // 自社AppliのADIDをContentProviderまたはExternalStorageから取得する
    public void getAdId(final ValdelixNetworkHandler responseHandler) {
        // The list comes through getAppliListWithNoLogin, which may call back on the calling
        // thread when the list is cached, so responseHandler can run before getAdId returns.
        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object jsonArrayObj) {

                // Only a JSONArray is handled; any other object leaves responseHandler uncalled.
                if (jsonArrayObj instanceof JSONArray) {
                    JSONArray list = (JSONArray) jsonArrayObj;
                    List<String[]> from_list = new ArrayList<String[]>();

                    for (int i = 0; i < list.length(); i++) {
                        // An entry missing appli_id or default_package throws JSONException, which
                        // is logged, and the entry is skipped so the remaining entries are still
                        // searched.
                        try {
                            JSONObject entry = list.getJSONObject(i);
                            String appli_id = entry.getString("appli_id");
                            String packageName = entry.getString("default_package");

                            from_list.add(new String[]{appli_id, packageName});
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }

                    LogUtils.debug("### Serching ADID from ContentProvider.");
                    String[] from_data = null;
                    for (String[] from : from_list) {
                        String[] adidInfo = getAdidFromContentProvider(from[0], from[1]);
                        if (adidInfo != null) {
                            // Keeps the candidate whose third element sorts highest by
                            // String.compareTo, which compares lexically, not numerically. On a
                            // tie the earlier candidate stays because <= 0 skips equal values.
                            // Example: third elements "3", "7", "5" keep the "7" record.
                            if ((from_data != null && adidInfo[2].compareTo(from_data[2]) <= 0))
                                continue;

                            from_data = adidInfo;
                        }
                    }

                    if (from_data != null) {
                        LogUtils.debug("### found (" + from_data[0] + "/" + from_data[1] + ")");
                        if (responseHandler != null)
                            responseHandler.onSuccess(from_data);
                        return;
                    }
                    LogUtils.debug("### not found.");


                    LogUtils.debug("### Serching ADID from ExternalStorage.");
                    for (String[] from : from_list) {
                        // Unlike the content-provider pass, the first list entry whose file
                        // matches the current category wins and the search stops there.
                        String[] adidInfo = getAdIdFromExternalStrage(from[1]);
                        if (adidInfo != null) {
                            from_data = adidInfo;
                            break;
                        }
                    }

                    if (from_data != null) {
                        LogUtils.debug("### found (" + from_data[0] + "/" + from_data[1] + ")");
                        if (responseHandler != null)
                            responseHandler.onSuccess(from_data);
                        return;
                    }
                    LogUtils.debug("### not found.");

                    // Finding nothing in either store is reported as success with null, so callers
                    // must read null as "no identifier" rather than as an error.
                    if (responseHandler != null)
                        responseHandler.onSuccess(null);
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                LogUtils.printStackTrace(error);
                if (responseHandler != null)
                    responseHandler.onFailure(error);
            }
        };

        getAppliListWithNoLogin(handler);
    }

    // 自社AppliのADIDをContentProviderおよび、ExternalStorageに保存する。
    public void writeAdId(String adIdFrom, String countryCode, String categoryId, String adType) {

        // write on Contentprovider.
        writeAdIdOnContentProvider(adIdFrom, countryCode, categoryId, adType);

        // write on ExternalStorage.
        writeAdidOnExternalStorage(adIdFrom, countryCode, categoryId, adType);
    }

    // 自社AppliのADIDをContentProviderおよび、ExternalStorageから削除する。
    public void deleteAdId() {
        // Deletion also needs the app list, so it runs inside this callback. A failure to fetch
        // the list is only logged, and no result goes back to the caller.
        ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {

            @Override
            public void onSuccess(Object jsonArrayObj) {
                if (jsonArrayObj instanceof JSONArray) {
                    JSONArray list = (JSONArray) jsonArrayObj;

                    for (int i = 0; i < list.length(); i++) {
                        try {
                            JSONObject entry = list.getJSONObject(i);
                            String appli_id = entry.getString("appli_id");
                            String default_package = entry.getString("default_package");

                            // Delete AdId on ContentProvider.
                            deleteAdidFromContentProvider(appli_id, default_package);

                            // Delete AdId from ExternalStorage.
                            // delete file if ADID exists on ExternalStrage.
                            if (getAdIdFromExternalStrage(default_package) != null) {
                                // The check above goes through the reader, so a file is deleted
                                // only when it parses and its category equals the current one;
                                // files for other categories stay in place.
                                deleteAdidFromExternalStorage(default_package);
                            }
                        } catch (Exception e) {
                            LogUtils.printStackTrace(e);
                        }
                    }
                }
            }

            @Override
            public void onFailure(final Throwable error) {
                LogUtils.printStackTrace(error);
            }
        };

        getAppliListWithNoLogin(handler);
    }

    /*
     * アプリ一覧を取得する。キャッシュがあればそれを使う。
     */
    private void getAppliListWithNoLogin(final ValdelixNetworkHandler handler) {

        // On a cache hit the handler is called synchronously and the network is skipped; unlike
        // the network path, this path calls handler without a null check.
        JSONArray list = (JSONArray) ValdelixCache.getCache("APP_A1");
        if (list != null) {
            LogUtils.debug("=== get Appli list (APP_A1) : cached");
            handler.onSuccess(list);
            return;
        }

        LogUtils.debug(">>> get Appli list (APP_A1)");

        ValdelixHttpClient client = ValdelixHttpClient
                .getValdelixHttpClientInstance(ValdelixNetworkConsts.sdkType);

        List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
        // The request carries only the parameters returned by getUaParamsGET.
        parameters.addAll(ValdelixSettings.getUaParamsGET());

        client.get(
                ValdelixApiUrl.URL.APP_A1_APP_INFO.getUrl(),
                parameters, new ValdelixHttpJsonResponseHandler() {

                    @Override
                    protected void onSuccess(final JSONObject responseJson) {

                        try {
                            JSONArray list = responseJson.getJSONArray("list");
                            // The array is cached before the handler runs, so later calls take the
                            // synchronous cache path above for as long as the cache keeps it.
                            ValdelixCache.setCache("APP_A1", list);
                            LogUtils.debug("<<< get Appli list (APP_A1)");
                            if (handler != null)
                                handler.onSuccess(list);
                        } catch (JSONException e) {
                            // A response without a "list" array is reported as a failure carrying
                            // the JSONException, and nothing is cached.
                            if (handler != null)
                                handler.onFailure(e);
                        }
                    }

                    @Override
                    protected void onFailure(final Throwable error, final JSONObject responseJson) {
                        if (handler != null)
                            handler.onFailure(error);
                    }
                });
    }

}
