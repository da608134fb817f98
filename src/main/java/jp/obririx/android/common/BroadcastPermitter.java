/*
 * Holds one Wi-Fi multicast lock in a static field so the device accepts multicast traffic from an
 * EnableBroadcasting call until DisableBroadcasting. Enable creates the lock on first use and
 * reuses it afterwards, and Disable releases it only while it is held.
 */
package jp.obririx.android.common;

import android.content.Context;
import android.net.wifi.WifiManager;

import jp.obririx.Logger;

public final class BroadcastPermitter
{
    static final String TAG = "PESAM_BroadcastPermitter";

    // Lock acquired by EnableBroadcasting, kept so DisableBroadcasting can release it
    private static WifiManager.MulticastLock s_multicastLock = null;

    public static void EnableBroadcasting( final Context context )
    {
        WifiManager wm = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
        
        try
        {
            Log( "Enable Broacasting" );
            WifiManager.MulticastLock multicastLock = s_multicastLock;
            // The lock is created once and cached, so every later Enable and Disable call works on
            // the same object.
            if ( multicastLock == null )
            {
                multicastLock = wm.createMulticastLock( TAG );
                s_multicastLock = multicastLock;
            }
            Log( "multicastLock.acquire" );
            // The isHeld check keeps repeated Enable calls from stacking acquisitions, so one
            // Disable call releases the lock.
            if ( !multicastLock.isHeld() )
            {
                multicastLock.acquire();
            }
        }
        catch( NullPointerException e )
        {
            // Reached when getSystemService yields no WifiManager; the lock is then never
            // acquired.
            Log( " multicastLock.acquire nullexception!" );
        }
    }

    public static void DisableBroadcasting( final Context context )
    {
        try
        {
            Log( "Disacle Broacasting" );
            WifiManager.MulticastLock multicastLock = s_multicastLock;
            Log( "multicastLock.release" );
            // Does nothing when Enable never ran or the lock was already released.
            if ( multicastLock != null && multicastLock.isHeld() )
            {
                multicastLock.release();
            }
        }
        catch( NullPointerException e )
        {
            Log( " multicastLock.acquire nullexception!" );
        }
    }

    private static void Log( String message )
    {
        Logger.d(TAG, "[NET]" + message + "\n" );
    }
}
