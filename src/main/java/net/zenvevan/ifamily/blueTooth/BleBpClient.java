/*
 * Drives a blood pressure monitor over Bluetooth LE in two modes: single readings through the
 * standard Blood Pressure service, and dynamic sessions through the fff0 service, whose write and
 * read characteristics carry checksummed command frames. A public call such as startBP or
 * startDynamic stores mOperation and calls connectOrOp. Once services are discovered, the GATT
 * callback picks bpOperation or dynamicOp from mOperation and from the characteristics that were
 * found. Each written command leads to the next step only when its reply reaches
 * onCharacteristicChanged, which routes replies by comparing mLastAction with byte 3 of each
 * command array and retries bad checksums through resendDeviceCmd. Progress goes out through
 * statusUpdated, and results are kept in mBpData and mDynData.
 */
package net.zenvevan.ifamily.blueTooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

import net.zenvevan.ifamily.util.MyUtil;

public class BleBpClient extends BTLeClient {

    /**
     * The 0x1810 service and its 0x2A35 and 0x2A36 characteristics are the Bluetooth SIG Blood
     * Pressure service, measurement and intermediate cuff pressure. Measurement carries the
     * reading, and the cuff descriptor write in bpStartOrStop starts or stops it.
     */
    public static final UUID S_BPSvcUUID = UUID.fromString("00001810-0000-1000-8000-00805F9B34FB");
    public static final UUID S_BPmeasure = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");
    public static final UUID S_BPcuff = UUID.fromString("00002a36-0000-1000-8000-00805f9b34fb");

    /**
     * Commands are written to fff1 and replies come back as notifications on fff2, which
     * onServicesDiscovered enables.
     */
    public static final UUID S_BPTransparentSvcUUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID S_BPTransWrite = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID S_BPTransRead = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    /**
     * The last byte of each frame is the sum of the bytes before it modulo 256, the rule checkSum
     * applies to replies. For example 0x55+0xAA+0x06+0xB1+0x00 = 438, and 438 % 256 = 182 = 0xB6.
     */
    public static final byte[] C_GET_SERIAL_NO = new byte[]{ 0x55, (byte) 0xAA, 0x06, (byte) 0xB1, 0x00, (byte) 0xB6 };
    public static final byte[] C_GET_TIME = new byte[]{(byte) 0x55, (byte) 0xAA, 0x06, (byte) 0xB4, 0x00, (byte)0xB9 };
    /**
     * This is a template: sendSetTime overwrites bytes 4 to 9 with the current clock and byte 10
     * with a fresh checksum.
     */
    public static final byte[] C_SET_TIME = new byte[]{(byte) 0x55, (byte) 0xAA, 0x0B, (byte) 0xB2, 0x10, (byte)0x07, (byte) 0x05, 0x10, 0x06, 0x00, (byte)0xee};
    /**
     * Bytes 4 and 5 are filled later, and their values are added to byte 6. Byte 6 as given is the
     * checksum with zeros in those slots: 0x55+0xAA+0x07+0xB7 = 445, and 445 % 256 = 0xBD.
     */
    public static final byte[] C_START_DYN  = new byte[]{(byte) 0x55, (byte) 0xAA, 0x07, (byte) 0xB7, 0x00, 0x00, (byte) 0xBD};
    /**
     * sendStartDyn2 fills bytes 6 and 7. Byte 8 is the checksum with those slots at zero:
     * 0x55+0xAA+0x09+0xB7+0x07 = 454, and 454 % 256 = 0xC6.
     */
    public static final byte[] C_START_DYN2  = new byte[]{(byte) 0x55, (byte) 0xAA, 0x09, (byte) 0xB7, 0x00, 0x07, 0x00, 0x00, (byte) 0xc6};
    public static final byte[] C_STOP_DYN  = new byte[]{(byte) 0x55, (byte) 0xAA, 0x06, (byte) 0xB9, 0x00, (byte) 0xBE };
    public static final byte[] C_GET_ALL_DATA  = new byte[]{(byte) 0x55, (byte) 0xAA, 0x06, (byte) 0xBA, 0x00, (byte) 0xBF};
    public static final byte[] C_ERASE_DATA = new byte[]{(byte) 0x55, (byte) 0xAA, 0x06, (byte) 0xF0, 0x00, (byte) 0xF5 };
    public static final byte[] C_DYN_END_INFO = new byte[]{ (byte) 0x55, (byte) 0xAA, 0x06, (byte) 0xbf, 0x00, (byte) 0xC4};


    /**
     * Minutes are looked up by index in sendStartDyn1 and sendStartDyn2. An index outside 0..8
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final int[] INTERVAL_MINS = {0, 120, 90, 60, 45, 30, 15, 10, 5};
    /**
     * Holds raw byte pairs for systolic, diastolic, mean pressure and heart rate, in that order,
     * copied from the measurement indication.
     */
    private byte[] mBpData = new byte[8];
    /**
     * The pending operation. doOp, onServicesDiscovered, dynamicOp and the serial-number reply all
     * read it to choose the command chain.
     */
    public int mOperation = OP_NONE;
    /**
     * Set by startDynamic. Each sendStartDyn variant splits it by decimal digits: the low two, the
     * next two, and the part from 10000 up.
     */
    public int mIntervalCode;

    /**
     * The retry count for resendDeviceCmd. It is cleared when dynamicOp starts and after any
     * transparent reply that does not lead to a resend.
     */
    int mResendDeviceCt = 0;
    /**
     * Records from the last collect. It is null until sendCollectDyn first runs, so getDynData
     * returns null before then.
     */
    ArrayList<byte[]> mDynData;
    private static BleBpClient me = null;

    /**
     * Passes a fixed device name, together with the serial number, to BTLeClient.
     */
    public BleBpClient(BTCallbackActivity parent, String serialNo) {
        super(parent, "TSB-631", serialNo);
    }

    public ArrayList<byte[]> getDynData() {
        return mDynData;
    }

    @Override
    protected BluetoothGattCallback createGattConnCallback() {
        // Every step after discovery is started from a reply handled in this callback.
        return new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                    int newState) {
                // Connection state goes to handleConnectionChange; the status argument is not
                // checked here.
                handleConnectionChange(gatt, newState);
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, int status) {

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    for (ListIterator<BluetoothGattService> iter = gatt.getServices()
                            .listIterator(); iter.hasNext();) {
                        BluetoothGattService service = iter.next();

                        Log.d("GATT", "service:" + service.getUuid().toString());

                        // Only the two known services are scanned, and their characteristics are
                        // stored in mGattInfo so later writes can reach them.
                        if (S_BPSvcUUID.equals(service.getUuid())
                                || S_BPTransparentSvcUUID.equals(service.getUuid())) {

                            List<BluetoothGattCharacteristic> characteristics = service
                                    .getCharacteristics();
                            for (BluetoothGattCharacteristic characteristic : characteristics) {
                                UUID uuid = characteristic.getUuid();

                                Log.d("GATT", "char:" + uuid.toString());

                                if (S_BPmeasure.equals(uuid)) {
                                    mGattInfo.measure = characteristic;
                                    // Turns on local notification delivery only; the remote side
                                    // of measurement is switched through its descriptor in
                                    // onDescriptorWrite.
                                    mGattInfo.gatt.setCharacteristicNotification(characteristic, true);
                                    Log.d("BP", "measure svc found");
                                }
                                else if (S_BPcuff.equals(uuid)) {
                                    mGattInfo.cuff = characteristic;
                                    Log.d("BP", "cuff svc found");
                                }
                                else {
                                    if (S_BPTransWrite.equals(uuid)) {
                                        mGattInfo.writer = characteristic;
                                        Log.d("BP", "transparent write found");
                                    } else if (S_BPTransRead.equals(uuid)) {
                                        mGattInfo.reader = characteristic;
                                        // Replies to every transparent command arrive here, so
                                        // notifications are enabled before any command is sent.
                                        gatt.setCharacteristicNotification(characteristic, true);
                                        Log.d("BP", "transparent read found");
                                    }
                                }
                            }
                        }
                    }

                    // A non-dynamic operation needs the write characteristic and a dynamic one
                    // needs the read one. If the needed one is missing, no step starts and no
                    // status is reported.
                    if(!isDynBpOp(mOperation) && mGattInfo.writer != null) {
                        bpOperation();
                    }
                    else if (isDynBpOp(mOperation) && mGattInfo.reader != null) {
                        dynamicOp();
                    }
                } // if receiving service discovered succeeded
                else {
                    Log.w("GATT", "onServicesDiscovered received: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, int i) {
                final UUID uuid = bluetoothGattCharacteristic.getUuid();
                final byte[] data = bluetoothGattCharacteristic.getValue();
                // Reads are only logged; readings and command replies come through
                // onCharacteristicChanged.
                if(uuid.compareTo(S_BPmeasure) == 0) {
                    if(i == BluetoothGatt.GATT_SUCCESS) {
                        if (data != null) {
                            Log.d("GAT read", "char b1=" + data[0]);
                        } else {
                            Log.d("GAT read", "");
                        }
                    }
                }
                else if(uuid.compareTo(S_BPTransRead) == 0) {
                    if(i == BluetoothGatt.GATT_SUCCESS) {
                        if (data != null) {
                            Log.d("GAT read", "char b1=" + data[0]);
                        } else {
                            Log.d("GAT read", "");
                        }
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt,
                    BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] data=descriptor.getValue();
                    Log.d("GATT","descriptor write successful:" + MyUtil.bytesToHexString(data));
                    // The cuff write from bpStartOrStop lands here, and its first byte decides
                    // whether measurement is disabled or set to indicate. A reading therefore
                    // starts with two descriptor writes in sequence.
                    if(descriptor.getCharacteristic().getUuid().equals(BleBpClient.S_BPcuff)) {
                        // follow the cuff state with the measurement indication
                        boolean stop = data[0] == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0];
                        byte[] value = stop? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE:
                            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                        writeDesc(mGattInfo.measure, value);
                        Log.d("GATT", "enable bpm:" + !stop);
                    }
                }
                else {
                    Log.d("GAT write desc", "failed:" + status + ". uuid "
                            + descriptor.getUuid().toString());
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic bluetoothGattCharacteristic) {
                super.onCharacteristicChanged(gatt, bluetoothGattCharacteristic);
                final UUID uuid = bluetoothGattCharacteristic.getUuid();
                final byte[] data = bluetoothGattCharacteristic.getValue();
                // Values are 16-bit SFLOAT pairs at fixed offsets 1-2, 3-4, 5-6 and 14-15 of a
                // 19-byte value; any other length is rejected as bad data.
                if(uuid.equals(S_BPmeasure)) {
                    Log.d("GATT ", "MEASURE data:" + MyUtil.bytesToHexString(data));
                    byte[] bytes = new byte[]{data[1], data[2]};
                    // check valid bytes
                    if(data.length != 19 || ((bytes[0]&0xff) == 7 && (bytes[1]&0xff) == 0xff)) {
                        Log.d("BPBLE", "bad data");
                        statusUpdated(STEP_NO_REMOTE_SERVICE);
                        return;
                    }
                    float systolic = MyUtil.ToSFloat(bytes);
                    bytes = new byte[]{data[3], data[4]};
                    float diastolic = MyUtil.ToSFloat(bytes);
                    bytes = new byte[]{data[5], data[6]};
                    float meanPressure = MyUtil.ToSFloat(bytes);
                    bytes = new byte[]{data[14], data[15]};
                    float heartRate = MyUtil.ToSFloat(bytes);
                    Log.d("GATT systotic:", systolic + ",diastotic:" + diastolic + ",mean:" + meanPressure + ", heart rate:" + heartRate);

                    // The raw pairs are stored rather than the floats, so callers of getData
                    // convert them themselves.
                    mBpData[0] = data[1];
                    mBpData[1] = data[2];
                    mBpData[2] = data[3];
                    mBpData[3] = data[4];
                    mBpData[4] = data[5];
                    mBpData[5] = data[6];
                    mBpData[6] = data[14];
                    mBpData[7] = data[15];
                    statusUpdated(STEP_COMPLETE);
                }
                else if(uuid.equals(S_BPTransRead)) {
                    Log.d("GATT ", "Trans data:" + MyUtil.bytesToHexString(data));

                    // The checksum is tested once here; each branch below decides whether a bad
                    // result means a resend.
                    boolean valid_data = checkSum(data);

                    // The serial reply starts both the single-reading chain and the dynamic-start
                    // chain.
                    if (mLastAction == C_GET_SERIAL_NO[3]) {
                        if(!valid_data) {
                            resendDeviceCmd(new Sender() {
                                @Override
                                public void send() {
                                    sendGetSerialNo();
                                }
                            }); return;
                        }
                        String serial = MyUtil.bpBytesToSerialNo(data);
                        Log.d("BPBLE", "got serial number:" + serial);
                        // A serial number that differs from the expected one stops the sequence
                        // with STEP_WRONG_BP_SERIAL_NO and sends no further command.
                        if(!mSerialNo.equals(serial)) {
                            statusUpdated(STEP_WRONG_BP_SERIAL_NO);
                        }
                        else {
                            // A dynamic start continues with set time, get time, erase and start.
                            // Each command is written only after the reply to the one before it
                            // passes its checksum.
                            if (isDynBpOp(mOperation)) {
                                // set time
                                statusUpdated(STEP_SYNC_TIME);
                                sendSetTime();
                            } else {
                                // For a single reading, a matching serial number is what allows
                                // the cuff descriptor write.
                                bpStartOrStop(true);
                            }
                        }
                    } else if (mLastAction == C_SET_TIME[3]) {
                        if(!valid_data) {
                            resendDeviceCmd(new Sender() {
                                @Override
                                public void send() {
                                    sendSetTime();
                                }
                            });
                            return;
                        }
                        statusUpdated(STEP_GET_TIME);
                        sendGetTime();
                    } else if (mLastAction == C_GET_TIME[3]) {
                        if(!valid_data) {
                            resendDeviceCmd(new Sender() {
                                @Override
                                public void send() {
                                    sendGetTime();
                                }
                            });
                            return;
                        }
                        statusUpdated(STEP_DELETE_HISTORY);
                        sendEraseData();
                    } else if (mLastAction == C_ERASE_DATA[3]) {
                        if(!valid_data) {
                            resendDeviceCmd(new Sender() {
                                @Override
                                public void send() {
                                    sendEraseData();
                                }
                            });
                            return;
                        }
                        statusUpdated(STEP_DYN_START);
                        sendStartDyn();
                    } else if (mLastAction == C_START_DYN[3]) {

                        if(!valid_data) {
                            resendDeviceCmd(new Sender() {
                                @Override
                                public void send() {
                                    sendStartDyn();
                                }
                            });
                            return;
                        }
                        // A reply with a valid checksum can still report another result in byte 3;
                        // only 0xB5 counts as complete.
                        if((data[3]&0xff) == 0xB5) {
                            statusUpdated(STEP_COMPLETE);
                        }
                        else if((data[3]&0xff) == 0xB6) {
                            statusUpdated(STEP_DUAL_PERIOD_DISABLED);
                        }
                        else {
                            Log.d("BP", "send start dyn failed: data[3]=" + data[3]);
                            statusUpdated(STEP_NO_REMOTE_SERVICE);
                        }
                    } else if (mLastAction == C_STOP_DYN[3]) {
                        if(!valid_data) {
                            resendDeviceCmd(new Sender() {
                                @Override
                                public void send() {
                                    sendStopDyn();
                                }
                            });
                            return;
                        }
                        statusUpdated(STEP_COMPLETE);
                    } else if (mLastAction == C_GET_ALL_DATA[3]) {
                        // A reply whose byte 3 is not 0xBA is ignored here without a resend.
                        if(data.length > 3 && data[3] == (byte) 0xBA) {
                            if(!valid_data) {
                                // On a bad checksum all records are asked for again.
                                resendDeviceCmd(new Sender() {
                                    @Override
                                    public void send() {
                                        sendCollectDyn();
                                    }
                                });
                                return;
                            }
                            // Byte 4 is the record count, read unsigned, so counts up to 255 match.
                            int len = data[4] & 0xff;
                            if(len == 0) {
                                statusUpdated(STEP_COMPLETE);
                                return;
                            }

                            // Each valid record frame is kept whole, header and checksum included.
                            // The collect finishes when the list size equals the count in the
                            // frame just received; with a count of 3, the third stored frame
                            // completes it.
                            mDynData.add(data);
                            if(mDynData.size() == len) {
                                statusUpdated(STEP_COMPLETE);
                            }
                        }
                    }
                    // This line runs only when no resend was sent, so a good reply restores the
                    // full retry budget for the next command.
                    mResendDeviceCt = 0;
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt,
                    BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    byte[] data=descriptor.getValue();
                    Log.d("GATT","descriptor read successful:" + data[0]);
                }
            }
        };
    }

    /**
     * Only a dynamic start or stop marks the connection for teardown, and
     * cleanUpPreviousConnection reads this flag before the next dynamic call connects.
     */
    public void setAutoDisconnectFlag() {
        mIsAutoDisconnect = mOperation == OP_DYN_START || mOperation == OP_DYN_STOP;
    }

    @Override
    public void doOp() {
        // Starting and stopping a measurement are single operations. The OP_DYN_ ones are dynamic,
        // which matches isDynBpOp.
        if(mOperation < OP_DYN_START) {
            bpOperation();
        }
        else {
            dynamicOp();
        }
    }

    public void startBP() {
        mOperation = OP_START_BP;
        // A new zeroed buffer, so getData returns zeros until the next measurement indication
        // arrives.
        mBpData = new byte[8];
        connectOrOp();
    }

    public void stopBP() {
        mOperation = OP_STOP_BP;
        connectOrOp();
    }

    public void cleanUpPreviousConnection() {
        if(mIsAutoDisconnect) {
            destroyGatt();
        }
        // The flag is cleared whether or not a teardown happened, so one flagged operation causes
        // at most one teardown.
        mIsAutoDisconnect = false;
    }

    private void dynamicOp() {
        // OP_NONE means no operation is pending, so discovery finishing with no request sends
        // nothing.
        if(mOperation == OP_NONE) {
            return;
        }
        // Each dynamic chain starts with a full retry budget.
        mResendDeviceCt = 0;
        enableTransNotify();
        // mOperation is read when the delayed task runs, not when it is posted. Any other value
        // sends nothing.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (mOperation == OP_DYN_START) {
                    statusUpdated(STEP_GET_SERIAL);
                    sendGetSerialNo();
                } else if (mOperation == OP_DYN_STOP) {
                    statusUpdated(STEP_CANCELLING);
                    sendStopDyn();
                } else if (mOperation == OP_DYN_COLLECT) {
                    statusUpdated(STEP_GET_HISTORY);
                    sendCollectDyn();
                }
            }
        }, 1000);
    }

    /**
     * Always returns true; the real outcome is reported later through statusUpdated.
     */
    public boolean startDynamic(int intervalCode) {
        mOperation = OP_DYN_START;
        mIntervalCode = intervalCode;
        statusUpdated(STEP_NOT_STARTED);
        cleanUpPreviousConnection();
        connectOrOp();
        return true;
    }

    public boolean stopDynamic() {
        mOperation = OP_DYN_STOP;
        cleanUpPreviousConnection();
        connectOrOp();
        return true;
    }

    public boolean collectDynamic() {
        mOperation = OP_DYN_COLLECT;
        statusUpdated(STEP_NOT_STARTED);
        cleanUpPreviousConnection();
        connectOrOp();
        return true;
    }

    public byte[] getData() {
        return mBpData;
    }

    private void bpOperation() {
        // Only OP_START_BP begins with the serial check. Any other value that reaches this method
        // releases the cuff directly, without sending a transparent command.
        boolean start = mOperation == OP_START_BP;
        if(start) {
            enableTransNotify();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    statusUpdated(STEP_GET_SERIAL);
                    sendGetSerialNo();
                }
            }, 1000);
        }
        else {
            bpStartOrStop(false);
        }
    }

    private void bpStartOrStop(boolean start) {
        statusUpdated( start? STEP_START_BP : STEP_STOP_BP);
        // onDescriptorWrite copies this value onto the measurement characteristic.
        byte[] value = start ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        Log.d("GATT", "enable cuff:" + start );
        writeDesc(mGattInfo.cuff, value);
    }

    private void sendGetSerialNo() {
        writeChar(C_GET_SERIAL_NO);
        Log.d("GATT", "get serial no");
    }

    private void sendSetTime() {
        // Cloning keeps the shared template unchanged. Calendar counts months from 0, hence the
        // +1. For example, 14:05:30 puts 14, 5 and 30 into bytes 7 to 9.
        byte[] send = C_SET_TIME.clone();
        Calendar cal = Calendar.getInstance();
        send[4] = (byte) (cal.get(Calendar.YEAR) - 2000);
        send[5] = (byte) (cal.get(Calendar.MONTH) + 1);
        send[6] = (byte) (cal.get(Calendar.DAY_OF_MONTH));
        send[7] = (byte) (cal.get(Calendar.HOUR_OF_DAY));
        send[8] = (byte) (cal.get(Calendar.MINUTE));
        send[9] = (byte) (cal.get(Calendar.SECOND));
        // Summing signed bytes gives the same low eight bits as summing unsigned ones, because
        // each negative byte differs by 256. Masking with 0xff therefore gives the value checkSum
        // expects.
        int sum = 0;
        for(int i = 0; i <= 9; i++) {
            sum += send[i];
        }
        send[10] = (byte) (sum&0xff);
        writeChar(send);
        Log.d("GATT", "set time dynamic" );
    }

    private void sendGetTime() {
        writeChar(C_GET_TIME);
        Log.d("GATT", "get time" );
    }

    private void sendEraseData() {
        writeChar(C_ERASE_DATA);
        Log.d("GATT", "erase data" );
    }


    private void sendStartDyn() {
        // Codes below 100 modulo 10000 use the single-interval frame: 15 and 20015 both go to
        // sendStartDyn0, while 302 goes to sendStartDyn2.
        if(mIntervalCode % 10000 < 100) {
            sendStartDyn0();
        }
        else {
            sendStartDyn2();
        }
    }

    // start dynamic with the lower two digits of the interval code as byte 5
    private void sendStartDyn0() {
        byte[] send = C_START_DYN.clone();
        // The low digits are sent as minutes directly rather than as an INTERVAL_MINS index, and
        // byte 4 is forced to 0. For example, code 15 sends 15 in byte 5 and 0xBD + 15 = 0xCC as
        // the checksum.
        int minutes = mIntervalCode % 100;
        send[4] = 0;
        send[5] = (byte) minutes;
        send[6] = (byte) ((minutes + send[6])&0xff);
        writeChar(send);
        Log.d("GATT", "start dynamic" );
    }

    // start dynamic with a start value and one interval from INTERVAL_MINS
    private void sendStartDyn1() {
        final byte[] send = C_START_DYN.clone();
        // For example, code 20003 puts 2 in byte 4 and INTERVAL_MINS[3] = 60 in byte 5, and the
        // checksum is 189 + 2 + 60 = 251 = 0xFB.
        int  intervalIndex = mIntervalCode%100;
        int startAfter = mIntervalCode/10000;
        send[4] = (byte)startAfter;
        send[5] = (byte) INTERVAL_MINS[intervalIndex];
        send[6] = (byte) ((startAfter + send[5] + send[6])&0xff);
        writeChar(send);
        Log.d("GATT", "start dynamic" );
    }

    // start dynamic with two intervals from INTERVAL_MINS
    private void sendStartDyn2() {
        final byte[] send = C_START_DYN2.clone();
        // For example, code 302 picks indices 2 and 3, so bytes 6 and 7 become 90 and 60, and the
        // checksum is (0xC6 + 150) & 0xff = 0x5C.
        final int  intervalIndex1 = mIntervalCode%100;
        final int intervalIndex2 = (mIntervalCode/100)%100;
        send[6] = (byte) INTERVAL_MINS[intervalIndex1];
        send[7] = (byte) INTERVAL_MINS[intervalIndex2];
        send[8] = (byte) ((INTERVAL_MINS[intervalIndex1] + INTERVAL_MINS[intervalIndex2] + send[8])&0xff);
        writeChar(send);
        Log.d("GATT", "start dynamic2" );
    }

    private void sendStopDyn() {
        writeChar(C_STOP_DYN);
        Log.d("GATT", "stop dynamic" );
    }

    private void sendCollectDyn() {
        // A new list is made on every collect, each resend included, so records from a failed
        // attempt are dropped.
        mDynData = new ArrayList<>();
        writeChar(C_GET_ALL_DATA);
        Log.d("GATT", "get all data" );
    }

    private boolean checkSum(byte[] data) {
        // Empty input fails. Otherwise the last byte must equal the unsigned sum of all the others
        // modulo 256, so a one-byte frame passes only if that byte is 0.
        if(data.length == 0) return false;
        int i;
        int sum = 0;
        for (i = 0; i < data.length - 1; i++)
        {
            sum += (data[i]&0xff);
        }
        return (sum%256) == (data[data.length-1]&0xff);
    }

    private boolean shouldResendDevice() {
        // Up to three resends are allowed per command chain before the failure is reported with
        // STEP_NO_REMOTE_SERVICE.
        return mResendDeviceCt < 3;
    }

    private void resendDeviceCmd(Sender sender) {
        // The count rises after each send: with three bad replies in a row, three resends go out,
        // and a fourth bad reply reports the failure instead.
        if(shouldResendDevice()) {
            sender.send();
            mResendDeviceCt++;
        }
        else {
            Log.d("BP", "resendDeviceCmd failed");
            statusUpdated(STEP_NO_REMOTE_SERVICE);
            // The retry count is not reset on failure; it stays at 3 until a later good reply or
            // dynamicOp clears it.
            mErrorMsg = "设备数据错误";
        }
    }

    /**
     * Wraps one send method so that resendDeviceCmd can repeat whichever command failed.
     */
    interface Sender {
        void send();
    }

    /**
     * Operation codes above OP_STOP_BP are the dynamic ones: OP_DYN_START, OP_DYN_STOP and
     * OP_DYN_COLLECT.
     */
    static boolean isDynBpOp(int op) {
        return op > OP_STOP_BP;
    }
}
