/*
 * Runs one Bluetooth step chosen by the BLUETOOTH_SWITCH extra, reports the outcome to
 * BluetoothLowEnergy as a broadcast, and finishes. BLUETOOTH_DEVICE_ON asks the system to enable
 * the adapter and answers in onActivityResult. REQUEST_PERMISSIONS checks coarse location access
 * and, if it is missing, asks for it and answers in onRequestPermissionsResult.
 */
package jp.obririx.peerlink.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import jp.obririx.Logger;

/**
 * Activity launches for Bluetooth Low Energy control.
 */
public class BluetoothSwitch extends Activity {
    private static final String TAG = "BluetoothSwitch";

    /**
     * Each value serves both as the extra's value and as the request code passed to the system, so
     * the result callbacks can match on it.
     */
    public static final int BLUETOOTH_DEVICE_ON = 0;
    public static final int BLUETOOTH_DEVICE_OFF = 1;
    public static final int REQUEST_PERMISSIONS = 2;

    public static final String BLUETOOTH_SWITCH = "BLUETOOTH_SWITCH";

    /**
     * Used when the extra is missing, so a bare launch falls into the invalid-request branch.
     */
    private static final int ERROR = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int switchRequest = getIntent().getIntExtra(BLUETOOTH_SWITCH, ERROR);
        if (switchRequest == BLUETOOTH_DEVICE_ON) {
            // Bluetooth device request.
            Intent request = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // switchRequest equals BLUETOOTH_DEVICE_ON here, which is the code onActivityResult
            // checks.
            startActivityForResult(request, switchRequest);
        } else if (switchRequest == BLUETOOTH_DEVICE_OFF) {
            // Unsupported device.
            Logger.e(TAG, "Unsupported.");
            // No broadcast is sent for this request, so the receiver's state is left unchanged.
            finish();
        } else if (switchRequest == REQUEST_PERMISSIONS) {
            // Request permission level:dangerous.
            if (ContextCompat.checkSelfPermission(BluetoothSwitch.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request permission if it is not granted.
                ActivityCompat.requestPermissions(BluetoothSwitch.this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_PERMISSIONS);
            } else {
                // The permission is granted.
                Intent intent = new Intent(BluetoothLowEnergy.PERMISSION_GRANTED);
                // Permission is already granted, so the result is reported at once without showing
                // a prompt.
                BluetoothSwitch.this.sendBroadcast(intent);
                finish();
            }
        } else {
            Logger.e(TAG, "Invalid request.");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BLUETOOTH_DEVICE_ON) {
            // Any result other than RESULT_OK, such as the user declining, is reported as
            // disabled.
            Intent intent = new Intent(resultCode == Activity.RESULT_OK ? BluetoothLowEnergy.BLUETOOTH_DEVICE_ENABLED : BluetoothLowEnergy.BLUETOOTH_DEVICE_DISABLED);
            BluetoothSwitch.this.sendBroadcast(intent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS) {
            // An empty result array, which Android returns when the request is interrupted, is
            // treated as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(BluetoothLowEnergy.PERMISSION_GRANTED);
                BluetoothSwitch.this.sendBroadcast(intent);
                finish();
            } else {
                Intent intent = new Intent(BluetoothLowEnergy.PERMISSION_DENIED);
                BluetoothSwitch.this.sendBroadcast(intent);
                finish();
            }
        }
    }
}
