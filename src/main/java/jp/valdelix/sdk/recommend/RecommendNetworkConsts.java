/*
 * Holds the recommend SDK type: SDK_RECOMMEND.
 */
package jp.valdelix.sdk.recommend;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class RecommendNetworkConsts {
    public static final SdkType sdkType = SdkType.SDK_RECOMMEND;
}
