package jp.valdelix.sdk.common;

/**
 * SDKの定数。 The numbers are the ones the ad server and the templates use.
 */
public class ValdelixConsts {

    /**
     * Server environment. Every environment's base URL is the setting
     * ValdelixSettings.getBaseUrl(), so no address is fixed in code.
     */
    public enum Environment {
        RELEASE, STAGING, DEVELOP, SANDBOX;

        // base URL of the ad server, without a trailing slash
        public String getURL() {
            return ValdelixSettings.getBaseUrl();
        }
    }

    public enum AdModel {
        LIST(1), AREA_RECTANGLE(2), REWARDVIEW(3), INTERSTITIAL(5);

        private final int _adModel;

        AdModel(int adModel) {
            _adModel = adModel;
        }

        public int getAdModel() {
            return _adModel;
        }
    }

    public enum AdType {
        BANNER(2), INTERSTITIAL(5);

        private final int _type;

        AdType(int type) {
            _type = type;
        }

        public int getType() {
            return _type;
        }
    }

    // 縦の余白調整 (上に詰める/真ん中)
    public enum AdVerticalAlign {
        TOP(0), MIDDLE(1);

        private final int _align;

        AdVerticalAlign(int align) {
            _align = align;
        }

        public int getAlign() {
            return _align;
        }
    }

    public enum ExternalAdDisplayFlg {
        EXTERNAL_DISPLAY_OFF(0), EXTERNAL_DISPLAY_ON(1);

        private final int _value;

        ExternalAdDisplayFlg(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }
}
