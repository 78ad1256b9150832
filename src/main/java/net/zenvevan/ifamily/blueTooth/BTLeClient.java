/*
 * Abstract BLE client that finds a device by its advertised name, opens a GATT connection and
 * reports each stage as a STEP_ code to a BTCallbackActivity. The usual order is: initBT turns on
 * the adapter, getBtScanPerm checks location permission, then connectOrOp or connectDevice starts
 * a scan. The scan callback stops scanning and calls connectGatt, and handleConnectionChange then
 * starts service discovery or clears the connection. Subclasses provide the GATT callback, fill
 * the characteristics in mGattInfo and implement doOp, using writeChar and writeDesc, which post
 * delayed writes on mHandler.
 */
package net.zenvevan.ifamily.blueTooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.ListIterator;
import java.util.UUID;
import java.util.Vector;

import net.zenvevan.ifamily.R;

public abstract class BTLeClient {
    public static final int STEP_NONE = 0;
    /**
     * Negative steps are failures. BTBaseActivity closes its progress dialog and shows the
     * getStatusStr text for them, except STEP_DISCONNECT, which triggers a reconnect.
     */
    public static final int STEP_NO_REMOTE_SERVICE = -1;
    public static final int STEP_WRONG_SERIAL_NO = -3;
    public static final int STEP_DUAL_PERIOD_DISABLED = -4;
    public static final int STEP_WRONG_BP_SERIAL_NO = -6;
    public static final int STEP_DEVICE_IN_USE = -7;
    public static final int STEP_DISCONNECT = -8;

    /**
     * Positive steps are progress stages shown as the dialog message; STEP_COMPLETE ends the
     * operation in BTBaseActivity.
     */
    public static final int STEP_BLUETOOTH_ENABLING = 1;
    public static final int STEP_START_BP = 5;
    public static final int STEP_NOT_STARTED = 6;
    public static final int STEP_STOP_BP = 7;
    public static final int STEP_SYNC_TIME = 10;
    public static final int STEP_GET_TIME = 11;
    public static final int STEP_DELETE_HISTORY = 12;
    public static final int STEP_GET_SERIAL = 13;
    public static final int STEP_DYN_START = 14;
    public static final int STEP_DOWNLOAD_ECG = 15;
    public static final int STEP_CANCELLING = 20;
    public static final int STEP_GET_HISTORY = 30;
    public static final int STEP_COMPLETE = 100;

    /**
     * Scan and connect stages. STEP_CONNECTING also makes the scan callback ignore further
     * results.
     */
    public static final int STEP_DISCOVERING = 2;
    private static final int STEP_CONNECTING = 3;
    private static final int STEP_GETDATA = 4;

    public static final int OP_NONE = 0;
    public static final int OP_START_BP = 1;
    public static final int OP_STOP_BP = 2;
    public static final int OP_DYN_START = 3;
    public static final int OP_DYN_STOP = 4;
    public static final int OP_DYN_COLLECT = 5;


    /**
     * The standard Client Characteristic Configuration descriptor, written by writeDesc to switch
     * notifications on.
     */
    public static final UUID S_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected BluetoothAdapter mBluetoothAdapter;
    protected String mDeviceName;
    protected BluetoothAdapter.LeScanCallback mLeScanCallback;
    protected String mErrorMsg;
    protected BluetoothGattCallback mGattConCallback;
    protected static Handler sUIHandler;

    protected BTCallbackActivity mActivity;
    protected BTUtils mBTUtils;

    public String mSerialNo;
    public static final long SCAN_PERIOD = 100000L;
    /**
     * Created during construction, so it is bound to the constructing thread's Looper; status
     * posts and delayed GATT writes all run there.
     */
    protected Handler mHandler = new Handler();

    /**
     * Holds the last reported step. statusUpdated compares against it to drop repeats, and it is
     * read when posted status runnables run.
     */
    public int mStep = STEP_NONE;

    /**
     * Bundles one connection with its characteristics. Only gatt is set here; the others stay null
     * until assigned, and connectOrOp treats a null writer as services not ready yet.
     */
    class GattAndIO {
        public BluetoothGatt gatt;
        public BluetoothGattCharacteristic writer;
        public BluetoothGattCharacteristic reader;
        public BluetoothGattCharacteristic measure;
        public BluetoothGattCharacteristic cuff;

        public GattAndIO(BluetoothGatt gatt) {
            this.gatt = gatt;
        }
    }

    /**
     * Null means no current connection. It is replaced on each connectGatt and cleared by
     * destroyGatt or by a disconnect of this same gatt.
     */
    public GattAndIO mGattInfo;
    public boolean mIsAutoDisconnect;

    protected ScanCallback mGattScanCallback;

    /**
     * createGattConnCallback runs inside this constructor, before any subclass field initializers
     * have run, so an override must not depend on subclass fields. It is created before the scan
     * callbacks because both connect paths pass it to connectGatt.
     */
    public BTLeClient(BTCallbackActivity activity, final String deviceName, String serialNo) {
        sUIHandler =  new Handler(Looper.getMainLooper());
        mActivity = activity;
        mBTUtils = new BTUtils(activity);
        mDeviceName = deviceName;
        mSerialNo = serialNo;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mGattConCallback = createGattConnCallback();
        initGattScanCallback();
        // The base initGattScanCallback always sets mGattScanCallback, so this legacy callback is
        // built only if an override leaves it null.
        if(mGattScanCallback == null) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // getName can be null, in which case equals returns false and the device is
                    // skipped.
                    if (mDeviceName.equals(device.getName())) {
                        Log.d("BTLE", "Connected to device " + mDeviceName);
                        stopScan();
                        statusUpdated(STEP_CONNECTING);
                        // autoConnect is false, so this is a direct connection attempt to the
                        // found device.
                        BluetoothGatt gatt = device.connectGatt(activity, false, mGattConCallback);
                        mGattInfo = new GattAndIO(gatt);
                    }
                }
            };
        }
    }

    protected void initGattScanCallback() {
        mGattScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Once a connection is being made, further results are dropped, so one scan
                // produces one connectGatt even if results keep arriving before the scan stops.
                // mStep is set synchronously by statusUpdated, so the guard takes effect at once.
                if (mStep == STEP_CONNECTING) {
                    return;
                }
                List<ParcelUuid> serviceUuids = result.getScanRecord().getServiceUuids();
                // Advertisements with no service UUIDs are dropped even when the name matches.
                if (serviceUuids == null) {
                    return;
                }
                Log.d("mGattScanCallback", "result ct=" + serviceUuids.size());
                ListIterator<ParcelUuid> iterator = serviceUuids.listIterator();
                while (iterator.hasNext()) {
                    Log.d("uuid", iterator.next().getUuid().toString());
                }
                // The name is checked against the advertised name in the scan record, on top of
                // the name filter set in scanGattDevice.
                if (mDeviceName.equals(result.getScanRecord().getDeviceName())) {
                    stopScan();
                    statusUpdated(STEP_CONNECTING);
                    BluetoothDevice device = result.getDevice();
                    String address = device.getAddress();
                    Log.d("BTLE", "Connected to device " + mDeviceName + ", address=" + address);
                    // prefer LE transport where the API allows choosing it
                    BluetoothGatt gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? device.connectGatt(mActivity.getApplicationContext(), false,
                            mGattConCallback, BluetoothDevice.TRANSPORT_LE)
                            : device.connectGatt(mActivity.getApplicationContext(), false,
                            mGattConCallback);
                    mGattInfo = new GattAndIO(gatt);
                }
            }
        };
    }

    /**
     * The runnable passes on the step it was posted with, so each step set reaches the activity in
     * order. A step equal to the current one is not reported again until another step is set in
     * between.
     */
    protected void statusUpdated(final int step) {
        if(mStep == step) {
            return;
        }
        mStep = step;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mActivity.statusUpdated(step);
            }
        });
    }

    /**
     * On connect, the step moves to STEP_GETDATA and service discovery starts. On disconnect the
     * gatt is always closed, but STEP_DISCONNECT, and so a reconnect in BTBaseActivity, follows
     * only for the current connection.
     */
    protected  void handleConnectionChange(BluetoothGatt gatt, int newState) {
        // Check if connection was successful
        Log.d("BTLE", "gatt connection status =" + newState + " for gatt " + gatt);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i("GATT", "Connected to GATT server.");
            // Discover services
            statusUpdated(STEP_GETDATA);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // clean up
            gatt.close();
            // This is a reference comparison, so a late disconnect from an earlier connection
            // closes quietly without affecting the current one.
            if(mGattInfo != null && mGattInfo.gatt == gatt) {
                mGattInfo = null;
                Log.i("GATT", "current GATT server disconnected. address=" +
                        gatt.getDevice().getAddress());
                statusUpdated(STEP_DISCONNECT);
            } else {
                Log.i("GATT", "other GATT server disconnected. address=" +
                        gatt.getDevice().getAddress());
            }
        }
    }

    protected abstract BluetoothGattCallback createGattConnCallback();

    /**
     * Set by writeChar to byte index 3 of the last command sent, so commands must be at least four
     * bytes long.
     */
    byte mLastAction = OP_NONE;




    abstract public void doOp();

    /**
     * Three states: with no connection it scans; when connected but the writer is not yet assigned
     * it does nothing; when the writer is known it runs doOp. Calling it again once the writer is
     * set performs the operation.
     */
    public void connectOrOp() {
        if(mGattInfo == null ){
            connectDevice();
        } else if (mGattInfo.writer == null
                 ) {
            Log.d("LE", "connectOrOp waiting for service: no op");
        }
            else {
            // connected and service discovered
            doOp();
        }
    }

    /**
     * Only starts discovery; the connection completes later through callbacks, and the return
     * value is always false.
     */
    public boolean connectDevice() {
        discoverDevice();
        return false;
    }

    /**
     * If permission is already granted, finished(OP_LOCATION, true) is called synchronously.
     * Otherwise the request uses OP_LOCATION as its request code, and the answer arrives in the
     * activity's onRequestPermissionsResult. The explanation dialog has only an OK button, which
     * then makes the same request.
     */
    public void getBtScanPerm() {
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.no_bt_permission)
                        .setMessage(R.string.location_permission)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(mActivity,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                        BTUtils.OP_LOCATION);
                            }
                        });
                builder.create().show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(mActivity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        BTUtils.OP_LOCATION);
            }
        } else {
            mActivity.finished(BTUtils.OP_LOCATION, true);
        }
    }

    public void initBT() {
        // Assigned directly rather than through statusUpdated, so the activity is not told; the
        // result of enabling arrives through finished(OP_BLUETOOTH_ENABLE, ...).
        mStep = STEP_NOT_STARTED;
        mBTUtils.enableBluetooth();
    }


    /**
     * STEP_DISCOVERING is reported before scanning, which also clears a previous STEP_CONNECTING so
     * the scan callback accepts results again.
     */
    public void discoverDevice() {
        statusUpdated(STEP_DISCOVERING);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            scanGattDevice(true);
        } else {
            scanLeDevice(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scanGattDevice(final boolean enable) {
       if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
           final BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
           if (enable) {
               Vector<ScanFilter> scanFilters = new Vector<>();
               // The platform filters by exact device name, so only results with that name reach
               // mGattScanCallback.
               scanFilters.add(new ScanFilter.Builder().setDeviceName(mDeviceName).build());
               ScanSettings settings = new ScanSettings.Builder().build();
               scanner.startScan(scanFilters, settings,mGattScanCallback);

               Log.d("BLE", "start scanning");
           } else {
               scanner.stopScan(mGattScanCallback);
           }
       }
    }

    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);

        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * stopScan picks the same API level branch as discoverDevice and passes the same callback
     * object, which is how the platform identifies the scan to stop.
     */
    public void stopScan() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            scanner.stopScan(mGattScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Clearing mGattInfo means any later disconnect callback for this gatt fails the identity
     * check in handleConnectionChange, so no STEP_DISCONNECT is reported and no reconnect
     * follows.
     */
    public void destroyGatt() {
        if(mGattInfo != null) {
            Log.d("destroyGatt", "close Gatt " +
                    mGattInfo.gatt + ", address:" + mGattInfo.gatt.getDevice().getAddress());
            mGattInfo.gatt.disconnect();
            mGattInfo.gatt.close();
            mGattInfo = null;
        }
    }

    /**
     * Turns on notifications for the reader characteristic. If the reader was never assigned, this
     * reports STEP_NO_REMOTE_SERVICE, which the activity shows as a failure.
     */
    protected void enableTransNotify() {
        writeDesc(mGattInfo.reader, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    protected void writeDesc(BluetoothGattCharacteristic ch, byte[] value) {
        if(ch != null) {
            // Uses a 10 ms delay before the descriptor write.
            writeDesc(ch, value, 10);
        } else {
            Log.d("LE", "writeDesc failed");
            statusUpdated(STEP_NO_REMOTE_SERVICE);
        }
    }

    protected void writeDesc(final BluetoothGattCharacteristic ch, byte[] value, int delay) {
        // need to protect for null gatt or characteristic
        final BluetoothGattDescriptor cccd = ch.getDescriptor(S_CCC);
        // The value is stored on the descriptor now, but the write is sent only after the delay.
        // mGattInfo is read when the runnable runs, so it must still be set then.
        cccd.setValue(value);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGattInfo.gatt.writeDescriptor(cccd);
            }}, delay);
    }

    protected void writeChar(byte[] code) {
        // Uses a default delay of 100 ms.
        writeChar(code, 100);
    }

    protected void writeChar(final byte[] code, int delay) {
        // The writer is captured now and the gatt is read when the runnable runs. With no writer,
        // the command is dropped without any status.
        final BluetoothGattCharacteristic c = mGattInfo.writer;
        if(c == null) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                c.setValue(code);
                mGattInfo.gatt.writeCharacteristic(c);
                mLastAction = code[3];
            }
        }, delay);
    }

    /**
     * Maps a step code to the text shown in the dialogs. Codes with no case, such as STEP_NONE and
     * STEP_DISCONNECT, get the default text.
     */
    public String getStatusStr(int step) {
        String status = "";
        switch(step) {
            case STEP_BLUETOOTH_ENABLING:
                status = "打开蓝牙设备...";
                break;
            case STEP_DISCOVERING:
                status = "扫描蓝牙设备...请确认设备正在等待连接状态";
                break;
            case STEP_CONNECTING:
                status = "连接蓝牙设备...";
                break;
            case STEP_GETDATA:
                status = "扫描蓝牙服务...";
                break;
            case STEP_START_BP:
                status = "血压测量中，请等待...";
                break;
            case STEP_NOT_STARTED:
                status = "未开始";
                break;
            case STEP_STOP_BP:
                status = "取消血压测量...";
                break;
            case STEP_NO_REMOTE_SERVICE:
                status = "蓝牙操作失败";
                break;
            case STEP_COMPLETE:
                status = "测量完成";
                break;

            case STEP_DEVICE_IN_USE:
                status = "硬件版本只支持24小时测量，请升级硬件，或设置测量时长为24小时";
                break;
            case STEP_DUAL_PERIOD_DISABLED:
                status =
                        "硬件版本不支持双时段，双时段被禁止。请重新重试";
                break;
            case STEP_WRONG_SERIAL_NO:
                status =
                        "此设备不是绑定的心电狗，请重新扫描绑定设备后再试";
                break;
            case STEP_WRONG_BP_SERIAL_NO:
                status =
                        "此设备不是绑定的血压狗，请重新扫描绑定设备后再试";
                break;
            case STEP_DELETE_HISTORY:
                status = "清除历史数据...";
                break;
            case STEP_CANCELLING:
                status = "取消动态测量...";
                break;
            case STEP_DYN_START:
                status = "设置动态测量...";
                break;
            case STEP_GET_HISTORY:
                status = "获取动态血压数据...";
                break;

            case STEP_GET_SERIAL:
                status = "获取设备序列号...";
                break;

            case STEP_DOWNLOAD_ECG:
                status = "心电图下载中，请等待...";
                break;

            case STEP_SYNC_TIME:
                status = "设置设备时间...";
                break;
            case STEP_GET_TIME:
                status = "获取设备时间...";
                break;
            default:
                status = "超时";
                break;
        }
        return status;
    }

}
