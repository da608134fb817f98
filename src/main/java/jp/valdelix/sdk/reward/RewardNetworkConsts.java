package jp.valdelix.sdk.reward;

import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;

public class RewardNetworkConsts {
    public static final SdkType sdkType = SdkType.SDK_REWARD;

    // keys in the reward preferences: the initialize and campaign flags are AES-encoded, the use
    // flag ("1" when the server allows reward for the user) is written at login
    public static String getSharedPrefKeyInitializeFlg() {
        return "reward_initialize_flg";
    }

    public static String getSharedPrefKeyUseFlg() {
        return "reward_use_flg";
    }

    public static String getSharedPrefKeyCampaingFlg() {
        return "reward_campaign_flg";
    }
}
