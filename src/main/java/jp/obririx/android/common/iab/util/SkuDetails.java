package jp.obririx.android.common.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one product as the billing service returns them, in JSON.
 */
public class SkuDetails {
    String mItemType;
    String mSku;
    String mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        mSku = new JSONObject(mJson).optString("productId");
    }

    public String getSku() { return mSku; }
    public String getOriginalJson() { return mJson; }

    @Override
    public String toString() { return "SkuDetails:" + mJson; }
}
