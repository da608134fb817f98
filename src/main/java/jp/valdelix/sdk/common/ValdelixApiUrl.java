/*
 * Maps each server endpoint to its path and builds the full URL at call time from
 * ValdelixSettings, so the base URL that was set applies to every endpoint.
 */
package jp.valdelix.sdk.common;

public class ValdelixApiUrl {

    // Each endpoint is a path under the environment's base URL.
    public enum URL {
        AUTH_LOGIN("/auth/login"),
        AD_STATUS("/ad/status"),
        AD_VIEW_PAGE("/ad/view"),
        APP_A1_APP_INFO("/app/info"),
        RECOMMEND_L2_APP_INDEX("/recommend/app/index"),
        RECOMMEND_L5_APP_CLICK_REGIST("/recommend/app/click_regist"),
        RECOMMEND_L6_APP_START_APP("/recommend/app/start_app"),
        RECOMMEND_L12_APP_READ_REGUSTREAD("/recommend/app/read_regist"),
        RECOMMEND_L14_AD_DATA("/recommend/ad/data"),
        RECOMMEND_L15_AD_TEMPLATE("/recommend/ad/template"),
        RECOMMEND_UNREAD_COUNT("/recommend/app/unread_count"),
        ANALYSIS_AN2_DISPLAY_REGIST("/analysis/display_regist"),
        ANALYSIS_AN3_CLICK_REGIST("/analysis/click_regist"),
        REWARD_R1_APP_INSTALL("/reward/app/install"),
        REWARD_R8_APP_INSTALL_REPORT_REGIST("/reward/app/install_report_regist"),
        REWARD_R9_APP_INSTALLED_APPLIID_INDEX("/reward/app/installed_appliid_index"),
        REWARD_R11_APP_CHECK_ALL_INSTALLED("/reward/app/check_all_installed"),
        REWARD_R14_APP_GET_DISPLAYINFO("/reward/app/get_displayinfo");

        /**
         * Each path starts with a slash, so the base URL must not end in one, or the joined URL
         * has a double slash.
         */
        private final String _path;

        URL(String path) {
            _path = path;
        }

        /**
         * The base is read again on each call, so a base URL changed with setBaseUrl shows up in
         * the next request. Every Environment returns the same base URL.
         */
        public String getUrl() {
            return ValdelixSettings.getEnvironment().getURL() + _path;
        }
    }
}
