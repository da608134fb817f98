/*
 * Holds the SDK type that identifies the base SDK.
 */
package jp.valdelix.sdk.valdelix;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class ValdelixNetworkConsts {
    public static final SdkType sdkType = SdkType.SDK_VALDELIX;
}
