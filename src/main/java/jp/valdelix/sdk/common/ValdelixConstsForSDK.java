package jp.valdelix.sdk.common;

public class ValdelixConstsForSDK {

    /**
     * Each SDK part has its own preferences file (the type name) and its own directory on external
     * storage (the package name), the same one in every app that carries the SDK.
     */
    public enum SdkType {
        SDK_VALDELIX("valdelix"), SDK_RECOMMEND("recommend"), SDK_REWARD("reward"), SDK_UNKNOWN("unknown");

        private final String _typeName;

        SdkType(String typeName) {
            _typeName = typeName;
        }

        public String getTypeName() {
            return _typeName;
        }

        public String getPackageName() {
            return "jp.valdelix.sdk." + _typeName;
        }
    }
}
