/*
 * Turns the default Bluetooth adapter on and reports the result through
 * finished(OP_BLUETOOTH_ENABLE, ...). The report is immediate if the adapter is already on;
 * otherwise it comes after polling.
 */
package net.zenvevan.ifamily.blueTooth;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;

public class BTUtils {

    /**
     * Also used as the permission request code in getBtScanPerm and matched in
     * onRequestPermissionsResult.
     */
    public static final int OP_LOCATION = 22;
    public static final int OP_BLUETOOTH_ENABLE = 24;

    private BTCallbackActivity mActivity;

    public BTUtils(BTCallbackActivity activity) {
        mActivity = activity;
    }

    public void enableBluetooth() {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            mActivity.finished(OP_BLUETOOTH_ENABLE, true);
            return;
        } else {
            BluetoothAdapter.getDefaultAdapter().enable();
            // new Handler() uses the calling thread's Looper, so enableBluetooth must be called on
            // a thread that has one.
            final Handler handler = new Handler();
            // poll the adapter state every 100 ms, giving up after 10 retries
            handler.postDelayed(new Runnable() {
                // The counter lives in this runnable, and the runnable reposts itself, so the
                // count carries over. There are checks at 100, 200 … 1100 ms (ct 0 to 10), and
                // failure is reported at about 1100 ms.
                int ct = 0;
                @Override
                public void run() {
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        mActivity.finished(OP_BLUETOOTH_ENABLE, true);
                    } else {
                        if (ct < 10) {
                            ct++;
                            handler.postDelayed(this, 100);
                        } else {
                            mActivity.finished(OP_BLUETOOTH_ENABLE, false);
                        }
                    }
                }
            }, 100);
        }
    }
}
