package net.zenvevan.ifamily;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the "TSB-631" blood-pressure device on Robolectric's Bluetooth shadows: it advertises, takes
 * the app's GATT connection with the 0x1810 and 0xFFF0 services, and answers as the device does: a
 * 19-byte 0x2A35 reading once its indications are switched on, and a 55 AA frame for each command
 * written to 0xFFF1. It answers on the main looper after the write has returned; after starting or
 * stopping a 24-hour session it drops the connection.
 */
final class BpDeviceSim extends BluetoothGattCallback {
    /** Opcodes (byte 3) of the commands the app wrote, in order. */
    final List<Integer> commands = new ArrayList<>();
    /** The 24-hour records the device holds, 8 bytes each: sys hi, sys lo, dia, rate, month, day, hour, minute. */
    final List<byte[]> records = new ArrayList<>();
    /** Systolic, diastolic, pulse of the next reading. */
    int[] reading = {120, 80, 72};
    /** The last frame of the next records answer carries a bad checksum. */
    boolean badFrame;
    String serial;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic measure, reader;

    BpDeviceSim(Application context, String serial) {
        this.serial = serial;
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        byte[] advertised = {8, 9, 'T', 'S', 'B', '-', '6', '3', '1', 3, 3, 0x10, 0x18};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advertised), -60, 0));
    }

    /** Lets the device time pass: the app's delayed writes and the answers. */
    void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private void connected(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        gatt = g;
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
        measure = characteristic(0x2A35, PROPERTY_INDICATE);
        reader = characteristic(0xFFF2, PROPERTY_NOTIFY);
        shadow.addDiscoverableService(service(0x1810, measure, characteristic(0x2A36, PROPERTY_NOTIFY)));
        shadow.addDiscoverableService(service(0xFFF0, characteristic(0xFFF1, PROPERTY_WRITE), reader));
        // connected once connectGatt has returned
        main.post(() -> app.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        app.onDescriptorWrite(g, d, status);
        // indications of the measurement switched on: the cuff inflates and the reading follows
        if (d.getCharacteristic() == measure && d.getValue()[0] == 2) {
            int sys = reading[0], dia = reading[1], map = (sys + 2 * dia) / 3;
            main.post(() -> notify(measure, new byte[]{0x1E, (byte) sys, (byte) (sys >> 8), (byte) dia, (byte) (dia >> 8),
                    (byte) map, (byte) (map >> 8), (byte) 0xE9, 7, 1, 15, 10, 30, 0, (byte) reading[2], 0, 1, 0, 0}));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicWrite(g, c, status);
        int op = c.getValue()[3] & 0xFF;
        commands.add(op);
        main.post(() -> answer(op));
    }

    private void answer(int op) {
        switch (op) {
            case 0xB1 -> {
                int[] b = new int[serial.length() + 1];   // the serial's characters, then a byte the app skips
                for (int k = 0; k < serial.length(); k++) b[k] = serial.charAt(k);
                notify(reader, frame(0xB1, b));
            }
            case 0xB7, 0xB9 -> {
                notify(reader, frame(op == 0xB7 ? 0xB5 : 0xB9, 0));
                main.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
            }
            case 0xBA -> {
                if (records.isEmpty()) notify(reader, frame(0xBA, 0));
                for (byte[] r : records) {
                    byte[] f = frame(0xBA, records.size(), r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7]);
                    if (badFrame && r == records.get(records.size() - 1)) {
                        badFrame = false;
                        f[f.length - 1]++;
                    }
                    notify(reader, f);
                }
            }
            default -> notify(reader, frame(op, 0));   // set time, get time, erase
        }
    }

    /** 55 AA length op payload checksum, the checksum being the low byte of the sum before it. */
    private static byte[] frame(int op, int... payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = 0x55;
        f[1] = (byte) 0xAA;
        f[2] = (byte) f.length;
        f[3] = (byte) op;
        for (int k = 0; k < payload.length; k++) f[4 + k] = (byte) payload[k];
        for (int k = 0; k < f.length - 1; k++) f[f.length - 1] += f[k];
        return f;
    }

    private void notify(BluetoothGattCharacteristic c, byte[] value) {
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c);
    }

    private static BluetoothGattCharacteristic characteristic(int uuid, int property) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(uuid), property, 0);
        c.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902), 0));
        return c;
    }

    private static BluetoothGattService service(int uuid, BluetoothGattCharacteristic... cs) {
        BluetoothGattService s = new BluetoothGattService(uuid(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : cs) s.addCharacteristic(c);
        return s;
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }
}
