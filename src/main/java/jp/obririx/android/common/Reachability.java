/*
 * Reads network state through ConnectivityManager. The manager is fetched again on each call and
 * kept in a shared static field.
 */
package jp.obririx.android.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Reachability {
	static final String TAG = "PESAM_Reachability";
	
    static ConnectivityManager mConnMgr = null;

	public static boolean canUseWiFi( Context context ) 
	{
		boolean ret = false;
        mConnMgr = null;
		mConnMgr   = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(mConnMgr != null)
        {
            // Returns false when there is no manager, no Wi-Fi info, or the Wi-Fi network is not
            // connected.
            NetworkInfo info   = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(info != null)
            {
                ret = info.isConnected();
            }
        }

		return ret;
	}
	public static String getCurrentNetworkInfo( Context context ) 
	{
		String ret = "";
        mConnMgr = null;
		mConnMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(mConnMgr != null)
        {
            NetworkInfo info = mConnMgr.getActiveNetworkInfo();
            if(info != null)
            {
                // Builds type:subtype:extra:state, for example "MOBILE:LTE:internet:CONNECTED". A
                // null part prints as "null", and the result is empty when there is no active
                // network.
                ret  = info.getTypeName() ;
                ret += ":"+info.getSubtypeName() ;
                ret += ":"+info.getExtraInfo() ;
                ret += ":"+info.getDetailedState();
            }
        }
		return ret;
	}
}
