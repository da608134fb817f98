/*
 * Runs one Bluetooth request per launch, chosen by the int extra stored under BLUETOOTH_SWITCH.
 * onCreate turns that value into a system request to enable the adapter or make the device
 * discoverable. It starts that request with the same value as the request code. onActivityResult
 * then sends a broadcast with the outcome and finishes. OFF requests and unknown values are only
 * logged, and the activity finishes at once.
 */
package jp.obririx.peerlink.btc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import jp.obririx.Logger;

/**
 * Bluetooth機能のON/OFF処理を行うクラス.
 *
 */
public class BluetoothSwitch extends Activity
{
    /**
     * ON/OFFリクエストのキー.
     */
    public static final String    BLUETOOTH_SWITCH              = "BLUETOOTH_SWITCH";
    /**
     * デバイスの電源ON.
     */
    public static final int       BLUETOOTH_DEVICE_ON           = 0;
    /**
     * デバイスの電源OFF.
     */
    public static final int       BLUETOOTH_DEVICE_OFF          = 1;
    /**
     * 接続許可モードON.
     */
    public static final int       BLUETOOTH_DISCOVERABLE_MODE_ON    = 2;
    /**
     * 接続許可モードOFF.
     */
    public static final int       BLUETOOTH_DISCOVERABLE_MODE_OFF   = 3;
    /**
     * エラー.
     */
    private static final int      ERROR                         = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A missing extra also yields ERROR, so it reaches the default branch.
        int request = ERROR;
        Intent intent = getIntent();
        request = intent.getIntExtra(BLUETOOTH_SWITCH, ERROR);
        
        switch(request)
        {
        case(BLUETOOTH_DEVICE_ON):
            intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Reusing the request value as the request code lets onActivityResult switch on the
            // same constants.
            startActivityForResult(intent, request);
            break;
        case(BLUETOOTH_DEVICE_OFF):
            Logger.e("BluetoothSwitch", "Unsupported.");
            finish();
            break;
        case(BLUETOOTH_DISCOVERABLE_MODE_ON):
            intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // A duration of 0 asks the system for discoverability with no time limit.
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            startActivityForResult(intent, request);
            break;
        case(BLUETOOTH_DISCOVERABLE_MODE_OFF):
            Logger.e("BluetoothSwitch", "Unsupported.");
            finish();
            break;
        default:
            Logger.e("BluetoothSwitch", "Invalid request.");
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Intent intent;
        switch(requestCode)
        {
        case(BLUETOOTH_DEVICE_ON):
            // Only RESULT_OK reports enabled; a cancel or any other code reports disabled.
            String broadcast = (resultCode == Activity.RESULT_OK)?
                    "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_ENABLED":
                    "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DEVICE_DISABLED";
            intent = new Intent(broadcast);
            sendBroadcast(intent);
            // Finishing right after the broadcast keeps the activity alive only for this one
            // request.
            finish();
            break;
        case(BLUETOOTH_DISCOVERABLE_MODE_ON):
            // Any result other than RESULT_CANCELED counts as enabled here, unlike the device
            // check above.
            broadcast = (resultCode != Activity.RESULT_CANCELED)?
                    "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_ENABLED":
                    "JP_KONAMI_PEERLINK_BTC_BLUETOOTHCLASSIC_BLUETOOTH_DISCOVERABLE_MODE_DISABLED";
            intent = new Intent(broadcast);
            sendBroadcast(intent);
            finish();
            break;
        // Other request codes send no broadcast.
        default:
        }
    }

}
