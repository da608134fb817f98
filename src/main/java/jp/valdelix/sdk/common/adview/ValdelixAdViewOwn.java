/*
 * Turns two server JSON payloads, L-14 (ads, display specs, targeting) and L-15 (template files),
 * into static lists, then picks ads by random lottery, fills cached HTML templates and reports
 * each display. AdjsonparseL14 fills OwnList, OwnAdModel, OwnSpec, OwnLocationSpec, OwnRecommend,
 * OwnTargeting and OwnBanner and starts image downloads; AdjsonparseL15 fills OwnUrl, which
 * getTemplateFiles downloads. getOpenAdAreaUrl, getopenInterstitialURL and
 * getopenInterstitialMovie check the display status and ad type, run a lottery into
 * ad_type_2_list, ad_type_3_list or ad_type_5_list, render or build a URL, and post a read plus
 * analytics. All state is static and shared, so the open calls need L-14 parsed first, and the
 * report steps read the lists the lottery just filled. Per-ad display counts and location
 * frequency counters go to shared preferences through saveLotteryData, and loadLotteryData
 * restores them for the same day only.
 */
package jp.valdelix.sdk.common.adview;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConsts.AdType;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixConsts.ExternalAdDisplayFlg;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValdelixAdViewOwn {

	/**
	 * Shared-preferences key under which saveLotteryData stores the serialized counters;
	 * loadLotteryData reads it and clearLotteryData deletes it.
	 */
	public static final String LOTTERY_AD_DATA_FOR_KEY = "lotteryaddatakey";
	/**
	 * Cache key for the raw L-14 payload. It is stored with _cacheExpireTerm as its lifetime and
	 * removed by removeJsonCache.
	 */
	public static final String L14_ADDATA_DISPLAY_FOR_KEY = "responseaddata_L14";
	/**
	 * Cache key for the raw L-15 payload, stored and removed the same way as the L-14 key.
	 */
	public static final String L15_ADDATA_TEMPLATE_FOR_KEY = "templatedata_L15";

	private static final boolean _debug_log_out_L14_recommendinfo = false;
	private static final boolean _debug_log_out_L14_targetinginfo = false;
	private static final boolean _debug_log_out_L14_list = false;
	private static final boolean _debug_log_out_L14_admodel = false;
	private static final boolean _debug_log_out_L14_spec = false;
	private static final boolean _debug_log_out_L14_locationspec = false;
	private static final boolean _debug_log_out_L14_banner = false;

	private static final boolean _debug_log_out_L15 = false;

	/**
	 * Default lifetime handed to the cache when the L-14 and L-15 payloads are stored.
	 * AdjsonparseL14 replaces it with update_term_format_second when that field is non-empty, and
	 * it also passes the new value to StorageFileManager. The log there labels the value as
	 * seconds.
	 */
	private static long _cacheExpireTerm = 259200L;

	/**
	 * Built once when the class loads, from the environment URL current at that moment.
	 * getVideoParts builds its download URLs from the environment at call time rather than from
	 * this constant.
	 */
	public static final String VIDEO_AD_UI_URL_PREFIX = ValdelixSettings.getEnvironment().getURL() + "/img/assets/";
	public static final String VIDEO_AD_UI_URL_BACK_JA = "media_player/back_ja.png";
	public static final String VIDEO_AD_UI_URL_BACK_EN = "media_player/back_en.png";
	public static final String VIDEO_AD_UI_URL_DL_JA = "media_player/dl_ja.png";
	public static final String VIDEO_AD_UI_URL_DL_EN = "media_player/dl_en.png";
	public static final String VIDEO_AD_UI_URL_PLAY = "media_player/play.png";
	public static final String VIDEO_AD_UI_URL_STOP = "media_player/stop.png";
	public static final String VIDEO_AD_UI_URL_SOUND_OFF = "media_player/sound_off.png";
	public static final String VIDEO_AD_UI_URL_SOUND_ON = "media_player/sound_on.png";
	public static final String VIDEO_AD_UI_ERROR_TEXT_JA = "通信エラーが発生しました。\n\n\n電波が良いところでお試しください。";
	public static final String VIDEO_AD_UI_ERROR_TEXT_EN = "An error occurred\n\n\nduring video playback.";

	/**
	 * These three are mutable. They start as the Japanese variants, and only getVideoParts assigns
	 * them, switching to the English variants when the device language is not "ja".
	 */
	public static String VIDEO_AD_UI_URL_BACK = VIDEO_AD_UI_URL_BACK_JA;
	public static String VIDEO_AD_UI_URL_DL = VIDEO_AD_UI_URL_DL_JA;
	public static String VIDEO_AD_UI_ERROR_TEXT = VIDEO_AD_UI_ERROR_TEXT_JA;

	
	
	/**
	 * One ad entry from the L-14 "list" array. It holds the raw server fields, the candidate image
	 * and movie URL arrays, the file names derived from them, a display counter that is persisted
	 * across launches, and a priority that the interstitial lottery overwrites with a cumulative
	 * weight.
	 */
	public static class OwnParseList {
		private int		ad_id = 0;
		private String	genre = null;
		private String	title = null;
		private String	short_title = null;
		private String	country_code = null;
		private String	category_id = null;
		private String	appli_id = null;
		private String	target_url = null;
		private String	banner_icon_url = null;
		private String	banner_url = null;
		private String	interstitial_banner_url = null;
		private String	banner_icon_name = null;
		private String	interstitial_banner_name = null;
		private String	banner_name = null;
		private String	description = null;
		private String	introduction = null;
		private String	indicator = null;
		private String	carrier = null;
		private String	pay = null;
		private String	default_scheme = null;
		private String	default_package = null;
		private String	launch_class = null;
		private String	incentive_type = null;
		private int		read_flg = 0;
		private boolean	primary_flg = false;
		private int		ad_type = 0;
		private String	poster_url_rect = null;
		private String	movie_url = null;
		private String	movie_end_img_url = null;
		private String	delete_flg = null;
		private String	popup_image_url = null;
		private String	last_update = null;
		private String	entry_date = null;
		private String	save_target_url = null;

		/**
		 * Each URL array stays null when its key is absent or its JSON array is empty, because
		 * parsejson copies only arrays of length one or more. Callers therefore test for null, and
		 * an array that is not null always has at least one element.
		 */
		private String[] banner_url_list = null;
		private String[] banner_icon_url_list = null;
		private String[] interstitial_banner_url_list = null;
		
		private String[] movie_url_list = null;
		private String[] poster_url_rect_list = null;
		private String[] movie_end_img_url_list = null;
		
		/**
		 * Name arrays hold the last path segment of the matching URL array at the same index.
		 * LotteryDownloadAdData depends on that pairing to save each URL under its own file name
		 * in res/.
		 */
		private String[] banner_icon_name_list = null;
		private String[] banner_name_list = null;
		private String[] interstitial_banner_name_list = null;


		/**
		 * Weight for the rate-based lottery. It is multiplied by 100 and truncated, so a rate of
		 * 0.5 counts as 50 and any rate below 0.01 counts as 0.
		 */
		private double	rate = 0;
		
		/**
		 * Fields with a leading underscore come from the nested external_ad_disp_mng object. The
		 * date strings default to "" rather than null so that checkPublication can call compareTo
		 * without a null check.
		 */
		private int		_sort_no = 0;
		private String	_indicator_start_date = "";
		private String	_start_date = "";
		private String	_end_date = "";
		private String	_indicator = "";
		private int		_special_frame_flg = 0;

		private String	_indicator_end_date = "";
		private int		_indicator_status = 0;

		/**
		 * When the targeting gate refuses display, getLotteryAdData keeps only entries with this
		 * flag set to 1 for the banner ad type.
		 */
		private int		_targeting_disp_flg = 0;

		private int		_movie_voice_flg = 0;
		private int		_ad_content_kind = 0;

		
		
		/**
		 * In-memory count of how often the interstitial lottery picked this ad. The spec limits
		 * are checked against it, saveLotteryData writes it and loadLotteryData restores it on the
		 * same day.
		 */
		private int diplay_cnt = 0;
		private String apps_url = null;

		/**
		 * Filled from the matching spec's priority and then replaced by the running cumulative
		 * total during the interstitial lottery, so after a lottery it is the upper bound of this
		 * ad's range, not its own weight.
		 */
		private int		priority = 0;

		/**
		 * Each field is read only when its key exists, so missing keys keep their defaults. optInt
		 * and optDouble yield 0 or NaN for non-numeric values instead of failing. A getString,
		 * getBoolean or getJSONArray that cannot coerce its value throws, and the whole entry then
		 * reports false and is dropped by the caller, even though some fields were already set.
		 */
		public boolean parsejson(JSONObject json){
			try {
				if(json.has("ad_id")) ad_id = json.optInt("ad_id");
				if(json.has("genre")) genre = json.getString("genre");
				if(json.has("title")) title = json.getString("title");
				if(json.has("short_title")) short_title = json.getString("short_title");
				if(json.has("country_code")) country_code = json.getString("country_code");
				if(json.has("category_id")) category_id = json.getString("category_id");
				if(json.has("appli_id")) appli_id = json.getString("appli_id");
				if(json.has("target_url")) target_url = json.getString("target_url");
				if(json.has("banner_icon_url")) banner_icon_url = json.getString("banner_icon_url");
				if(json.has("banner_url")) banner_url = json.getString("banner_url");
				if(json.has("interstitial_banner_url")) interstitial_banner_url = json.getString("interstitial_banner_url");
				if(json.has("description")) description = json.getString("description");
				if(json.has("introduction")) introduction = json.getString("introduction");
				if(json.has("indicator")) indicator = json.getString("indicator");
				if(json.has("carrier")) carrier = json.getString("carrier");
				if(json.has("pay")) pay = json.getString("pay");
				if(json.has("default_scheme")) default_scheme = json.getString("default_scheme");
				if(json.has("default_package")) default_package = json.getString("default_package");
				if(json.has("launch_class")) launch_class = json.getString("launch_class");
				if(json.has("incentive_type")) incentive_type = json.getString("incentive_type");
				if(json.has("read_flg")) read_flg = json.optInt("read_flg");
				if(json.has("primary_flg")) primary_flg = json.getBoolean("primary_flg");
				if(json.has("ad_type")) ad_type = json.optInt("ad_type");
				if(json.has("poster_url_rect")) poster_url_rect = json.getString("poster_url_rect");
				if(json.has("movie_url")) movie_url = json.getString("movie_url");
				if(json.has("movie_end_img_url")) movie_end_img_url = json.getString("movie_end_img_url");
				if(json.has("delete_flg")) delete_flg = json.getString("delete_flg");
				if(json.has("popup_image_url")) popup_image_url = json.getString("popup_image_url");
				if(json.has("last_update")) last_update = json.getString("last_update");
				if(json.has("entry_date")) entry_date = json.getString("entry_date");
				if(json.has("save_target_url")) save_target_url = json.getString("save_target_url");

				if(json.has("rate")) rate = json.optDouble("rate");
				
				// getJSONArray throws when the key holds something other than an array, which
				// sends the entry to the catch and drops it.
				if(json.has("banner_url_list")){
					if(json.getJSONArray("banner_url_list").length() >= 1){
						JSONArray bannerUrlArray = json.getJSONArray("banner_url_list");
						banner_url_list = new String[bannerUrlArray.length()];
						for (int i = 0; i < bannerUrlArray.length(); i++)
						{
							banner_url_list[i] = bannerUrlArray.getString(i);
						}
					}
				}
				
				if(json.has("banner_icon_url_list")){
					if(json.getJSONArray("banner_icon_url_list").length() >= 1){
						JSONArray bannerIconUrlArray = json.getJSONArray("banner_icon_url_list");
						banner_icon_url_list = new String[bannerIconUrlArray.length()];
						for (int i = 0; i < bannerIconUrlArray.length(); i++)
						{
							banner_icon_url_list[i] = bannerIconUrlArray.getString(i);
						}
					}
				}
				
				if(json.has("interstitial_banner_url_list")){
					if(json.getJSONArray("interstitial_banner_url_list").length() >= 1){
						JSONArray interstitialBannerUrlArray = json.getJSONArray("interstitial_banner_url_list");
						interstitial_banner_url_list = new String[interstitialBannerUrlArray.length()];
						for (int i = 0; i < interstitialBannerUrlArray.length(); i++)
						{
							interstitial_banner_url_list[i] = interstitialBannerUrlArray.getString(i);
						}
					}
				}
				
				if(json.has("movie_url_list")){
					if(json.getJSONArray("movie_url_list").length() >= 1){
						JSONArray movieUrlArray = json.getJSONArray("movie_url_list");
						movie_url_list = new String[movieUrlArray.length()];
						for (int i = 0; i < movieUrlArray.length(); i++)
						{
							movie_url_list[i] = movieUrlArray.getString(i);
						}
					}
				}

				if(json.has("poster_url_rect_list")){
					if(json.getJSONArray("poster_url_rect_list").length() >= 1){
						JSONArray posterUrlRectArray = json.getJSONArray("poster_url_rect_list");
						poster_url_rect_list = new String[posterUrlRectArray.length()];
						for (int i = 0; i < posterUrlRectArray.length(); i++)
						{
							poster_url_rect_list[i] = posterUrlRectArray.getString(i);
						}
					}
				}

				if(json.has("movie_end_img_url_list")){
					if(json.getJSONArray("movie_end_img_url_list").length() >= 1){
						JSONArray movieEndImgUrlRectArray = json.getJSONArray("movie_end_img_url_list");
						movie_end_img_url_list = new String[movieEndImgUrlRectArray.length()];
						for (int i = 0; i < movieEndImgUrlRectArray.length(); i++)
						{
							movie_end_img_url_list[i] = movieEndImgUrlRectArray.getString(i);
						}
					}
				}
				
				// The name is the text after the last slash. For example "res/img/icon.png" splits
				// into res, img and icon.png, giving icon.png. The first name becomes the default
				// single name until getJSONData rolls a random one.
				if(banner_icon_url_list != null){
					banner_icon_name_list = new String[banner_icon_url_list.length];
					for(int i = 0; i < banner_icon_url_list.length; i++){
						String[] pathElements = banner_icon_url_list[i].split("/");
						banner_icon_name_list[i] = pathElements[ pathElements.length - 1 ];
					}
					banner_icon_name = banner_icon_name_list[0];
				}
				if(banner_url_list != null){
					banner_name_list = new String[banner_url_list.length];
					for(int i = 0; i < banner_url_list.length; i++){
						String[] pathElements = banner_url_list[i].split("/");
						banner_name_list[i] = pathElements[ pathElements.length - 1 ];
					}
					banner_name = banner_name_list[0];
				}
				if(interstitial_banner_url_list != null){
					interstitial_banner_name_list = new String[interstitial_banner_url_list.length];
					for(int i = 0; i < interstitial_banner_url_list.length; i++){
						String[] pathElements = interstitial_banner_url_list[i].split("/");
						interstitial_banner_name_list[i] = pathElements[ pathElements.length - 1 ];
					}
					interstitial_banner_name = interstitial_banner_name_list[0];
				}
				
				// optJSONObject gives null when the key is absent or is not an object, so a
				// missing block leaves the underscore fields at their defaults. With _end_date
				// left as "", checkPublication then rejects the entry.
				JSONObject external_mng = json.optJSONObject("external_ad_disp_mng");
				if(external_mng != null){
					if(external_mng.has("sort_no")) _sort_no = external_mng.optInt("sort_no");

					if(external_mng.has("special_frame_flg")) _special_frame_flg = external_mng.optInt("special_frame_flg");

					if(external_mng.has("indicator")) _indicator = external_mng.getString("indicator");
					if(external_mng.has("start_date")) _start_date = external_mng.getString("start_date");
					if(external_mng.has("end_date")) _end_date = external_mng.getString("end_date");
					if(external_mng.has("indicator_start_date")) _indicator_start_date = external_mng.getString("indicator_start_date");

					if(external_mng.has("indicator_end_date")) _indicator_end_date = external_mng.getString("indicator_end_date");
					if(external_mng.has("indicator_status")) _indicator_status = external_mng.optInt("indicator_status");

					if(external_mng.has("targeting_disp_flg")) _targeting_disp_flg = external_mng.optInt("targeting_disp_flg");

					if(external_mng.has("movie_voice_flg")) _movie_voice_flg = external_mng.optInt("movie_voice_flg");
					if(external_mng.has("ad_content_kind")) _ad_content_kind = external_mng.optInt("ad_content_kind");

				}
				
				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
		
		/**
		 * Renders a value as a JSON token. Null or empty text becomes the bare token null, and
		 * anything else is quoted. Backslashes are doubled before quotes are escaped, so the
		 * backslash added for a quote is not doubled again. For example, a"b becomes "a\"b". Line
		 * breaks are not escaped here; ReplaceTemplateFile later rewrites them in the whole apps
		 * string.
		 */
		private String get(String text)
		{
			return TextUtils.isEmpty(text) ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		
		/**
		 * Picks a uniformly random element. The array cannot be empty here, since parsejson only
		 * stores non-empty arrays, so nextInt always receives a positive bound.
		 */
		private String getImgUrl(String[] list)
		{
			if(list == null)
			{
				return null;
			}
			
            int count = list.length;
            
            Random r = new Random();
            int index = r.nextInt(count);
            
            return list[index];
		}
		
		/**
		 * Renders this ad as one JSON object for a template. Each call first rolls new random
		 * banner, icon, interstitial, movie and end-image URLs and stores them in the fields, so
		 * the names that CreateTargetURL and sendAdAreaDisplayData read later match this render.
		 * The movie and poster share one index, bounded by the shorter array, so each pair stays
		 * aligned. With 3 movies and 2 posters the index is 0 or 1.
		 */
		public String getJSONData(int ad_model,String ad_location,int index,boolean isAdArea)
		{

	        banner_icon_url = getImgUrl(banner_icon_url_list);
	        banner_url = getImgUrl(banner_url_list);
	        interstitial_banner_url = getImgUrl(interstitial_banner_url_list);

	        if(movie_url_list != null && poster_url_rect_list != null){
	            int count = movie_url_list.length;
	            if(count > poster_url_rect_list.length){ 
	            	count = poster_url_rect_list.length;
	            }
	            
	            Random r = new Random();
	            int index2 = r.nextInt(count);
	        
		        movie_url = movie_url_list[index2];
		        poster_url_rect = poster_url_rect_list[index2];
		        
	        }
	        movie_end_img_url = getImgUrl(movie_end_img_url_list);

	        // The names are recomputed from the freshly rolled URLs before CreateTargetURL runs,
	        // because it reads banner_name, banner_icon_name and interstitial_banner_name as the
	        // creative id.
	        if(banner_icon_url != null){
				String[] pathElements = banner_icon_url.split("/");
				banner_icon_name = pathElements[ pathElements.length - 1 ];
			}

			if(banner_url != null){
				String[] pathElements = banner_url.split("/");
				banner_name = pathElements[ pathElements.length - 1 ];
			}

			if(interstitial_banner_url != null){
				String[] pathElements = interstitial_banner_url.split("/");
				interstitial_banner_name = pathElements[ pathElements.length - 1 ];
			}


			// CreateTargetURL also generates a new impression_id as a side effect, so every
			// rendered ad overwrites the shared value.
			String _url = CreateTargetURL(this,ad_model,ad_location,index, isAdArea);
			// The emitted banner fields point at the local copies under the cache res folder,
			// where LotteryDownloadAdData and the interstitial download chain save images, not at
			// the remote URLs. If no name is set, the path ends in the text null.
			String _banner = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + banner_name;
			String _i_banner = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + interstitial_banner_name;
			
			StringBuilder sb = new StringBuilder();

			sb.append("{");
			sb.append("\"pay\":");
			sb.append(get(pay));
			sb.append(",");
			sb.append("\"banner_icon_url\":");
			sb.append(get(banner_icon_url));
			sb.append(",");
			// The creative_id key carries the poster URL, the same value as poster_url_rect below.
			sb.append("\"creative_id\":");
			sb.append(get(poster_url_rect));
			sb.append(",");
			sb.append("\"read_flg\":");
			sb.append(read_flg);
			sb.append(",");
			sb.append("\"default_package\":");
			sb.append(get(default_package));
			sb.append(",");
			sb.append("\"default_scheme\":");
			sb.append(get(default_scheme));
			sb.append(",");
			sb.append("\"ad_type\":");
			sb.append(ad_type);
			sb.append(",");
			sb.append("\"poster_url_rect\":");
			sb.append(get(poster_url_rect));
			sb.append(",");
			sb.append("\"primary_flg\":");
			sb.append(primary_flg);
			sb.append(",");
			sb.append("\"movie_url\":");
			sb.append(get(movie_url));
			sb.append(",");
			sb.append("\"indicator\":");
			sb.append(get(indicator));
			sb.append(",");
			sb.append("\"genre\":");
			sb.append(get(genre));
			sb.append(",");
			sb.append("\"target_url\":");
			sb.append(get(_url));
			sb.append(",");
			sb.append("\"priority\":");
			sb.append(priority);
			sb.append(",");
			sb.append("\"delete_flg\":");
			sb.append(get(delete_flg));
			sb.append(",");
			sb.append("\"incentive_type\":");
			sb.append(get(incentive_type));
			sb.append(",");
			sb.append("\"popup_image_url\":");
			sb.append(get(popup_image_url));
			sb.append(",");
			sb.append("\"banner_url\":");
			sb.append(get(_banner));
			sb.append(",");
			sb.append("\"last_update\":");
			sb.append(get(last_update));
			sb.append(",");
			sb.append("\"interstitial_banner_url\":");
			sb.append(get(_i_banner));
			sb.append(",");
			sb.append("\"entry_date\":");
			sb.append(get(entry_date));
			sb.append(",");
			sb.append("\"category_id\":");
			sb.append(get(category_id));
			sb.append(",");
			sb.append("\"appli_id\":");
			sb.append(get(appli_id));
			sb.append(",");
			sb.append("\"ad_id\":");
			sb.append(ad_id);
			sb.append(",");
			sb.append("\"category_id\":");
			sb.append(get(category_id));
			sb.append(",");
			sb.append("\"install_flg\":");
			// Install state is checked at render time through the package lookup and emitted as
			// the quoted string "1" or "0", not as a number.
			sb.append(get(checkInstall() ? "1" : "0"));
			sb.append(",");
			sb.append("\"country_code\":");
			sb.append(get(country_code));
			sb.append(",");
			sb.append("\"launch_class\":");
			sb.append(get(launch_class));
			sb.append(",");
			sb.append("\"movie_end_img_url\":");
			sb.append(get(movie_end_img_url));
			sb.append(",");
			sb.append("\"save_target_url\":");
			sb.append(get(save_target_url));
			sb.append(",");
			sb.append("\"carrier\":");
			sb.append(get(carrier));
			sb.append(",");
			sb.append("\"title\":");
			sb.append(get(title));
			sb.append(",");
			sb.append("\"short_title\":");
			sb.append(get(short_title));
			sb.append(",");
			sb.append("\"description\":");
			sb.append(get(description));
			sb.append(",");
			sb.append("\"introduction\":");
			sb.append(get(introduction));

			// Only part of the external_ad_disp_mng fields is written back: sort and frame flags,
			// the four dates, indicator_status and ad_content_kind.
			sb.append(",");
			sb.append("\"external_ad_disp_mng\":");

			sb.append("{");
			sb.append("\"sort_no\":");
			sb.append(_sort_no);
			sb.append(",");
			sb.append("\"special_frame_flg\":");
			sb.append(_special_frame_flg);
			sb.append(",");

			sb.append("\"start_date\":");
			sb.append(get(_start_date));
			sb.append(",");
			sb.append("\"end_date\":");
			sb.append(get(_end_date));
			sb.append(",");

			sb.append("\"indicator_start_date\":");
			sb.append(get(_indicator_start_date));
			sb.append(",");
			sb.append("\"indicator_end_date\":");
			sb.append(get(_indicator_end_date));
			sb.append(",");

			sb.append("\"indicator_status\":");
			sb.append(_indicator_status);
			sb.append(",");
			
			sb.append("\"ad_content_kind\":");
			sb.append(_ad_content_kind);

			sb.append("}");

			sb.append("}");
			
			return sb.toString();
		}

		public int getDisplayCnt(){
			return diplay_cnt;
		}
		public void UpdateDisplayCnt(){
			diplay_cnt ++;
		}

		/**
		 * Publishable when now is strictly after _start_date and no later than _end_date. The
		 * dates are compared as plain strings, so they must use the same layout as
		 * Utils.getDateString() plus a space plus Utils.getTimeString() for string order to match
		 * time order. An empty _start_date sorts before any non-empty now and passes, while an
		 * empty _end_date sorts before now and fails.
		 */
		public boolean checkPublication(boolean ignore_installed){
			boolean status = true;
			
			String todayDate = Utils.getDateString() + " " + Utils.getTimeString();

			if(_start_date.compareTo(todayDate) < 0 && _end_date.compareTo(todayDate) >= 0){
				status = true;
				// When ignore_installed is false, an already installed target app hides the ad.
				// Every caller in this class passes true, so installed apps stay publishable here
				// and are filtered elsewhere.
				if(Utils.isInstalledAppli(default_package) && !ignore_installed){
					status = false;
				}
			}
			else{
				status = false;
				LogUtils.debug("ad_id " + ad_id + " : publication over");
				LogUtils.debug("now : " + todayDate);
				LogUtils.debug("start : " + _start_date);
				LogUtils.debug("end : " + _end_date);
			}

			return status;
		}
		public boolean checkInstall(){
			return Utils.isInstalledAppli(default_package);
		}
		/**
		 * A movie ad needs ad_content_kind equal to 2 and a non-empty movie_url.
		 */
		public boolean checkMovie(){
			boolean status = false;

			if(_ad_content_kind == 2 && (movie_url != null && movie_url.length() > 0)){
				status = true;
			}

			return status;
			
		}
		
		public void setappsURL(String url){
			apps_url = url;
		}
		public String getappsURL(){
			return apps_url;
		}
		public void setPriority(int prio){
			priority = prio;
		}
		public int getPriority(){
			return priority;
		}
		public double getRate(){
			return rate;
		}

		
		/**
		 * Rolls its own random index, independent of the pick getJSONData stored in banner_url.
		 */
		public String getBannerURL(){
			if(banner_url_list == null){
				return null;
			}
			
            int count = banner_url_list.length;
            
            Random r = new Random();
            int index = r.nextInt(count);
            
            return banner_url_list[index];
		}
		public String getInterstitialBannerURL(){
			if(interstitial_banner_url_list == null){
				return null;
			}
			
            int count = interstitial_banner_url_list.length;
            
            Random r = new Random();
            int index = r.nextInt(count);
            
            return interstitial_banner_url_list[index];
		}
		public String getBannerIconName(){
			return banner_icon_name;
		}
		/**
		 * Rolls independently of getBannerURL, so a URL and a name taken from two separate calls
		 * may belong to different images.
		 */
		public String getBannerName(){

			if(banner_name_list == null){
				return null;
			}
			
            int count = banner_name_list.length;
            
            Random r = new Random();
            int index = r.nextInt(count);
            
            return banner_name_list[index];
		}
		public String getInterstitialBannerName(){
			
			if(interstitial_banner_name_list == null){
				return null;
			}
			
            int count = interstitial_banner_name_list.length;
            
            Random r = new Random();
            int index = r.nextInt(count);
            
            return interstitial_banner_name_list[index];
		}
		public int getAdType(){
			return ad_type;
		}
		public int getAdId(){
			return ad_id;
		}
		public String getTargetUrl(){
			return target_url;
		}
		public String getDefaultPackage(){
			return default_package;
		}
		public String getLaunchClass(){
			return launch_class;
		}

		/**
		 * Returns the text after the fixed movie prefix, provided movie_url contains the text
		 * "movie_url" somewhere. For example, a movie_url ending in
		 * "movie?movie_url=x%2Fy.mp4&a=1" yields "movie_url=x%2Fy.mp4&a=1". getMovieQuery appends
		 * further parameters to this string.
		 */
		public String getMovieUrlWithQuery(){
			String query = null;
			LogUtils.debug("movie_url = " + movie_url);
			if(movie_url != null && movie_url.indexOf("movie_url") >= 0){
				String search = "valdelix://ext-app:80/movie?";
				int startIndex = movie_url.indexOf(search) + search.length();
				if(startIndex > 0){
					query = movie_url.substring(startIndex);
				}
				LogUtils.debug("query = " + query);
			}
			else{
				query = null;
			}
			
			return query;
		}

		/**
		 * Splits the query on "&" and URL-decodes, as UTF-8, the value of the first part that
		 * contains "movie_url=". For example "a=1&movie_url=x%2Fy.mp4" gives "x/y.mp4". It returns
		 * null when there is no query or no such part.
		 */
		public String getMovieUrl(){
			String query = getMovieUrlWithQuery();
			
			if(query == null){
				return null;
			}
			
			String[] _s = query.split("&");

			if(_s != null){
				for(int i = 0; i < _s.length; i++){
					String t = _s[i];
					try {
						if(t.indexOf("movie_url=") >= 0){
							String search = "movie_url=";
							int startIndex = t.indexOf(search) + search.length();
							if(startIndex > 0){
								String url = URLDecoder.decode(t.substring(startIndex),"utf-8");
								LogUtils.debug("getMovieUrl = " + url);
								return url;
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
			
			
			
			return null;
		}

	}
	/**
	 * One row of ad_model_setting_list, mapping an ad model and a location name to the ad type
	 * shown there.
	 */
	public static class OwnParseAdModel {
		private int		ad_model = 0;
		private String	ad_location = null;
		private int		ad_type = 0;
		private String	last_update = null;
		private int		delete_flg = 0;
		private String	entry_date = null;
		private String	carrier = null;
		private String	category_id = null;
		private int		ad_model_setting_id = 0;

		public boolean parsejson(JSONObject json){
			try {
				if(json.has("ad_model")) ad_model = json.optInt("ad_model");
				if(json.has("ad_location")) ad_location = json.getString("ad_location");
				if(json.has("ad_type")) ad_type = json.optInt("ad_type");
				if(json.has("last_update")) last_update = json.getString("last_update");
				if(json.has("delete_flg")) delete_flg = json.optInt("delete_flg");
				if(json.has("entry_date")) entry_date = json.getString("entry_date");
				if(json.has("carrier")) carrier = json.getString("carrier");
				if(json.has("category_id")) category_id = json.getString("category_id");
				if(json.has("ad_model_setting_id")) ad_model_setting_id = json.optInt("ad_model_setting_id");

				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
		
		/**
		 * Returns -1 as a no-match marker so that getAdType can tell a miss from a real type.
		 */
		public int getAdtype(int _ad_model,String _ad_location){
			int ret = -1;

			if(ad_model == _ad_model && ad_location.equals(_ad_location)){
				ret = ad_type;
			}

			return ret;
		}
	}
	/**
	 * One row of banner_display_status_list. getBannerDisplayStatus uses its status to decide
	 * whether an ad model may show anything at all.
	 */
	public static class OwnParseBannerDisplayStatus {
		private String	entry_date = null;
		private String	category_id = null;
		private String	last_update = null;
		private int		delete_flg = 0;
		private int		ad_model = 0;
		private int		mng_id = 0;
		private int		status = 0;

		public boolean parsejson(JSONObject json){
			try {
				if(json.has("entry_date")) entry_date = json.getString("entry_date");
				if(json.has("category_id")) category_id = json.getString("category_id");
				if(json.has("last_update")) last_update = json.getString("last_update");
				if(json.has("delete_flg")) delete_flg = json.optInt("delete_flg");
				if(json.has("ad_model")) ad_model = json.optInt("ad_model");
				if(json.has("mng_id")) mng_id = json.optInt("mng_id");
				if(json.has("status")) status = json.optInt("status");

				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
		
		/**
		 * Returns -1 on a model mismatch. The only caller filters by model first, so in practice
		 * it gets the status.
		 */
		public int getAdStatus(int _ad_model){
			int ret = -1;

			if(ad_model == _ad_model){
				ret = status;
			}

			return ret;
		}
		public int getAdModel(){
			return ad_model;
		}

	}
	/**
	 * One ad_display_spec row. It sets display limits, an installed-app display flag and a lottery
	 * priority for the ad whose ad_id equals ad_id_to.
	 */
	public static class OwnParseSpec {
		private int		max_display_count_total = 0;
		private String	last_update = null;
		private int		installed_ad_display_flg = 0;
		private int		max_display_count_daily = 0;
		private int		priority = 0;
		private int		ad_id_to = 0;
		private String	entry_date = null;
		private int		ad_type = 0;
		private int diplay_cnt = 0;

		public boolean parsejson(JSONObject json){
			try {
				if(json.has("max_display_count_total")) max_display_count_total = json.optInt("max_display_count_total");
				if(json.has("last_update")) last_update = json.getString("last_update");
				if(json.has("installed_ad_display_flg")) installed_ad_display_flg = json.optInt("installed_ad_display_flg");
				if(json.has("max_display_count_daily")) max_display_count_daily = json.optInt("max_display_count_daily");
				if(json.has("priority")) priority = json.optInt("priority");
				if(json.has("ad_id_to")) ad_id_to = json.optInt("ad_id_to");
				if(json.has("entry_date")) entry_date = json.getString("entry_date");
				if(json.has("ad_type")) ad_type = json.optInt("ad_type");

				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
		
		public int getDisplayCnt(){
			return diplay_cnt;
		}
		public void UpdateDisplayCnt(){
			diplay_cnt ++;
		}
		
		
		/**
		 * Allows display only while cnt is below both the total and the daily limit. For example,
		 * with total 10, daily 3 and cnt 3, the daily test fails and it returns false. A limit
		 * missing from the JSON stays 0, so any cnt of 0 or more fails it.
		 */
		public boolean checkPublication(int cnt){
			boolean limit = true;
			
			if(cnt >= max_display_count_total){
				limit = false;
			}
			else if(cnt >= max_display_count_daily){
				limit = false;
			}
			else{
				limit = true;
			}
			
			return limit;
		}
		public int getDisplayFlg(){
			return installed_ad_display_flg;
		}
		public int getAdType(){
			return ad_type;
		}

	}

	/**
	 * Orders specs by ascending priority. Collections.sort is stable, so specs with equal priority
	 * keep their server order.
	 */
	public static class OwnParseSpecComparator implements Comparator<OwnParseSpec> {
		
		@Override
		public int compare(OwnParseSpec p1, OwnParseSpec p2) {
			if(p1.priority > p2.priority){
				return 1;
			}
			else if(p1.priority == p2.priority){
				return 0;
			}
			else{
				return -1;
			}
		}
		
	}

	/**
	 * One ad_location_display_spec row. It holds the m-of-n frequency settings for a location plus
	 * a counter, frequency_cnt, that advances on every check and is persisted by saveLotteryData.
	 */
	public static class OwnParseLocationSpec {
		private int		frequency_m = 0;
		private String	entry_date = null;
		private int		frequency_n = 0;
		private String	category_id = null;
		private String	last_update = null;
		private int		ad_type = 0;
		private String	ad_location = null;

		private int diplay_cnt = 0;
		private int frequency_cnt = 0;
		
		public boolean parsejson(JSONObject json){
			try {
				if(json.has("frequency_m")) frequency_m = json.optInt("frequency_m");
				if(json.has("entry_date")) entry_date = json.getString("entry_date");
				if(json.has("frequency_n")) frequency_n = json.optInt("frequency_n");
				if(json.has("category_id")) category_id = json.getString("category_id");
				if(json.has("last_update")) last_update = json.getString("last_update");
				if(json.has("ad_type")) ad_type = json.optInt("ad_type");
				if(json.has("ad_location")) ad_location = json.getString("ad_location");

				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
		
		public int getDisplayCnt(){
			return diplay_cnt;
		}
		public void UpdateDisplayCnt(){
			diplay_cnt ++;
		}
		
		
		public boolean checkMatchedLocation(String location){
			if (ad_location.equals(location)) {
				return true;
			}
			return false;
		}

		
		// Shows the ad on frequency_m out of every frequency_n requests
		public boolean checkPublication(){
			boolean status = false;
			
			LogUtils.debug("     frequency_m = " + frequency_m);
			LogUtils.debug("     frequency_n = " + frequency_n);
			LogUtils.debug("     frequency_cnt = " + frequency_cnt);
			
			// A zero in either setting means the location never shows an interstitial, and the
			// counter does not move.
			if(frequency_m == 0 || frequency_n == 0){
				status = false;
			}
			else if(frequency_n == frequency_m){
				frequency_cnt = frequency_cnt + 1;
				if(frequency_cnt > frequency_n){
					frequency_cnt = 0;
				}
				status = true;
			}
			else{
				
				status = false;
				if(frequency_cnt < frequency_m){
					status = true;
				}

				frequency_cnt = frequency_cnt + 1;
				if(frequency_cnt >= frequency_n){
					frequency_cnt = 0;
				}

			}
			
			return status;
		}
		
		public int getAdType(){
			return ad_type;
		}
		
	}
	
	/**
	 * Holds the top-level targeting switches and per-ad-type display rates, plus the separate
	 * external_ad block. getAdDisplayStatus and getExternalAdDisplayStatus read them.
	 */
	public static class OwnParseTargetingInfo {

		private int		targeting_flg = 0;
		private int		find_flg = 0;
		private int		display_flg = 0;

		/**
		 * This list lives on the single static OwnTargeting object, which clearAllData does not
		 * replace, so parsing again appends new entries after the old ones. Lookups stop at the
		 * first entry with a matching ad_type.
		 */
		private List<OwnParseLevelRating> levelRatingList = new ArrayList<OwnParseLevelRating>();
		
		
		private OwnParseExternalAd externalAdInfo = new OwnParseExternalAd();

		public boolean parsejson(JSONObject json){
			try {
				if(json.has("targeting_flg")) targeting_flg = json.optInt("targeting_flg");
				if(json.has("find_flg")) find_flg = json.optInt("find_flg");
				if(json.has("display_flg")) display_flg = json.optInt("display_flg");

				JSONArray levelRatingArray;
				if(json.has("level_rating_list"))
				{
					levelRatingArray = json.getJSONArray("level_rating_list");
					if(levelRatingArray != null){
						LogUtils.debug("--------------------- level_rating_list jsonObject ---------------------");
    					for (int i = 0; i < levelRatingArray.length(); i++) {
    						OwnParseLevelRating list = new OwnParseLevelRating();
    						if(list.parsejson(levelRatingArray.getJSONObject(i))){
    							levelRatingList.add(list);
    						}
    					}
					}
				}
				
				JSONObject info;
				// has() is also true for an explicit JSON null, and getJSONObject would throw on
				// it, so isNull is checked too.
				if(json.has("external_ad") && !json.isNull("external_ad"))
				{
					info = json.getJSONObject("external_ad");
					if(info != null){
						externalAdInfo.parsejson(info);
					}
				}
				
				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
		
		public OwnParseExternalAd getOwnExternalAd(){
			return externalAdInfo;
		}
		
		public List<OwnParseLevelRating> getOwnLevelRatingList(){
			return levelRatingList;
		}

		
		public int getTargetingFlg(){
			return targeting_flg;
		}
		public int getFindFlg(){
			return find_flg;
		}
		
		public int getDisplayFlg(){
			return display_flg;
		}
	}

	/**
	 * Holds use_rate_flg, which chooses between the uniform lottery (0) and the rate-weighted
	 * lottery (non-zero) when targeting lets an ad show.
	 */
	public static class OwnParseRecommendInfo {

		private int		use_rate_flg = 0;

		public boolean parsejson(JSONObject json){
			try {
				if(json.has("use_rate_flg")) use_rate_flg = json.optInt("use_rate_flg");

				return true;
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
		
		public int getUseRateFlg(){
			return use_rate_flg;
		}

	}


	/**
	 * Same shape as the targeting flags, but read only by getExternalAdDisplayStatus.
	 */
	public static class OwnParseExternalAd {
		private int find_flg = 0;
		private int display_flg = 0;
		
		private List<OwnParseLevelRating> levelRatingList = new ArrayList<OwnParseLevelRating>();

		public boolean parsejson(JSONObject json){
			try {
				if(json.has("find_flg")) find_flg = json.optInt("find_flg");
				if(json.has("display_flg")) display_flg = json.optInt("display_flg");

				JSONArray levelRatingArray;
				if(json.has("level_rating_list"))
				{
					levelRatingArray = json.getJSONArray("level_rating_list");
					if(levelRatingArray != null){
						LogUtils.debug("--------------------- level_rating_list jsonObject ---------------------");
    					for (int i = 0; i < levelRatingArray.length(); i++) {
    						OwnParseLevelRating list = new OwnParseLevelRating();
    						if(list.parsejson(levelRatingArray.getJSONObject(i))){
    							levelRatingList.add(list);
    						}
    					}
					}
				}
				
				
				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
		
		public List<OwnParseLevelRating> getOwnLevelRatingList(){
			return levelRatingList;
		}
		
		public int getFindFlg(){
			return find_flg;
		}

		public int getDisplayFlg(){
			return display_flg;
		}
}
	
		
	
	/**
	 * A display rate for one ad type. It is multiplied by 100 and compared with a random number
	 * from 0 to 10000, so 25.5 becomes 2550, which passes for 2551 of the 10001 possible draws,
	 * about 25.5 percent. A rate of 100 always passes.
	 */
	public static class OwnParseLevelRating {
		private int ad_type = 0;
		private double rate = 0;
		
		public boolean parsejson(JSONObject json){
			try {
				if(json.has("ad_type")) ad_type = json.optInt("ad_type");
				if(json.has("rate")) rate = json.optDouble("rate");
				
				
				return true;
			} catch (Exception e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}

		public int getAdType(){
			return ad_type;
		}

		public double getRate(){
			return rate;
		}

	}

	
	
	
	
	/**
	 * Describes one file to download: a relative path under the cache folder, its file name, its
	 * source URL and its download state. L-15 entries and the video helpers build these objects.
	 */
	public static class OwnParseUrl {
		private String	path = null;
		private String	file_name = null;
		private String	url = null;

		/**
		 * Download states. getTemplateFile starts a download only from NOT_DOWNLOAD, sets
		 * NOW_DOWNLOAD while it runs, then DOWNLOADED, or NOT_DOWNLOAD again on failure. Repeated
		 * calls on the same object therefore do not start a second download.
		 */
		enum DlStatus{
			NOT_DOWNLOAD(0),
			NOW_DOWNLOAD(1),
			DOWNLOADED(2);
			
			private int status;
			
			DlStatus(int st){
				status = st;
			}
			
			public int GetStatus(){
				return status;
			}
		}
		
		private DlStatus status = DlStatus.NOT_DOWNLOAD;
		
		public OwnParseUrl(){}


		public OwnParseUrl(String _path,String _file_name,String _url){
			path = _path;
			file_name = _file_name;
			url = _url;
		}

		public boolean parsejson(JSONObject json){
			try {
				if(json.has("path")) path = json.getString("path");
				if(json.has("file_name")) file_name = json.getString("file_name");
				if(json.has("url")) url = json.getString("url");

				return true;
			} catch (JSONException e) {
				LogUtils.printStackTrace(e);
				return false;
			}
		}
		
		
		public String getUrl(){
			return url;
		}
		public String getPath(){
			return path;
		}
		public String getFileName(){
			return file_name;
		}
		public DlStatus GetDownloadStatus(){
			return status;
		}
		public void SetDownloadStatus(DlStatus nowDownload){
			status = nowDownload;
		}

	}


	/**
	 * All data lives in static fields, so this single instance carries no state of its own.
	 */
	private static final ValdelixAdViewOwn instance = new ValdelixAdViewOwn();

	/**
	 * Every parsed L-14 ad in server order. The lotteries, the counter restore and the file
	 * download helpers all read it.
	 */
	static List<OwnParseList> OwnList = new ArrayList<OwnParseList>();
	private static List<OwnParseAdModel> OwnAdModel = new ArrayList<OwnParseAdModel>();
	private static List<OwnParseBannerDisplayStatus> OwnBanner = new ArrayList<OwnParseBannerDisplayStatus>();
	private static List<OwnParseSpec> OwnSpec = new ArrayList<OwnParseSpec>();
	private static List<OwnParseLocationSpec> OwnLocationSpec = new ArrayList<OwnParseLocationSpec>();
	
	
	private static OwnParseRecommendInfo OwnRecommend = new OwnParseRecommendInfo();
	private static OwnParseTargetingInfo OwnTargeting = new OwnParseTargetingInfo();


	/**
	 * Results of the last lottery, kept per type. sendAdAreaDisplayData and the interstitial flows
	 * read them after the lottery, and each new lottery clears its list, so any reporting must run
	 * before the next lottery of the same type.
	 */
	private static List<OwnParseList> ad_type_2_list = new ArrayList<OwnParseList>();
	private static List<OwnParseList> ad_type_3_list = new ArrayList<OwnParseList>();
	private static List<OwnParseList> ad_type_5_list = new ArrayList<OwnParseList>();
	/**
	 * Parallel to ad_type_5_list: index i holds the spec of the ad at index i, or null when no
	 * spec has a matching ad_id_to.
	 */
	private static List<OwnParseSpec> ad_type_5_spec = new ArrayList<OwnParseSpec>();
	
	
	private static List<OwnParseUrl> OwnUrl = new ArrayList<OwnParseUrl>();
	
	/**
	 * Replaced by generateImpressionId on every CreateTargetURL and getMovieQuery call.
	 * ReplaceTemplateFile and the analytics calls read whatever value was generated last, so one
	 * of those calls must run first.
	 */
	private static String impression_id = null;
	
	
	/**
	 * initialize is set only through setInitialized and gates loadLotteryData. The L14 and L15
	 * flags turn repeat parses into no-ops until clearAllData resets them.
	 */
	private static boolean initialize = false;

	private static boolean initialize_L14 = false;
	private static boolean initialize_L15 = false;
	
	
	/**
	 * Top-level L-14 values. They feed CreateTargetURL (ad_id as ad_id_from) and the template
	 * placeholders.
	 */
	private static String ad_id = "";
	private static String NS = "";
	private static String self = "";
	private static String country_code = "";
	private static String update_term_format_second = "";
	
	



	public static ValdelixAdViewOwn getInstance() {
		return instance;
	}

	private ValdelixAdViewOwn() {
	}

	public static void setInitialized(){
		initialize = true;
	}
	
	
	public static boolean IsInitialize(){
		return initialize;
	}
	


	/**
	 * Clears the parsed lists and removes every file in the cache folder, then resets all three
	 * flags so the next payloads are parsed again. OwnTargeting, OwnRecommend, the per-type
	 * lottery lists and the saved preferences are left as they are.
	 */
	public static void clearAllData(){
		OwnList.clear();
		OwnAdModel.clear();
		OwnSpec.clear();
		OwnBanner.clear();
		OwnUrl.clear();

		OwnLocationSpec.clear();

		deleteAllAdFile();
		initialize = false;
		initialize_L14 = false;
		initialize_L15 = false;
	}


	public static void removeJsonCache(){
		ValdelixCache.removeCache(L14_ADDATA_DISPLAY_FOR_KEY);
		ValdelixCache.removeCache(L15_ADDATA_TEMPLATE_FOR_KEY);
	}

	/**
	 * Removes everything inside the cache folder, including templates, images and movies;
	 * deletefolder keeps the folder itself.
	 */
	public static void deleteAllAdFile(){
		String path = StorageFileManager.getCacheDir();
		deletefolder(path);
	}

	/**
	 * Removes only the downloaded images under res/, keeping templates and movies.
	 */
	public static void deleteAllResource(){
		String path = StorageFileManager.getCacheDir() + "/res/";
		deletefolder(path);
	}

	

	/**
	 * Parses L-14 into the static lists and reports to the handler. A null payload means failure,
	 * and an already parsed state means onSuccess(null) instead of the payload, so callers can
	 * tell a fresh parse from a skip. getJSONArray and getJSONObject throw on a missing key, so
	 * absent required sections end in the catch, where clearAllData discards everything parsed so
	 * far.
	 */
	public static void AdjsonparseL14(JSONObject jsonObject, ValdelixNetworkHandler handler){
		
		if(jsonObject == null){
			LogUtils.debug("########## Error : parase L-14 jsonObject is null. ##########");
			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
			return;
		}

		if(initialize_L14){
			LogUtils.debug("########## parase L-14 jsonObject is parsed. ##########");
			handler.onSuccess(null);
			return;
		}
		
		// The flag is set before any parsing, so a second call during or after this one returns
		// early.
		initialize_L14 = true;


		try {
			JSONArray listjsonArray;
			LogUtils.debug("########## parase L-14 jsonObject start. ##########");

			if(jsonObject.has("ad_id")) ad_id = jsonObject.getString("ad_id");
			if(jsonObject.has("NS")) NS = jsonObject.getString("NS");
			if(jsonObject.has("self")) self = jsonObject.getString("self");
			if(jsonObject.has("country_code")) country_code = jsonObject.getString("country_code");
			if(jsonObject.has("update_term_format_second")) update_term_format_second = jsonObject.getString("update_term_format_second");

			LogUtils.debug("########## parase L-14 update_term_format_second: " +update_term_format_second  );

			// The term is parsed as a long and pushed to both the cache and StorageFileManager, so
			// files and JSON share one lifetime.
			if (!TextUtils.isEmpty(update_term_format_second)) {
				LogUtils.debug("########## CACHE TERM IN SECOND: " + update_term_format_second );
				_cacheExpireTerm = Long.valueOf(update_term_format_second);
				StorageFileManager.setCacheExpireTerm(_cacheExpireTerm);
			}

			// The raw payload is cached before the lists are parsed.
			ValdelixCache.setCache(L14_ADDATA_DISPLAY_FOR_KEY, jsonObject, _cacheExpireTerm);

			
				listjsonArray = jsonObject.getJSONArray("list");

			if(listjsonArray == null){
				LogUtils.debug("########## Error : parase L-14 jsonObject no list error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

			OwnParseList list ;

			LogUtils.debug("--------------------- list jsonObject ---------------------");

			// An entry whose parsejson fails is skipped, and the rest of the list is still loaded.
			for(int i = 0; i < listjsonArray.length(); i++ ){
				list = new OwnParseList();
				if(list.parsejson(listjsonArray.getJSONObject(i))){
					OwnList.add(list);
				}
			}

			JSONArray admodeljsonArray = jsonObject.getJSONArray("ad_model_setting_list");
			if(admodeljsonArray == null){
				LogUtils.debug("########## Error : parase L-14 jsonObject no ad_model_setting_list error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

			OwnParseAdModel admodellist ;

			LogUtils.debug("--------------------- admodel jsonObject ---------------------");

			for(int i = 0; i < admodeljsonArray.length(); i++ ){
				admodellist = new OwnParseAdModel();
				if(admodellist.parsejson(admodeljsonArray.getJSONObject(i))){
					OwnAdModel.add(admodellist);
				}
			}
			
			
			
			// This object holds two arrays: ad_display_spec (per-ad limits and priority) and
			// ad_location_display_spec (per-location frequency).
			JSONObject specjsonObject = jsonObject.getJSONObject("interstitial_spec_list");
			if(specjsonObject == null){
				LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

			LogUtils.debug("--------------------- spec jsonObject ---------------------");

			OwnParseSpec speclist ;
			JSONArray specjsonArray = specjsonObject.getJSONArray("ad_display_spec");
			
			if(specjsonArray == null){
				LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			
			for(int i = 0; i < specjsonArray.length(); i++ ){
				speclist = new OwnParseSpec();
				if(speclist.parsejson(specjsonArray.getJSONObject(i))){
					
					OwnSpec.add(speclist);
				}
			}

			
			
			LogUtils.debug("--------------------- location spec jsonObject ---------------------");

			OwnParseLocationSpec locationspeclist ;
			specjsonArray = specjsonObject.getJSONArray("ad_location_display_spec");
			
			if(specjsonArray == null){
				LogUtils.debug("########## Error : parase L-14 jsonObject no ad_location_display_spec error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			
			for(int i = 0; i < specjsonArray.length(); i++ ){
				locationspeclist = new OwnParseLocationSpec();
				if(locationspeclist.parsejson(specjsonArray.getJSONObject(i))){
					
					OwnLocationSpec.add(locationspeclist);
				}
			}

			
			
			
			
			
			
			
			LogUtils.debug("--------------------- recommend_info jsonObject ---------------------");

			

			JSONObject recommendObject = jsonObject.getJSONObject("recommend_info");
			if(recommendObject == null){
				LogUtils.debug("########## Error : parase L-14 jsonObject no recommend_info inferror. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			// The result of parsejson is ignored; a failed parse leaves use_rate_flg at its
			// previous value.
			OwnRecommend.parsejson(recommendObject);

			
			

			LogUtils.debug("--------------------- targeting_info jsonObject ---------------------");

			JSONObject targetingObject = jsonObject.getJSONObject("targeting_info");
			if(targetingObject == null){
				LogUtils.debug("########## Error : parase L-14 jsonObject no targeting_info inferror. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}
			OwnTargeting.parsejson(targetingObject);

			
			
			
			
			
			JSONArray bannerjsonArray = jsonObject.getJSONArray("banner_display_status_list");
			if(bannerjsonArray == null){
				LogUtils.debug("########## Error : parase L-14 jsonObject no banner_display_status_list error. ##########");
				handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
				return;
			}

			OwnParseBannerDisplayStatus bannerlist ;

			LogUtils.debug("--------------------- banner jsonObject ---------------------");

			for(int i = 0; i < bannerjsonArray.length(); i++ ){
				bannerlist = new OwnParseBannerDisplayStatus();
				if(bannerlist.parsejson(bannerjsonArray.getJSONObject(i))){
					OwnBanner.add(bannerlist);
				}
			}

			LogUtils.debug("########## parase L-14 jsonObject end. ##########");
			
			// Starts background downloads of the banner and interstitial images of publishable ads
			// before reporting success; the handler does not wait for them.
			LotteryDownloadAdData();
			

			
			handler.onSuccess(jsonObject);
			
		} catch (JSONException e) {
			LogUtils.debug("########## Error : parase L-14 jsonObject error. ##########");
			LogUtils.printStackTrace(e);
			clearAllData();
			handler.onFailure(e);
			

			
		}
		
		

	}


	
	/**
	 * Parses L-15 into OwnUrl. Unlike L-14, a JSON failure only resets initialize_L15, so the next
	 * payload is parsed again; the payload is cached before parsing.
	 */
	public static void AdjsonparseL15(JSONObject jsonObject, ValdelixNetworkHandler handler){
		LogUtils.debug("########## parase L-15 jsonObject start. ##########");
		
		
		if(jsonObject == null){
			LogUtils.debug("########## Error : parase L-15 jsonObject is null. ##########");
			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
			return;
		}


		if(initialize_L15){
			LogUtils.debug("########## parase L-15 jsonObject is parsed. ##########");
			handler.onSuccess(null);
			return;
		}

		initialize_L15 = true;


		ValdelixCache.setCache(L15_ADDATA_TEMPLATE_FOR_KEY, jsonObject, _cacheExpireTerm);
		
		
		JSONArray listjsonArray;


		
		try {
			LogUtils.debug("########## L-15 json : " + jsonObject.toString(4));

			

			OwnParseUrl list ;

			listjsonArray = jsonObject.getJSONArray("list");
			
			for(int i = 0; i < listjsonArray.length(); i++ ){
				list = new OwnParseUrl();
				if(list.parsejson(listjsonArray.getJSONObject(i))){
						OwnUrl.add(list);
				}
			}

			LogUtils.debug("########## parase L-15 jsonObject end. ##########");

			handler.onSuccess(jsonObject);
			
		} catch (JSONException e) {
			LogUtils.debug("########## Error : parase L-15 jsonObject error. ##########");
			LogUtils.printStackTrace(e);
			handler.onFailure(e);
			initialize_L15 = false;
		}
	}
	

	
	
	
	/**
	 * Needs AdjsonparseL15 to have filled OwnUrl; each entry downloads to its own path, subject to
	 * the cache-folder check in getTemplateFile.
	 */
	public static void getTemplateFiles(){
		if(OwnUrl.size() <= 0){
			LogUtils.debug("########## no parase L-15 data. ##########");
			return;
		}
		for(int i = 0; i < OwnUrl.size(); i++){
			getTemplateFile(OwnUrl.get(i));
		}
		
	}

	
	

	
	
	
	
	/**
	 * Reads the cached template, substitutes the [[...]] placeholders and writes the result beside
	 * it with a leading underscore, which is the name callers turn into a file URL. Nothing
	 * happens unless the file exists and its path ends with "html". Only apps is passed through
	 * quoteReplacement, so the other values must not contain $ or backslash, which replaceAll
	 * would treat specially, and impression_id must be non-null.
	 */
	public static void ReplaceTemplateFile(String filename,final String apps,AdVerticalAlign vAlign,final int adModel,final String adLocation){
		
		String path = StorageFileManager.getCacheDirPath() + "/" + filename;

		File templateFile = new File(path);
		
		if(templateFile.exists() && path.endsWith("html")){
			
			
			try {
				FileInputStream is = new FileInputStream(templateFile);
				
				// Both the reader and, below, the writer use the platform default charset, so the
				// template is read and written with the same encoding.
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				
				StringBuilder sb = new StringBuilder();
				String line;
			
				try {
					while( (line = br.readLine()) != null ) {
						sb.append(line);
						// Lines are rejoined with CRLF whatever the original line endings were.
						sb.append("\r\n");
					}
					br.close();
					is.close();
					
					String template = sb.toString();

					String newPath = "file://" + StorageFileManager.getCacheDirPath();
					template = template.replaceAll("\\[\\[SDK_PATH\\]\\]", newPath);
					template = template.replaceAll("\\[\\[BASE_URL\\]\\]", ValdelixSettings.getEnvironment().getURL());

					if(apps != null){
						// CRLF is first turned into LF, then each remaining line break becomes the
						// two characters backslash and n, so the JSON stays on one line inside the
						// template. For example, a CRLF b becomes a LF b and then a\nb written
						// literally.
						String _apps = apps.replaceAll("\r\n", "\n");
						_apps = _apps.replaceAll("[\n\r]", "\\\\n");
						
						template = template.replaceAll("\\[\\[SDK_APPS\\]\\]", Matcher.quoteReplacement(_apps));
					}
					
					if(vAlign != null){
					    // The placeholder name is spelled as the templates use it. Without an
					    // alignment the value 1 is inserted.
					    template = template.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(vAlign.getAlign()));
					}else{
					    template = template.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(1));
					}
					
				    // Any environment other than the three named ones is rendered as "sandbox".
				    String env = "sandbox";
				    if(ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.RELEASE)
				    {
				        env = "release";
				    }
				    if(ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.DEVELOP)
				    {
				        env = "develop";
				    }
				    if(ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.STAGING)
				    {
				        env = "staging";
				    }
					template = template.replaceAll("\\[\\[APPLILINK_ENV\\]\\]", env);
					template = template.replaceAll("\\[\\[COUNTRY_CODE\\]\\]", country_code);
					template = template.replaceAll("\\[\\[IMPRESSION_ID\\]\\]", impression_id);
					template = template.replaceAll("\\[\\[NS\\]\\]", NS);
					template = template.replaceAll("\\[\\[AD_MODEL\\]\\]", String.valueOf(adModel));
					template = template.replaceAll("\\[\\[AD_LOCATION\\]\\]", adLocation);
					template = template.replaceAll("\\[\\[SELF\\]\\]", self);

					

					try{
						// Any older rendered file is deleted first, so the output holds only this
						// render.
						String retPath = StorageFileManager.getCacheDirPath() + "/_" + filename;
						
						File templateFile2 = new File(retPath);
						if(templateFile2.exists()){
							templateFile2.delete();
						}

						FileOutputStream outStream = new FileOutputStream(retPath);
						OutputStreamWriter writer = new OutputStreamWriter(outStream);

						
						
						writer.write(template);
						
						writer.flush();
						writer.close();
						
						
						// The media scan runs only in debug mode; its listener does nothing.
						if(StorageFileManager.IsDebug()){
							MediaScannerConnection.scanFile(ValdelixSettings.getContext(),
                                    new String[] { retPath }, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {
                                        }
                                    });
						}

				        LogUtils.debug("Template size : " + template.length());
						LogUtils.debug("Template Replace ok : " + retPath);
						
					}
					catch (FileNotFoundException e){
						LogUtils.debug("########## Replace Write Error : File Not Found. ##########");
						LogUtils.printStackTrace(e);
					} catch (IOException e) {
						LogUtils.debug("########## Replace Write Error : File IO Error. ##########");
						LogUtils.printStackTrace(e);
					}
					
					
				} catch (IOException e) {
					LogUtils.debug("########## Replace Error : File IO Error. ##########");
					LogUtils.printStackTrace(e);
				}
			} catch (FileNotFoundException e) {
				LogUtils.debug("########## Replace Error : File Not Found. ##########");
				LogUtils.printStackTrace(e);
			}
		}
	}

	
	
	

	
	/**
	 * Clears every parsed list, flag and cached file through clearAllData.
	 */
	public static void  RemoveExpiredData(){
		clearAllData();
	}
	

	
	/**
	 * Downloads, without duplicates, every image URL of the publishable banner and interstitial
	 * ads into res/ under its derived name. It also sorts OwnSpec by ascending priority, so later
	 * loops that keep the last matching spec end on the highest-priority one for an ad.
	 */
	public static void LotteryDownloadAdData(){
		
		if(OwnSpec.size() > 1){
			Collections.sort(OwnSpec, new OwnParseSpecComparator());
		}

		
		List<String> dl_list = new ArrayList<String>();
		List<String> dl_name = new ArrayList<String>();
		
		
		
		for(int i = 0; i < OwnList.size(); i++){
		 String[] banner = null;
		 String[] banner_file = null;
		 // Only the banner and interstitial types have images to fetch; other types are skipped
		 // before the publication check.
		 if(OwnList.get(i).getAdType() == AdType.BANNER.getType()) {
		      if(OwnList.get(i).banner_url_list != null) {
		        banner = OwnList.get(i).banner_url_list.clone();
		        // The name array is built in parsejson together with each URL array, so it is
		        // non-null whenever the URL array is. The clones keep the pairing by index.
		        banner_file = OwnList.get(i).banner_name_list.clone();
		      }
		 } else if(OwnList.get(i).getAdType() == AdType.INTERSTITIAL.getType()) {
		      if(OwnList.get(i).interstitial_banner_url_list != null) {
		        banner = OwnList.get(i).interstitial_banner_url_list.clone();
		        banner_file = OwnList.get(i).interstitial_banner_name_list.clone();
		      }
		 } else {
		   continue;
		 }

		
			
			if(OwnList.get(i).checkPublication(true)){
						if(banner != null){
							for(int ii = 0; ii < banner.length; ii ++){
								boolean flg = false;
								// Duplicates are detected by URL only, so two different URLs with
								// the same file name both download to the same res/ path.
								for(int iii = 0; iii < dl_list.size(); iii ++){
									if(dl_list.get(iii).equals(banner[ii])){
										flg = true;
										break;
									}
								}
								if(flg == false){
									dl_list.add(banner[ii]);
									dl_name.add(banner_file[ii]);
								}
							}
						}
			}
		}


		for(int i = 0; i < dl_list.size(); i ++){
			// Fire-and-forget: success is ignored and failure is only logged.
			StorageFileManager.getFile(dl_list.get(i), "res/" + dl_name.get(i), new StorageFileManager.StorageManagerHandler(){
				
				@Override
				public void onFinished(String url,String pathname) {
				}
				
				@Override
				public void onFailed(String url,Exception e) {
					LogUtils.debug("getFile Failed : " + url);
					LogUtils.printStackTrace(e);
				}
			});
		}

		
		
	}

	
	
	
	/**
	 * Builds the tap link for one ad: the send scheme plus an encoded main URL (start-app if the
	 * target is installed, click-register if not), an encoded sub URL and the encoded parameter
	 * string. The parameters begin with "&", and the whole string is encoded and appended directly
	 * after the suburl value, so they travel inside it. For example "&ad_id_from=7" becomes
	 * "%26ad_id_from%3D7". It returns "" if encoding fails.
	 */
	public static String CreateTargetURL(OwnParseList parse_status,int ad_model,String ad_location,int index
            ,boolean isAdArea){
		String ret = "";
		

		// A fresh impression id is generated for every link, so on a page of four ads each link
		// carries its own id and the template gets the fourth one.
		generateImpressionId();
		
		try {
			boolean install = Utils.isInstalledAppli(parse_status.default_package);
			String target = "";
			String param = "";
			
			// Both isAdArea branches choose the same start-app URL.
			if(install){
			    if(isAdArea){
	                target = target + ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl(); 
			    }else{
	                target = target + ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl(); 
			    }
			}
			else{
				target = target + ValdelixApiUrl.URL.RECOMMEND_L5_APP_CLICK_REGIST.getUrl();
			}

			String sub = ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl();
			

			// ad_id_from is the top-level L-14 ad_id, while ad_id_to is this entry's own id.
			param = param + "&ad_id_from=" + ad_id;
			param = param + "&ad_id_to=" + parse_status.ad_id;
			param = param + "&is_sdk=1";
			param = param + "&ad_type=" + parse_status.ad_type;
			param = param + "&ad_model=" + ad_model;
			param = param + "&system=" + "ad";
			param = param + "&impression_id=" + impression_id;
			param = param + "&ad_location=" + ad_location;
			param = param + "&appli_id_to=" + parse_status.appli_id;
			
	        
			String creative_id;
			// The creative id is the banner name for type 2, the icon name for type 3 and the
			// interstitial name otherwise, using the names getJSONData last rolled.
			if(parse_status.ad_type == 2) {
			  creative_id = parse_status.banner_name;
			} else if(parse_status.ad_type == 3) {
			  creative_id = parse_status.banner_icon_name;
			} else {
			  creative_id = parse_status.interstitial_banner_name;
			}
			param = param + "&creative_id=" + creative_id;
			param = param + "&display_number=" + index;
			param = param + "&incentive_type=" + parse_status.incentive_type;
			if(install){
				param = param + "&install_flg=" + 1;
			}
			else{
				param = param + "&install_flg=" + 0;
			}
			
			String url = URLEncoder.encode(target, "UTF-8");
			String suburl = URLEncoder.encode(sub, "UTF-8");
			String urlparam = URLEncoder.encode(param, "UTF-8");
			
			ret = "valdelix://ext-app:80/send?url=" + url + "&suburl=" + suburl + urlparam;
			
			LogUtils.debug("Create Link URL : " + ret);
			LogUtils.debug("Create Link MAIN : " + target);
			LogUtils.debug("Create Link SUB : " + sub);
			LogUtils.debug("Create Link PARAM : " + param);
			
		} catch (UnsupportedEncodingException e) {
			LogUtils.debug("########## Error : URL Encord Error. ##########");
			LogUtils.printStackTrace(e);
		}
		
		
		return ret;
	}

	
	public static void generateImpressionId(){
		impression_id = Utils.getImpressionId();
	}
	
	/**
	 * Returns the status of the last OwnBanner row for the model, or 0 when there is none. Every
	 * open method treats 0 as nothing to show.
	 */
	public static int getBannerDisplayStatus(int ad_model){
		int status = 0;

		for(int i = 0; i < OwnBanner.size(); i ++){
			if(OwnBanner.get(i).getAdModel() == ad_model){
				status = OwnBanner.get(i).getAdStatus(ad_model);
			}
		}

		return status;
	}

	/**
	 * Returns the ad type of the last matching model and location row, or 0 when none matches,
	 * which callers treat as nothing to show.
	 */
	public static int getAdType(int ad_model,String ad_location){
		int ad_type = 0;
		
		for(int i = 0; i < OwnAdModel.size(); i ++){
			int type = OwnAdModel.get(i).getAdtype(ad_model, ad_location);
			if(type != -1){
				ad_type = type;
			}
		}

		return ad_type;
	}
	
	
	/**
	 * Uniform lottery over publishable ads of the requested type. Type 2 picks one ad and type 3
	 * picks up to four ads with distinct ad_id, recording them in ad_type_2_list or
	 * ad_type_3_list. Types 1, 4 and 5 pass the first check but pick nothing, so with lottery_max
	 * 4 they always return null, as do unknown types and types with no candidates.
	 */
	public static List<OwnParseList> getLotteryAdData(int ad_type,boolean ad_display_flg){
		List<OwnParseList> plist = new ArrayList<OwnParseList>();
		List<OwnParseList> lotterylist = new ArrayList<OwnParseList>();
		
		int lottery_max = 4;
		
		
		if(ad_type != 2 && ad_type != 3 && ad_type != 5 && ad_type != 1 && ad_type != 4){
			LogUtils.debug("########## Error : Not Match ad_type ");
			return null;
		}
		
		boolean isVisibleInstalledApps = true;
		
		for(int i = 0; i < OwnList.size(); i ++){
			if(OwnList.get(i).checkPublication(isVisibleInstalledApps) && OwnList.get(i).getAdType() == ad_type){
				// With ad_display_flg false, only banner-type entries with _targeting_disp_flg 1
				// qualify, so any other type yields an empty list.
				if(ad_display_flg
                        || (!ad_display_flg && ad_type == AdType.BANNER.getType() && (OwnList.get(i)._targeting_disp_flg == 1))
                        )
				{
					lotterylist.add(OwnList.get(i));
				}
			}
		}
		
		
		if(lotterylist.size() <= 0){
			LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
			LogUtils.debug("########## Error : Not Match ad_type list num : num = " + lotterylist.size());
			return null;
		}
		
		Random rnd = new Random();
		int idxcout = 0;
		int cnt = 0;
		
		if(ad_type == 2){
			ad_type_2_list.clear();
			lottery_max = 1;
			
			// Every candidate already has the requested type, so the first draw always matches;
			// the 1000 limit only bounds the loop.
			do{
				idxcout = rnd.nextInt(lotterylist.size());
				
				LogUtils.debug("########## idxcout:= " + idxcout);
				
				if(lotterylist.get(idxcout).getAdType() == ad_type ){
						plist.add(lotterylist.get(idxcout));
						ad_type_2_list.add(lotterylist.get(idxcout));
						break;
				}
				cnt++;
			}while(cnt < 1000);
			
		}
		else if(ad_type == 3){


			// The pick count is capped at the number of candidates; two candidates give
			// lottery_max 2.
			if(lotterylist.size() < lottery_max){
				lottery_max = lotterylist.size();
			}
			
			ad_type_3_list.clear();
			
			boolean flg;
			// Draws until enough distinct ad_id values are held. If ids repeat, for example two
			// entries share an id and a third differs, lottery_max is 3 but only two distinct ids
			// exist, so the loop runs 1000 times and falls back below.
			do{
				flg = false;
				idxcout = rnd.nextInt(lotterylist.size());
				
				if(lotterylist.get(idxcout).getAdType() == ad_type){
					for(int i = 0; i < plist.size(); i++){
						if(plist.get(i).getAdId() == lotterylist.get(idxcout).getAdId()){
							flg = true;
						}
					}
					
					if(flg == false){

							plist.add(lotterylist.get(idxcout));
							ad_type_3_list.add(lotterylist.get(idxcout));
						
					}
					if(plist.size() >= lottery_max){
						break;
					}
				}

				cnt++;
			}while(cnt < 1000);

			// Fallback: take the first lottery_max candidates in list order. These may include
			// entries with the same ad_id, and cnt is reset so the final check passes.
			if(cnt >= 1000){
				cnt = 0;
				plist.clear();
				ad_type_3_list.clear();
				for(int i = 0; i < lotterylist.size(); i++){
					if(i < lottery_max){
						plist.add(lotterylist.get(i));
						ad_type_3_list.add(lotterylist.get(i));
					}
				}
				
			}

		}
		
		// Any result shorter than lottery_max is treated as failure, which is how types 1, 4 and 5
		// end here.
		if(cnt >= 1000 || plist.size() < lottery_max){
			LogUtils.debug("########## Error : Lottery Count Over ");

			return null;
		}
		
		return plist;
	}
	
	
	/**
	 * Priority-weighted pick of one interstitial. It returns the chosen index into ad_type_5_list,
	 * or -1 when there are no candidates or all weights are zero. Not-installed apps always
	 * qualify, while installed apps qualify only when a matching spec is under its display limits
	 * and has a non-zero installed-display flag. The chosen ad's display count is incremented.
	 */
	public static int getLotteryInterstitialAdData(int ad_type){

		ad_type_5_list.clear();
		ad_type_5_spec.clear();
		List<OwnParseList> plist = new ArrayList<OwnParseList>();

		for(int i = 0; i < OwnList.size(); i ++){
			if(OwnList.get(i).getAdType() == AdType.INTERSTITIAL.getType()){
				if(OwnList.get(i).checkPublication(true)){
							boolean installed_ad_display = false;
							
							// Every spec targeting this ad is checked; any one that is under its
							// limits and allows installed apps is enough. The priority copied here
							// is later overwritten by the cumulative total.
							for(int ii = 0; ii < OwnSpec.size(); ii++){
								if(OwnList.get(i).getAdId() == OwnSpec.get(ii).ad_id_to){
									
									OwnList.get(i).setPriority(OwnSpec.get(ii).priority);
									
									
									if(OwnSpec.get(ii).checkPublication(OwnList.get(i).getDisplayCnt())){

										if(OwnSpec.get(ii).getDisplayFlg() != 0){
										
											LogUtils.debug("installed Display");

											installed_ad_display = true;
										}
									}
									else{
										LogUtils.debug("Max Display Count Over");
										
									}
								}
							}
							
							if(OwnList.get(i).checkInstall() == false || (OwnList.get(i).checkInstall() == true && installed_ad_display == true)){
								plist.add(OwnList.get(i));
								ad_type_5_list.add(OwnList.get(i));
		
								OwnParseSpec spec = null;
								
								// The last matching spec wins, and it stays null when none exists.
								// It is appended even when null so the index stays aligned with
								// ad_type_5_list.
								for(int ii = 0; ii < OwnSpec.size(); ii++){
									if(OwnList.get(i).getAdId() == OwnSpec.get(ii).ad_id_to){
										spec = OwnSpec.get(ii);
									}
								}
		
								ad_type_5_spec.add(spec);
								
							}
				}
			}
		}
		
		if(plist.size() <= 0){
			return -1;
		}
		
		int total = 0;
		
		// Each candidate's priority becomes the upper bound of its cumulative range
		for( int i = 0; i < ad_type_5_list.size(); i++ ){
			if(ad_type_5_spec.get(i) != null){
				total += ad_type_5_spec.get(i).priority;
			}
			// A null spec adds no weight, but the entry still receives the current running total.
			ad_type_5_list.get(i).setPriority(total);
		}
		
		if(total <= 0){
			return -1;
		}
		
		Random rnd = new Random();
		// hit is drawn from 0 to total minus 1. With priorities 3 and 5, the ranges are [0,3] and
		// [3,8]. Because the later match overwrites the earlier one, hits 0 to 2 choose index 0
		// and hits 3 to 7 choose index 1, a 3 in 8 against 5 in 8 split.
		int hit = rnd.nextInt(total);

		int idxcout = 0;
		
		for(int i = 0; i < ad_type_5_list.size(); i++){
			int max = ad_type_5_list.get(i).getPriority();
			int min = 0;
			if(ad_type_5_spec.get(i) != null){
				min = max - ad_type_5_spec.get(i).priority;
			}
			
			if(min <= hit && max >= hit){
				idxcout = i;
			}
		}

		// Both clamps keep the index within the two lists, which have the same size here.
		if(idxcout >= ad_type_5_list.size()){
			idxcout = ad_type_5_list.size() - 1;
		}
		
		if(idxcout >= plist.size()){
			idxcout = plist.size() - 1;
		}
		
		// Every OwnList entry with the winning ad_id is counted, not only the chosen object.
		for(int i = 0; i < OwnList.size(); i ++){
			if( OwnList.get(i).getAdId() == ad_type_5_list.get(idxcout).getAdId()){
				OwnList.get(i).UpdateDisplayCnt();
			}
		}
		
		return idxcout;
	}

	/**
	 * Rate-weighted lottery. Type 2 and type 5 pick one ad each, and type 5 also records its spec.
	 * Type 3 picks up to four ads without replacement, removing each drawn entry and recomputing
	 * the weights. Types 1 and 4 pick nothing and return null, as do unknown types and types
	 * without candidates.
	 */
	public static List<OwnParseList> getLotteryRateAdData(int ad_type){
		List<OwnParseList> plist = new ArrayList<OwnParseList>();
		List<OwnParseList> lotterylist = new ArrayList<OwnParseList>();
		
		int lottery_max = 4;
		
		if(ad_type != 2 && ad_type != 3 && ad_type != 5 && ad_type != 1 && ad_type != 4){
			LogUtils.debug("########## Error : Not Match ad_type ");
			return null;
		}
		
		boolean isVisibleInstalledApps = true;
		
		for(int i = 0; i < OwnList.size(); i ++){
			if(OwnList.get(i).checkPublication(isVisibleInstalledApps) && OwnList.get(i).getAdType() == ad_type){
				lotterylist.add(OwnList.get(i));
			}
		}
		
		
		if(lotterylist.size() <= 0){
			LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
			LogUtils.debug("########## Error : Not Match ad_type list num : num = " + lotterylist.size());
			return null;
		}
		
		int max = 0;
		for(int i = 0; i < lotterylist.size(); i++){
			// Weights are the rates times 100, truncated; rates 0.5 and 1.25 give 50 and 125, so
			// max is 175.
			double rate = lotterylist.get(i).getRate() * 100;
			max += (int)rate;
		}

		Random rnd = new Random();
		int idx = 0;
		int cnt = 0;
		
		if(ad_type == 2){
			ad_type_2_list.clear();
			lottery_max = 1;
			
			do{
				// With max above 0 the helper always returns an index, because the same truncated
				// weights sum to max, which is greater than hit. Only a zero total makes the loop
				// run to 1000 and fail.
				idx = getLotteryRateAdDataIndex(lotterylist,rnd,max);
				LogUtils.debug("########## c" + idx);
				
				if(idx >= 0){
					plist.add(lotterylist.get(idx));
					ad_type_2_list.add(lotterylist.get(idx));
					break;
				}
				cnt++;
			}while(cnt < 1000);
		}
		else if(ad_type == 5){
			ad_type_5_list.clear();
			ad_type_5_spec.clear();
			lottery_max = 1;
			
			do{
				idx = getLotteryRateAdDataIndex(lotterylist,rnd,max);
				
				if(idx >= 0){
					plist.add(lotterylist.get(idx));
					ad_type_5_list.add(lotterylist.get(idx));
					
					OwnParseSpec spec = null;
					
					for(int ii = 0; ii < OwnSpec.size(); ii++){
						// ad_type_5_list was cleared above, so element 0 is the ad just drawn; the
						// last matching spec, or null, is stored beside it.
						if(ad_type_5_list.get(0).getAdId() == OwnSpec.get(ii).ad_id_to){
							spec = OwnSpec.get(ii);
						}
					}

					ad_type_5_spec.add(spec);
					break;
				}
				cnt++;
			}while(cnt < 1000);
			
		}
		else if(ad_type == 3){


			if(lotterylist.size() < lottery_max){
				lottery_max = lotterylist.size();
			}
			
			ad_type_3_list.clear();
			
			boolean flg;
			
			do{
				flg = false;

				idx = getLotteryRateAdDataIndex(lotterylist,rnd,max);
				
				if(idx >= 0){
					for(int i = 0; i < plist.size(); i++){
						if(plist.get(i).getAdId() == lotterylist.get(idx).getAdId()){
							flg = true;
						}
					}
					
					if(flg == false){
						plist.add(lotterylist.get(idx));
						ad_type_3_list.add(lotterylist.get(idx));
					}
					if(plist.size() >= lottery_max){
						break;
					}
					cnt++;
					// Removing the drawn entry means it cannot be drawn again. A duplicate ad_id
					// elsewhere in the list can still be drawn but is filtered out above.
					lotterylist.remove(idx);
					
					max = 0;
					for(int i = 0; i < lotterylist.size(); i++){
						double rate = lotterylist.get(i).getRate() * 100;
						max += (int)rate;
					}
					// If the remaining weights sum to zero before enough ads are picked, the loop
					// stops and the size check below returns null.
					if(max <= 0){
						break;
					}
				}
				else{
					break;
				}
				
			}while(cnt < 1000);

		}
		
		if(cnt >= 1000 || plist.size() < lottery_max){
			LogUtils.debug("########## Error : Lottery Count Over ");

			return null;
		}
		
		return plist;
	}
	
	/**
	 * Maps a random number in 0 to max minus 1 onto cumulative weights. With weights 50 and 125
	 * (max 175), hits 0 to 49 return 0 and hits 50 to 174 return 1. It returns -1 only when max is
	 * not positive or no prefix exceeds the hit.
	 */
	private static int getLotteryRateAdDataIndex(List<OwnParseList> list,Random rnd,int max){
		
		if(max <= 0){
			return -1;
		}
		
		int hit = rnd.nextInt(max);
		int sum = 0;
		for(int i = 0; i < list.size(); i++){
			double rate = list.get(i).getRate() * 100;
			sum += (int)rate;

			LogUtils.debug("########## a" + sum);

			if(sum > hit){
				LogUtils.debug("########## b " + hit);
				return i;
			}

		}
		return -1;
	}

	/**
	 * Returns the file name of the first OwnUrl entry that is non-null, resolves inside the cache
	 * folder, exists, ends with "html" and contains the ad type's digits anywhere, or "" when none
	 * does. The match is a substring test, so type 2 also matches a name containing 12. Callers
	 * treat a length of 1 or less as no template.
	 */
	public static String getTemplateFileName(int ad_type){
		
		

		String name = "";
		
		for(int i = 0; i < OwnUrl.size(); i++){

			// Once a name is found, the remaining entries are not examined.
			if(name.length() <= 1){
				String path = OwnUrl.get(i).getFileName();
				
				File file = new File(StorageFileManager.getCacheDirPath() + "/" + path);
				
				if (path != null && isInsideCacheDir(path) && file.exists() && path.endsWith("html") && path.matches(".*" + String.valueOf(ad_type) + ".*")){
					name = path;
				}
				
				LogUtils.debug("template file : " + StorageFileManager.getCacheDirPath() + "/" + path);

			}
		}
		

		if(name.length() <= 1){
			LogUtils.debug("########## Error : Not Open Templeate File  ad_type = " + ad_type);
		}
		
		
		
		return name;
	}
	
	
	
	/**
	 * Renders an ad-area page and always answers through onSuccess. An empty string means nothing
	 * to show (status 0, type 0, no lottery result or no template), and otherwise the result is
	 * the rendered file URL. Reporting and counter saving run only after the URL is delivered.
	 */
	public static void getOpenAdAreaUrl(int ad_model,String ad_location,AdVerticalAlign vAlign,ValdelixNetworkHandler handler){
	    String url = "";
	    int ad_type = 0;
	    

	    
	    if(getBannerDisplayStatus(ad_model) == 0){
	        LogUtils.debug("########## Error : Not Match BannerDisplay Status. ad_model = " + ad_model);
	        handler.onSuccess(url);
	        return;
	    }
	    
	    ad_type = getAdType(ad_model,ad_location);
	    if(ad_type == 0){
	        LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
	        handler.onSuccess(url);
	        return;
	    }



	        List<OwnParseList> plist;
	        // With targeting off, it runs the uniform lottery over every candidate. With targeting
	        // on, a random gate decides: when it passes, use_rate_flg picks the uniform or the
	        // rate lottery; when it fails, the uniform lottery runs limited to targeting-display
	        // banners.
	        if (OwnTargeting.getTargetingFlg() == 0 ) {
	    	      LogUtils.debug("########## Invalid Targeting Flg ");
	              plist = getLotteryAdData(ad_type,true);
	        } else {
	    	    boolean status = getAdDisplayStatus(ad_type);
	        	if (status) {
	        	      if (OwnRecommend.getUseRateFlg() == 0) {
	        	        plist = getLotteryAdData(ad_type,status);
	        	      } else {
	        	        plist = getLotteryRateAdData(ad_type);
	        	      }
	        	} else {
	        	      plist = getLotteryAdData(ad_type,status);
	              }
		}

	        if(plist == null){
	            LogUtils.debug("########## Error : Not Match ad_type to list. ad_model = " + ad_model);
	            handler.onSuccess(url);
	            return;
	        }
	            
	            

	        
	        String filename = getTemplateFileName(ad_type);
	        if(filename.length() <= 1){
	            handler.onSuccess(url);
	            return;
	        }
	        
	        
	        String apps = "[";
	        
	        // display_number is 1-based, so the first ad reports 1.
	        for(int idxcout = 0; idxcout < plist.size(); idxcout ++){
	            if(idxcout >= 1){
	                apps = apps + ",";
	            }
	            apps = apps + plist.get(idxcout).getJSONData(ad_model,ad_location,idxcout+1,true);
	        }
	        apps = apps + "]";

	        
	        
	        // getJSONData must run before this call, since it sets the impression_id the template
	        // receives.
	        ReplaceTemplateFile(filename,apps,vAlign,ad_model,ad_location);

	        // The leading underscore matches the output name ReplaceTemplateFile writes.
	        url = "file://" + StorageFileManager.getCacheDirPath() + "/_" + filename;
	        
	        handler.onSuccess(url);
	        
	        // Reads ad_type_2_list or ad_type_3_list filled by the lottery above and the
	        // impression_id from the last rendered ad.
	        sendAdAreaDisplayData(ad_type,ad_model,ad_location);
	        
	        saveLotteryData();
	        
	    
	}
	   


	/**
	 * Reports the ads just shown for types 2 and 3, and does nothing for other types. It posts one
	 * L-12 read with an ad_id_list[] parameter per ad, then calls AnalysisNetwork.showOwnAd with
	 * parallel lists of app ids, creative ids, incentive types and install flags. Responses are
	 * only logged.
	 */
	public static void sendAdAreaDisplayData(int ad_type,int ad_model,String ad_location){


		List<String> appli_id_to_list;
		List<String> creative_id_list;
		List<String> incentive_type_list ;
		List<String> install_flg_list;
		
		String url = "";
		String system = "ad";
		
		if( !(ad_type == 2 || ad_type == 3) ){
			LogUtils.debug("-- sendAdAreaDisplayData -- ad_type error : No macth type = " + ad_type);
			return;
		}

		ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {

			}
			
			@Override
			public void onFailure(Throwable t) {

			}
		};

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

		parameters.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type)));
		
		ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
			
			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					// Only a response whose error_code equals this fixed string is logged as
					// success; any other value is logged as an error.
					if ("100000000".equals(responseJson.getString("error_code"))) {
						LogUtils.debug("########## Success : L-12 Success. ##########");
						LogUtils.debug(responseJson.toString(4));

					} else {
						LogUtils.debug("########## Error 1 : L-12 Error. ##########");
						LogUtils.debug(responseJson.toString(4));
					}
				} catch (JSONException e) {
					LogUtils.debug("########## Error 2 : L-12 Error. ##########");
					LogUtils.printStackTrace(e);
				}
			}
			
			@Override
			protected void onFailure(Throwable e, JSONObject responseJson) {
				LogUtils.debug("########## Error 3 : L-12 Error. ##########");
				LogUtils.debug(String.valueOf(responseJson));
				LogUtils.printStackTrace(e);
			}
		};


		appli_id_to_list = new ArrayList<String>();
		creative_id_list = new ArrayList<String>();
		incentive_type_list = new ArrayList<String>();
		install_flg_list = new ArrayList<String>();
		
		if (ad_type == 2) {
		      for (int i = 0; i < ad_type_2_list.size(); i++) {
		          appli_id_to_list.add(String.valueOf(ad_type_2_list.get(i).appli_id));
		          
		          try {
		          // The creative id sent is the URL-encoded banner name chosen by the last
		          // getJSONData call for this ad, matching the creative_id in its tap link.
		          url = URLEncoder.encode(ad_type_2_list.get(i).banner_name, "UTF-8");
                  } catch (UnsupportedEncodingException e) {
                      e.printStackTrace();
                  }
                  creative_id_list.add(url);
		          
		          incentive_type_list.add(ad_type_2_list.get(i).incentive_type);
		          
		          install_flg_list.add(ad_type_2_list.get(i).checkInstall()?"1":"0");
		          
		          parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_2_list.get(i).ad_id)));
		      }
		}
		else if (ad_type == 3) {
	          for (int i = 0; i < ad_type_3_list.size(); i++) {
	              appli_id_to_list.add(String.valueOf(ad_type_3_list.get(i).appli_id));

	              try {
	              url = URLEncoder.encode(ad_type_3_list.get(i).banner_icon_name, "UTF-8");
	              } catch (UnsupportedEncodingException e) {
	                  e.printStackTrace();
	              }
	              creative_id_list.add(url);

	              incentive_type_list.add(ad_type_3_list.get(i).incentive_type);
	              
	              install_flg_list.add(ad_type_3_list.get(i).checkInstall()?"1":"0");
	              
	              parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_3_list.get(i).ad_id)));
	          }
		}

		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
		client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), parameters, jsonhandler);
		

		AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND,system,ad_type,impression_id,ad_model,ad_location,appli_id_to_list,creative_id_list,incentive_type_list,install_flg_list,handler);

		
	}
	
	
	
	/**
	 * Runs checkPublication on every location spec that matches, advancing each counter, and
	 * returns the result of the last one; it returns false when no spec matches.
	 */
	public static boolean LotteryInterstitial(String ad_location){
		boolean ret = false;
		
		for(int i = 0; i < OwnLocationSpec.size();i++){
			if(OwnLocationSpec.get(i).checkMatchedLocation(ad_location)){
				ret = OwnLocationSpec.get(i).checkPublication();
			}
		}
		
		return ret;
	}

	/**
	 * Returns the first location spec with that name, without touching its counter, or null.
	 */
	public static OwnParseLocationSpec getLotteryLinterstitialData(String ad_location){
		for(int i = 0; i < OwnLocationSpec.size();i++){
			if(OwnLocationSpec.get(i).checkMatchedLocation(ad_location)){
				return OwnLocationSpec.get(i);
			}
		}
		return null;
	}
	
	
	
	
	/**
	 * Renders an interstitial page asynchronously. Status or type mismatch, and a refused
	 * targeting gate, give onSuccess(""). A failed frequency check gives onFailure with the
	 * frequency-zero code after saving counters, and an empty lottery gives onFailure with the
	 * parameter error. Otherwise the image is fetched and the page is rendered in the download
	 * callbacks.
	 */
	public static void getopenInterstitialURL(String ad_location,ValdelixNetworkHandler handler,AdVerticalAlign vAlign){
		String url = "";
		int ad_type = 0;
		
		if(getBannerDisplayStatus(ValdelixConsts.AdModel.INTERSTITIAL.getAdModel()) == 0){
			LogUtils.debug("########## Error : Not Match ad_type. ad_model = 5");
			handler.onSuccess(url);
			return;
		}

		ad_type = getAdType(ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(),ad_location);
		if(ad_type == 0){
			LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + 5);
			handler.onSuccess(url);
			return;
		}

		int idxcout = 0;
		
		
        List<OwnParseList> plist = new ArrayList<ValdelixAdViewOwn.OwnParseList>();


		
        if (OwnTargeting.getTargetingFlg() == 0 ) {
    	      LogUtils.debug("########## Invalid Targeting Flg ");
              if (!LotteryInterstitial(ad_location)) {
                LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
                
                handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_FREQUENCY_ZERO));
                
                saveLotteryData();
                
                return;
              } 
              // A result of -1 leaves plist empty, which leads to the parameter-error branch
              // below.
              idxcout = getLotteryInterstitialAdData(ad_type);
              if (idxcout >= 0) {
                plist.add(ad_type_5_list.get(idxcout));
              }
        } else {
        	boolean status = getAdDisplayStatus(ad_type);
        	if (status) {
        	      if (OwnRecommend.getUseRateFlg() == 0) {
        	        if (!ValdelixAdViewOwn.LotteryInterstitial(ad_location)) {
        	          LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
                      
                      handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_FREQUENCY_ZERO));
                      
                      saveLotteryData();
                      
                      return;
        	        } 

        	        idxcout = getLotteryInterstitialAdData(ad_type);
        	        if (idxcout >= 0) {
        	          plist.add(ad_type_5_list.get(idxcout));
        	        }
        	      } else {
        	        // The rate path skips the location frequency check and the display-count
        	        // increment. idxcout stays 0, which is the single entry the type-5 branch
        	        // placed in ad_type_5_list.
        	        plist = getLotteryRateAdData(ad_type);
        	      }
        	} else {
  	    	    LogUtils.debug("########## Error : Invalid Targeting Display Flg ");
                handler.onSuccess(url);
                return;
			
              }
		}

		

		
		if(plist != null && plist.size() > 0){
		      LogUtils.debug("Create Native URL:" + url);

				List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();

				parameters.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type_5_list.get(idxcout).ad_type)));
				parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_5_list.get(idxcout).ad_id)));
				
				ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
					
					@Override
					protected void onSuccess(JSONObject responseJson) {
						try {
							if ("100000000".equals(responseJson.getString("error_code"))) {
								LogUtils.debug("########## Success : L-12 Success. ##########");
								LogUtils.debug(responseJson.toString(4));

							} else {
								LogUtils.debug("########## Error 1 : L-12 Error. ##########");
								LogUtils.debug(responseJson.toString(4));
							}
						} catch (JSONException e) {
							LogUtils.debug("########## Error 2 : L-12 Error. ##########");
							LogUtils.printStackTrace(e);
						}
					}
					
					@Override
					protected void onFailure(Throwable e, JSONObject responseJson) {
						LogUtils.debug("########## Error 3 : L-12 Error. ##########");
						LogUtils.debug(String.valueOf(responseJson));
						LogUtils.printStackTrace(e);
					}
				};



				// A final copy of the index, needed because the anonymous callbacks below capture
				// it.
				final int _index = idxcout;
				
				
				// The JSON is rendered now, before any download, so the random image choice and
				// impression_id used by the callbacks are fixed at this point.
				final String apps = "[" + plist.get(0).getJSONData(ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(),ad_location,1,true) + "]";
	
				// Second stage: find the interstitial template, render it, hand the file URL to
				// the caller, then post the L-12 read, send analytics and save counters. If no
				// template is found, the caller gets "".
				final StorageFileManager.StorageManagerHandler interstitialhandler = new StorageFileManager.StorageManagerHandler(){
					
					@Override
					public void onFinished(String url,String pathname) {
						LogUtils.debug("getFile OK URL : " + url);
						LogUtils.debug("getFile OK LOCAL : " + pathname);

						String filename = getTemplateFileName(AdType.INTERSTITIAL.getType());
						if(filename.length() <= 1){
							handler.onSuccess("");
							return;
						}


						ReplaceTemplateFile(filename,apps,vAlign,ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(),ad_location);

						String s = "file://" + StorageFileManager.getCacheDirPath() + "/_" + filename;
						
						handler.onSuccess(s);
						
						ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
						client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), parameters, jsonhandler);

						sendInterstitialDisplayData(ad_location,ad_type_5_list.get(_index),ad_type_5_spec.get(_index));

						saveLotteryData();

					}
					
					@Override
					public void onFailed(String url,Exception e) {
						LogUtils.debug("getFile Failed : " + url);
						handler.onSuccess("");
					}
				};
	
				
				
				

				// First stage: on success it requests the same interstitial image and path again,
				// with the second-stage handler as callback. Any failed download answers
				// onSuccess("").
				final StorageFileManager.StorageManagerHandler bannerhandler = new StorageFileManager.StorageManagerHandler(){
					
					@Override
					public void onFinished(String url,String pathname) {
						LogUtils.debug("getFile OK URL : " + url);
						LogUtils.debug("getFile OK LOCAL : " + pathname);

						checkDownloadData(ad_type_5_list.get(_index).interstitial_banner_url,"res/" + ad_type_5_list.get(_index).interstitial_banner_name,interstitialhandler);
						
						
						
					}
					
					@Override
					public void onFailed(String url,Exception e) {
						LogUtils.debug("getFile Failed : " + url);
						handler.onSuccess("");
					}
				};

				// The URL and name are the ones getJSONData just rolled, so the file the page
				// references is the one being fetched.
				checkDownloadData(ad_type_5_list.get(_index).interstitial_banner_url,"res/" + ad_type_5_list.get(_index).interstitial_banner_name,bannerhandler);


			
		} else {
			LogUtils.debug("########## Error : No Match list. ");
			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
		} 
		
	}
	
	
	
	/**
	 * Sends interstitial analytics for one ad. It returns without sending when the type-5 lists
	 * are empty or when the ad or its spec is null, so an ad with no matching spec is never
	 * reported here. Movie ads report the encoded poster URL as the creative id; others report the
	 * encoded interstitial name.
	 */
	public static void sendInterstitialDisplayData(String ad_location,OwnParseList param,OwnParseSpec sspec){
		
		
		if(ad_type_5_list.size() <= 0 || ad_type_5_spec.size() <= 0){
			LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error : List = " + ad_type_5_list.size()+"spec = "+ad_type_5_spec.size());
			return;
		}
		
		if(param == null || sspec == null){
			LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error");
			return;
		}

		

		String url = "";
		String system = "ad";
		
		int ad_type = AdType.INTERSTITIAL.getType();
		int ad_model = ValdelixConsts.AdModel.INTERSTITIAL.getAdModel();
		
		
		List<String> appli_id_to_list;
		List<String> creative_id_list;
		List<String> incentive_type_list;
		List<String> install_flg_list;

		appli_id_to_list = new ArrayList<String>();
		appli_id_to_list.add(param.appli_id);
		
		creative_id_list = new ArrayList<String>();
		if(param.checkMovie()){
			try {
			url = URLEncoder.encode(param.poster_url_rect, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		else {
			try {
				url = URLEncoder.encode(param.interstitial_banner_name, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		creative_id_list.add(url);
		
		incentive_type_list = new ArrayList<String>();
		incentive_type_list.add(param.incentive_type);
		
		install_flg_list = new ArrayList<String>();
		install_flg_list.add(param.checkInstall()?"1":"0");
		
		ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
			
			@Override
			public void onSuccess(Object result) {

			}
			
			@Override
			public void onFailure(Throwable t) {

			}
		};

			
        AnalysisNetwork.showOwnAd(SdkType.SDK_RECOMMEND,system,ad_type,impression_id,ad_model,ad_location,appli_id_to_list,creative_id_list,incentive_type_list,install_flg_list,handler);

	}
	
	
	
	/**
	 * Initializes the file manager and downloads into name. If no manager instance exists, the
	 * handler's onFailed runs at once with the unexpected-error code instead.
	 */
	public static void checkDownloadData(String url,String name,StorageFileManager.StorageManagerHandler handler){
		
		
		StorageFileManager.Initialize();
        
		if(StorageFileManager.getInstance() == null){
	        LogUtils.debug("########## StorageFileManager not Initialize. ##########");
			handler.onFailed(url, new ValdelixException(ErrorCode.VALDELIX_UNEXPECTED_ERROR));
		}
		else{
			StorageFileManager.getFile(url, name, handler);
		}
		
	}
	
	
	
	/**
	 * Serializes each ad's display count and each location's frequency counter, with today's date,
	 * into shared preferences by string concatenation; no escaping is applied to the values.
	 * loadLotteryData uses the date to discard a previous day's data.
	 */
	public static void saveLotteryData(){
		String catch_string = "";
		
		
        catch_string = "{";
		catch_string += "\"ad_display_data\":[";

		for(int i = 0; i < OwnList.size(); i++){
			if(i > 0){
				catch_string += ",";
			}

			catch_string += "{";
			catch_string += "\"ad_id\":"+OwnList.get(i).ad_id+",";
			catch_string += "\"appli_id\":\""+OwnList.get(i).appli_id+"\",";
			catch_string += "\"diplay_cnt\":"+OwnList.get(i).diplay_cnt;
			catch_string += "}";
		}


		catch_string += "],";
		
		catch_string += "\"ad_location_data\":[";

		for(int i = 0; i < OwnLocationSpec.size(); i++){
			if(i > 0){
				catch_string += ",";
			}

			catch_string += "{";
			// ad_location is written without quotes, unlike appli_id above.
			catch_string += "\"ad_location\":"+OwnLocationSpec.get(i).ad_location+",";
			catch_string += "\"ad_type\":"+OwnLocationSpec.get(i).ad_type+",";
			catch_string += "\"frequency_cnt\":"+OwnLocationSpec.get(i).frequency_cnt;
			catch_string += "}";
		
		}
		catch_string += "],";

		
		catch_string += "\"date\":\""+Utils.getDateString()+"\"";
			
		catch_string += "}";

		
		
	    LogUtils.debug("########## Save Lottery Data : " + catch_string);
		
		ValdelixWorks _work = new ValdelixWorks();
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
		_work.putSharedPrefs(LOTTERY_AD_DATA_FOR_KEY, catch_string);
		
	}
	
	
	
	/**
	 * Restores counters only when saved text exists, initialize is still false and the saved date
	 * is today; a different date deletes the saved data instead. It matches ads by ad_id and
	 * appli_id text, and locations by ad_type and name. The lists must already be parsed and
	 * setInitialized not yet called, or nothing is restored.
	 */
	public static void loadLotteryData(){
		
		ValdelixWorks _work = new ValdelixWorks();
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
		String catch_string = _work.getSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);
		
		if(catch_string == null || catch_string.length() <= 1 || IsInitialize()){
			return;
		}
		
		LogUtils.debug("########## Load Lottery Data : " + catch_string);
		
        JSONObject jsoncatch = null;
        try {
            jsoncatch = new JSONObject(catch_string);
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
        
        if(jsoncatch == null){
    	    LogUtils.debug("########## Clear Lottery Data : null ");
        	return;
        }
        
        try {
        	
            if(!jsoncatch.has("date") || !jsoncatch.getString("date").equals(Utils.getDateString())){
            	LogUtils.debug("########## Clear Lottery Data : " + jsoncatch.toString(4));

            	clearLotteryData();
            	return;
            }
            
            LogUtils.debug("########## Load Lottery Data : " + jsoncatch.toString(4));
            
            JSONArray _array = jsoncatch.getJSONArray("ad_display_data");

            for(int i = 0; i < _array.length(); i++){
                int _ad_id = _array.getJSONObject(i).optInt("ad_id");
                // getString throws when appli_id is missing, which ends the restore in the catch;
                // counters restored before that keep their values.
                String _appli_id = _array.getJSONObject(i).getString("appli_id");
                int _diplay_cnt = _array.getJSONObject(i).optInt("diplay_cnt");
                
                for(int ii = 0; ii < OwnList.size(); ii++){
                    if(OwnList.get(ii).ad_id == _ad_id
                            && _appli_id.equals(String.valueOf(OwnList.get(ii).appli_id))){
                    	OwnList.get(ii).diplay_cnt = _diplay_cnt;
                    }
                }
            }
            
			if(jsoncatch.has("ad_location_data")){
				_array = jsoncatch.getJSONArray("ad_location_data");

				if(_array != null){
	
		            for(int i = 0; i < _array.length(); i++){
		                int _ad_type = _array.getJSONObject(i).optInt("ad_type");
		                String _ad_location = _array.getJSONObject(i).getString("ad_location");
		                int _frequency_cnt = _array.getJSONObject(i).optInt("frequency_cnt");
		                
		                for(int j = 0; j < OwnLocationSpec.size(); j++){
		                    if(OwnLocationSpec.get(j).ad_type == _ad_type
		                            && _ad_location.equals(OwnLocationSpec.get(j).ad_location)){
		                    	OwnLocationSpec.get(j).frequency_cnt = _frequency_cnt;
		                    }
		                }
		            }
				}
			}
            
            
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
	}
 


	
	/**
	 * Decides whether external ads show. The find and display flags of the external_ad block must
	 * be non-zero and a rating for ad type 9 must exist. The rating then passes a random draw: a
	 * rate of 40 becomes 4000, which passes for 4001 of the 10001 draws.
	 */
	public static int getExternalAdDisplayStatus(){
		int ret = ExternalAdDisplayFlg.EXTERNAL_DISPLAY_OFF.getValue();
		
		if(OwnTargeting.getOwnExternalAd().getFindFlg() == 0){
			return ret;
		}
		
		if(OwnTargeting.getOwnExternalAd().getDisplayFlg() == 0){
			return ret;
		}
		
		double rate = Double.NaN;
		List<OwnParseLevelRating> list = OwnTargeting.getOwnExternalAd().getOwnLevelRatingList();
		
		for(int i = 0; i < list.size(); i++){
			
			if(list.get(i).getAdType() == 9){
				rate = list.get(i).getRate();
				break;
			}
			
		}
		
		if(Double.isNaN(rate)){
			return ret;
		}
		
		int intRate = (int)(rate * 100);
		
		Random rnd = new Random();
		int hit = rnd.nextInt(10001);

		if(hit <= intRate){
			ret = ExternalAdDisplayFlg.EXTERNAL_DISPLAY_ON.getValue();
		}

		return ret;
	}
	
	
	
	/**
	 * The same random gate for own ads: the top-level flags must be non-zero and the first rating
	 * with the requested type supplies the rate. If there is no rating, the result is false.
	 */
	public static boolean getAdDisplayStatus(int ad_type){
		boolean display = false;
		
		if(OwnTargeting.getFindFlg() == 0){
			return display;
		}
		
		if(OwnTargeting.getDisplayFlg() == 0){
			return display;
		}
		
		double rate = Double.NaN;
		List<OwnParseLevelRating> list = OwnTargeting.getOwnLevelRatingList();
		
		for(int i = 0; i < list.size(); i++){
			
			if(list.get(i).getAdType() == ad_type){
				rate = list.get(i).getRate();
				break;
			}
			
		}
		
		if(Double.isNaN(rate)){
			return display;
		}
		
		int intRate = (int)(rate * 100);
		
		Random rnd = new Random();
		int hit = rnd.nextInt(10001);

		if(hit <= intRate){
			display = true;
		}

		return display;
	}

	public static void clearLotteryData(){
		
		ValdelixWorks _work = new ValdelixWorks();
		_work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
		_work.delSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);
		
	}

	

	
	/**
	 * Downloads each ad's poster image to res/ under the text after its last slash. A new
	 * descriptor is made each time, so repeat calls start the downloads again.
	 */
	public static void getVideoPosterImages(){
		try {
			LogUtils.debug("########## getVideoPosterImages start. ##########");
			
			for(OwnParseList list : OwnList){
				if(TextUtils.isEmpty(list.poster_url_rect))
				{
					continue;
				}
				// If the URL has no slash, lastIndexOf gives -1 and the whole string becomes the
				// file name.
				String fileName = list.poster_url_rect.substring(list.poster_url_rect.lastIndexOf("/") + 1);
				OwnParseUrl parts = new OwnParseUrl("res/" + fileName, fileName, list.poster_url_rect);
				ValdelixAdViewOwn.getTemplateFile(parts);
			}

			LogUtils.debug("########## getVideoPosterImages end. ##########");
		} catch (Exception e) {
			LogUtils.debug("########## Error : getVideoPosterImages error. ##########");
			LogUtils.printStackTrace(e);
		}

		
	}

	

	
	/**
	 * Picks the Japanese or English back and download images by device language, then downloads
	 * all six player images to cache paths equal to their asset paths, such as
	 * media_player/play.png.
	 */
	public static void getVideoParts(){
		
		try {
			LogUtils.debug("########## getVideoParts start. ##########");

			if(!"ja".equals(ValdelixSettings.getContext().getResources().getConfiguration().locale.getLanguage()))
			{
			    VIDEO_AD_UI_URL_BACK = VIDEO_AD_UI_URL_BACK_EN;
			    VIDEO_AD_UI_URL_DL = VIDEO_AD_UI_URL_DL_EN;
	            VIDEO_AD_UI_ERROR_TEXT = VIDEO_AD_UI_ERROR_TEXT_EN;
			}

			String[] partsUrls = new String[6];
			partsUrls[0] = VIDEO_AD_UI_URL_BACK;
			partsUrls[1] = VIDEO_AD_UI_URL_DL;
			partsUrls[2] = VIDEO_AD_UI_URL_PLAY;
			partsUrls[3] = VIDEO_AD_UI_URL_STOP;
			partsUrls[4] = VIDEO_AD_UI_URL_SOUND_OFF;
			partsUrls[5] = VIDEO_AD_UI_URL_SOUND_ON;
			for(int i=0;i<partsUrls.length;i++){
				// The URL is built from the environment at call time; it equals
				// VIDEO_AD_UI_URL_PREFIX plus the path when the environment has not changed since
				// class load.
				OwnParseUrl parts = new OwnParseUrl(partsUrls[i], partsUrls[i].substring(partsUrls[i].lastIndexOf("/") + 1), ValdelixSettings.getEnvironment().getURL() + "/img/assets/" + partsUrls[i]);
				ValdelixAdViewOwn.getTemplateFile(parts);
			}
			LogUtils.debug("########## getVideoParts end. ##########");
		} catch (Exception e) {
			LogUtils.debug("########## Error : getVideoParts error. ##########");
			LogUtils.printStackTrace(e);
		}
	}

	/**
	 * Among ads with the given app id, returns the first one with primary_flg set, or else the
	 * last one in list order. For example, A, B (primary) and C gives B, while A and C without a
	 * primary give C. Null or empty input, or no match, gives null.
	 */
	public static OwnParseList getOwnParseList(final String appliId){
		if(TextUtils.isEmpty(appliId)){
			return null;
		}
		OwnParseList opl = null;
		
		List<OwnParseList> narrowedList = new ArrayList<ValdelixAdViewOwn.OwnParseList>();
		for(OwnParseList o : ValdelixAdViewOwn.OwnList){
			if(appliId.equals(o.appli_id)){
				narrowedList.add(o);
			}
		}
		
		for(OwnParseList o : narrowedList){
			opl =o;
			if(opl.primary_flg){
				break;
			}
		}
		return opl;
	}

	
	public static boolean exists(final String filename){
		File file = new File(filename);
		if(file.exists()){
			return true;
		}else{
			LogUtils.debug("########## file not exist. ##########");
			LogUtils.debug(filename);
			return false;
		}
	}
	/**
	 * Copies the contents of the first zip entry to filepath, whatever that entry's name, then
	 * stops. A CRC mismatch is only logged; the result is false only when the file is missing or
	 * an I/O exception occurs, so an empty archive still returns true.
	 */
	public static boolean extract(final String filename, final String filepath){
		boolean success = false;
		
		ZipInputStream in = null;
		if(!exists(filename)){
			return false;
		}
		try {
			in = new ZipInputStream(new FileInputStream(filename));
			ZipEntry zipEntry = null;
			LogUtils.debug("########## extract ZIP file start. ##########");
			LogUtils.debug("Master ZIP File : " + filename);
			while ((zipEntry = in.getNextEntry()) != null) {
				File newfile = new File(zipEntry.getName());
				LogUtils.debug("ZIP Entry File : " + newfile.getPath());
				File file = new File(filepath);
				File dir = file.getParentFile();
				if (!dir.exists()) {
					dir.mkdirs();
				}
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(filepath));
				CRC32 crc = new CRC32();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					crc.update(buffer, 0, len);
				}
				long expected = zipEntry.getCrc();
				if (expected == -1) {
					LogUtils.debug("CRC CHECK OK : expected -1");
				} else if (crc.getValue() == expected) {
					LogUtils.debug("CRC CHECK OK");
				} else {
					LogUtils.debug("CRC CHECK FAILED");
				}
				in.closeEntry();
				// The stream is closed and nulled here so the finally block does not close it a
				// second time.
				in.close();
				in = null;
				out.close();
				break;
			}
			LogUtils.debug("########## extract ZIP file end. ##########");
			success = true;
		} catch (FileNotFoundException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			LogUtils.printStackTrace(e);
		} catch (IOException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			LogUtils.printStackTrace(e);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				LogUtils.debug("########## failed ZIP file extract. ##########");
				LogUtils.printStackTrace(e);
			}
		}
		return success;
	}
	/**
	 * Recursively deletes everything inside path, removing each subfolder after its contents; the
	 * folder at path itself is kept. It returns false when path cannot be listed as a folder, and
	 * failed deletions are ignored.
	 */
	public static boolean deletefolder(final String path){
		File[] objFiles = new File(path).listFiles();
		if(objFiles!=null){
			for(int i = 0 ; i < objFiles.length ; i++ ){
				if(objFiles[i].isDirectory()){
					deletefolder(objFiles[i].getPath());
					objFiles[i].delete();
				}else if(objFiles[i].isFile()){
					objFiles[i].delete();
				}
				LogUtils.debug("delfile : " + objFiles[i].getPath());
			}
			return true;
		}else{
			LogUtils.debug("########## error: not exist folder. ##########");
			LogUtils.debug("folder path : " + path);
			return false;
		}
	}

	/**
	 * Copies the first zip entry whose last path segment equals filename to outpath. For example,
	 * entry a/b/x.html matches x.html. It returns true only when such an entry is found and
	 * written without an I/O exception; a CRC mismatch is only logged.
	 */
	public static boolean extractFile(final String filepath, final String filename, final String outpath){
		
		boolean success = false;
		
		ZipInputStream in = null;
		if(!exists(filepath)){
			return false;
		}
		try {
			in = new ZipInputStream(new FileInputStream(filepath));
			ZipEntry zipEntry = null;
			LogUtils.debug("########## extract ZIP file start. ##########");
			LogUtils.debug("Master ZIP File : " + filepath);
			while ((zipEntry = in.getNextEntry()) != null) {
				File newfile = new File(zipEntry.getName());
				String name = newfile.getName();
				if(name.equals(filename)){
					File file = new File(outpath);
					File dir = file.getParentFile();
					if (!dir.exists()) {
						dir.mkdirs();
					}
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outpath));
					CRC32 crc = new CRC32();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						crc.update(buffer, 0, len);
					}
					long expected = zipEntry.getCrc();
					if (expected == -1) {
						LogUtils.debug("CRC CHECK OK : expected -1");
					} else if (crc.getValue() == expected) {
						LogUtils.debug("CRC CHECK OK");
					} else {
						LogUtils.debug("CRC CHECK FAILED");
					}
					in.closeEntry();
					in.close();
					in = null;
					out.close();
					success = true;
					break;
				}else{
					in.closeEntry();
				}
			}
			LogUtils.debug("########## extract ZIP file end. ##########");
		} catch (FileNotFoundException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			success = false;
			LogUtils.printStackTrace(e);
		} catch (IOException e) {
			LogUtils.debug("########## failed ZIP file extract. ##########");
			success = false;
			LogUtils.printStackTrace(e);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				LogUtils.debug("########## failed ZIP file extract. ##########");
				success = false;
				LogUtils.printStackTrace(e);
			}
		}
		return success;
	}

	/**
	 * Reads the named entry fully and compares its CRC with the one stored in the archive; an
	 * unknown stored CRC (-1) counts as a pass. The archive is closed in finally even when reading
	 * throws.
	 */
	public static boolean CRCCheck(File file,String entryName) throws Exception {
		ZipFile zf = new ZipFile(file);
		try{
			ZipEntry entry = zf.getEntry(entryName);
			InputStream is = zf.getInputStream(entry);
			byte[] buf = new byte[256];
			CRC32 crc = new CRC32();
			for(int len;(len = is.read(buf)) >= 0;){
				crc.update(buf, 0, len);
			}
			is.close();
			long expected = entry.getCrc();
			if (expected == -1) {
				LogUtils.debug("CRC CHECK OK : expected -1");
				return true;
			} else if (crc.getValue() == expected) {
				return true;
			} else {
				return false;
			}
		}finally{
			zf.close();
		}
	}
	
	
	
	/**
	 * Chooses a movie interstitial and answers synchronously with a query string, not a file URL.
	 * Status mismatch gives onSuccess(""), a failed frequency check gives onFailure after saving
	 * counters, and no candidates or zero weight gives onFailure with the parameter error. There
	 * is no targeting branch; candidates use the same installed-app and spec rules as
	 * getLotteryInterstitialAdData, plus checkMovie.
	 */
	public static void getopenInterstitialMovie(String ad_location,ValdelixNetworkHandler handler,AdVerticalAlign vAlign){
		
		LogUtils.debug("########## getopenInterstitialMovie");
		
		String url = "";
		// This start value is replaced with 0 before any use.
		int idxcout = Integer.MAX_VALUE;
		
		if(getBannerDisplayStatus(ValdelixConsts.AdModel.INTERSTITIAL.getAdModel()) == 0){
			LogUtils.debug("########## Error : Not Match ad_type. ad_model = 5");
			handler.onSuccess(url);
			return;
		}
		
		if(LotteryInterstitial(ad_location) == false){
			LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
			
			handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_FREQUENCY_ZERO));
			
			saveLotteryData();
			
			return;
		}

		ad_type_5_list.clear();
		ad_type_5_spec.clear();
		
        List<OwnParseList> plist = new ArrayList<ValdelixAdViewOwn.OwnParseList>();

        for(int i = 0; i < OwnList.size(); i ++){
            if(OwnList.get(i).getAdType() == AdType.INTERSTITIAL.getType()){
                if(OwnList.get(i).checkMovie() && OwnList.get(i).checkPublication(true)){
                        boolean installed_ad_display = false;
                        
                        for(int ii = 0; ii < OwnSpec.size(); ii++){
                            if(OwnList.get(i).getAdId() == OwnSpec.get(ii).ad_id_to){
                            
                                OwnList.get(i).setPriority(OwnSpec.get(ii).priority);
                                
                                
                                if(OwnSpec.get(ii).checkPublication(OwnList.get(i).getDisplayCnt())){

                                    if(OwnSpec.get(ii).getDisplayFlg() != 0){
                                    
                                        LogUtils.debug("installed Display");

                                        installed_ad_display = true;
                                    }
                                }
                                else{
                                    LogUtils.debug("Max Display Count Over");
                                    
                                }
                            }
                        }
                        
                        if(OwnList.get(i).checkInstall() == false || (OwnList.get(i).checkInstall() == true && installed_ad_display == true)){
                            plist.add(OwnList.get(i));
                            ad_type_5_list.add(OwnList.get(i));
    
                            OwnParseSpec spec = null;
                            
                            for(int ii = 0; ii < OwnSpec.size(); ii++){
                                if(OwnList.get(i).getAdId() == OwnSpec.get(ii).ad_id_to){
                                    spec = OwnSpec.get(ii);
                                }
                            }
    
                            ad_type_5_spec.add(spec);
                            
                        }
                }
            }
        }
        
        LogUtils.debug("########## getopenInterstitialMovie 3.1.4");

        if(plist == null || plist.size() <= 0 ){
            LogUtils.debug("########## Error : No Match list. ");
            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }
        
        
        LogUtils.debug("########## getopenInterstitialMovie 確立判定を行う");

        
        
        // Same cumulative weighting as getLotteryInterstitialAdData: priorities 3 and 5 give
        // ranges [0,3] and [3,8], and the later match wins on the shared boundary.
        int total = 0;
        

        for( int i = 0; i < ad_type_5_list.size(); i++ ){
            if(ad_type_5_spec.get(i) != null){
                total += ad_type_5_spec.get(i).priority;
            }
            ad_type_5_list.get(i).setPriority(total);
            
            LogUtils.debug("priority = " + ad_type_5_list.get(i).getPriority());
        }
        
        if(total <= 0){
            handler.onFailure(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }
        
        Random rnd = new Random();
        int hit = rnd.nextInt(total);

        idxcout = 0;
        
        
        for(int i = 0; i < ad_type_5_list.size(); i++){
            int max = ad_type_5_list.get(i).getPriority();
            int min = 0;
            if(ad_type_5_spec.get(i) != null){
                min = max - ad_type_5_spec.get(i).priority;
            }
            
            LogUtils.debug("priority : max=" + max + " min=" + min + " hit=" + hit);

            if(min <= hit && max >= hit){
                idxcout = i;
            }
        }

        if(idxcout >= ad_type_5_list.size()){
            idxcout = ad_type_5_list.size() - 1;
        }
        
        if(idxcout >= plist.size()){
            idxcout = plist.size() - 1;
        }
        
        // Every OwnList entry with the winning ad_id is counted.
        for(int i = 0; i < OwnList.size(); i ++){
            if( OwnList.get(i).getAdId() == ad_type_5_list.get(idxcout).getAdId()){
                OwnList.get(i).UpdateDisplayCnt();
            }
        }
        
        LogUtils.debug("Create Native URL:" + url);

		List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();


        parameters.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type_5_list.get(idxcout).ad_type)));

        parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_5_list.get(idxcout).ad_id)));

		LogUtils.debug("########## getopenInterstitialMovie getData");
		
		ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {

			@Override
			protected void onSuccess(JSONObject responseJson) {
				try {
					if ("100000000".equals(responseJson.getString("error_code"))) {
						LogUtils.debug("########## Success : L-12 Success. ##########");
						LogUtils.debug(responseJson.toString(4));

					} else {
						LogUtils.debug("########## Error 1 : L-12 Error. ##########");
						LogUtils.debug(responseJson.toString(4));
					}
				} catch (JSONException e) {
					LogUtils.debug("########## Error 2 : L-12 Error. ##########");
					LogUtils.printStackTrace(e);
				}
			}

			@Override
			protected void onFailure(Throwable e, JSONObject responseJson) {
				LogUtils.debug("########## Error 3 : L-12 Error. ##########");
				LogUtils.debug(String.valueOf(responseJson));
				LogUtils.printStackTrace(e);
			}
		};



		// getMovieQuery generates a new impression_id, which sendInterstitialDisplayData below
		// then reports, so this call must come first.
		url = getMovieQuery(ad_location, ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(), idxcout);
		LogUtils.debug("url : " + url);
		handler.onSuccess(url);

		ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(SdkType.SDK_RECOMMEND);
		client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), parameters, jsonhandler);

		sendInterstitialDisplayData(ad_location,ad_type_5_list.get(idxcout),ad_type_5_spec.get(idxcout));

		saveLotteryData();

	}
	
	/**
	 * Appends impression id, model, location, creative id, a fixed display_number of 1 and the
	 * install flag to the ad's movie query. The creative id comes from getInterstitialBannerName,
	 * which rolls its own random name.
	 */
	public static String getMovieQuery(String ad_location, int ad_model, int index)
	{
        generateImpressionId();

        String query = ad_type_5_list.get(index).getMovieUrlWithQuery();
        query += "&impression_id=" + impression_id;
        query += "&ad_model=" + String.valueOf(ad_model);
        query += "&ad_location=" + ad_location;
        query += "&creative_id=" + ad_type_5_list.get(index).getInterstitialBannerName();
        query += "&display_number=" + String.valueOf(1);
        query += "&install_flg=" + String.valueOf(ad_type_5_list.get(index).checkInstall()?1:0);
        
        return query;
	}
	
	/**
	 * Collects the distinct decoded movie URLs of publishable interstitial ads; it returns null
	 * rather than an empty set when there are none.
	 */
	public static HashSet<String> getMovieUrlList(){

		HashSet<String> movie_url_list = new HashSet<String>();
		
		for(int i = 0; i < OwnList.size(); i ++){
            if(OwnList.get(i).checkPublication(true) && OwnList.get(i).getAdType() == AdType.INTERSTITIAL.getType()){
                final String url = OwnList.get(i).getMovieUrl();
                if(url != null)
                {
                	movie_url_list.add(url);
                }
            }
        }
		
		if(movie_url_list.size() <= 0){
		    LogUtils.debug("########## Error : Not Match ad_type list num : num = " + movie_url_list.size());
		    return null;
		}
		
		
		return movie_url_list;
	}

	/**
	 * Downloads each movie to movie/ under the text after its last slash, the path isMovieData
	 * checks.
	 */
	public static void getMovieDatas(){
		HashSet<String> movieUrls = getMovieUrlList();
	    try {
	    	if(movieUrls==null){
	    		LogUtils.debug("########## Error : movieUrls is null. ##########");
	    		return;
	    	}
	        for(String movieUrl:movieUrls){
	        	OwnParseUrl parts = new OwnParseUrl("movie/" + movieUrl.substring(movieUrl.lastIndexOf("/") + 1), movieUrl.substring(movieUrl.lastIndexOf("/") + 1), movieUrl);
				ValdelixAdViewOwn.getTemplateFile(parts);
	        }

	    } catch (Exception e) {
	    	LogUtils.debug("########## Error : getMovieData error. ##########");
	        LogUtils.printStackTrace(e);
	    }
	}

	/**
	 * Maps a movie URL to its stored path; for example a/b/c.mp4 gives /movie/c.mp4, matching the
	 * movie/c.mp4 path getMovieDatas saves to.
	 */
	public static boolean isMovieData(final String movieUrl){
        final String movie_file = "/movie" + movieUrl.substring(movieUrl.lastIndexOf("/"));
		return StorageFileManager.checkStoragefile(movie_file);
	}

	/**
	 * Resolves the cache folder and the path joined to it to canonical form, which removes ".."
	 * steps and follows links, then requires the result to start with the folder plus a separator.
	 * For example res/a.png passes, ../x fails, and "" resolves to the folder itself and fails for
	 * lacking the trailing separator.
	 */
	private static boolean isInsideCacheDir(final String relativePath){
		if(relativePath == null){
			return false;
		}
		try {
			File base = new File(StorageFileManager.getCacheDirPath()).getCanonicalFile();
			File target = new File(base, relativePath).getCanonicalFile();
			String basePath = base.getPath();
			if(!basePath.endsWith(File.separator)){
				basePath = basePath + File.separator;
			}
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			LogUtils.printStackTrace(e);
			return false;
		}
	}

	/**
	 * Downloads one descriptor's file into its path under the cache folder. It is skipped when the
	 * file manager has no instance, when the path resolves outside the cache folder, or when a
	 * download is already running or finished for this same object.
	 */
	public static void getTemplateFile(final OwnParseUrl opu){
		
		StorageFileManager.Initialize();
        
		if(StorageFileManager.getInstance() == null){
	        LogUtils.debug("########## StorageFileManager not Initialize. ##########");
		}
		else if(!isInsideCacheDir(opu.getPath())){
			LogUtils.debug("########## getTemplateFile invalid path : " + opu.getPath() + " ##########");
		}
		else{
			if(opu.GetDownloadStatus() == OwnParseUrl.DlStatus.NOT_DOWNLOAD){
				opu.SetDownloadStatus(OwnParseUrl.DlStatus.NOW_DOWNLOAD);
				StorageFileManager.getFile(opu.getUrl(), opu.getPath(), new StorageFileManager.StorageManagerHandler(){
					@Override
					public void onFinished(String url, String pathname) {
						LogUtils.debug("getFile OK URL : " + url);
						LogUtils.debug("getFile OK LOCAL : " + pathname);
						opu.SetDownloadStatus(OwnParseUrl.DlStatus.DOWNLOADED);
					}
					
					@Override
					public void onFailed(String url,Exception e) {
						LogUtils.debug("getFile Failed : " + url);
						opu.SetDownloadStatus(OwnParseUrl.DlStatus.NOT_DOWNLOAD);
					}
				});
			}else{
				LogUtils.debug("########## getTemplateFile Status" + opu.GetDownloadStatus().status + " . ##########");
			}
		}
	}

}
