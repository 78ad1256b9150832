/*
 * Runs a fake EKG device on Robolectric's Bluetooth shadows for tests of EKGActivity. record()
 * taps start, feeds a scan result with the device name and service to each scan callback, then
 * connects to the newest GATT once and idles the main looper for the download. connect() installs
 * the device's service and wraps the app's GATT callback, so that every write the app makes is
 * answered through answer(). answer() and sendPacket() share the packet counter, which moves on at
 * each acknowledgement until the end marker has been sent, and progress records the dialog value
 * each time. Replies go straight to the app's onCharacteristicChanged on the calling thread.
 */
package net.zenvevan.ifamily;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the "IGNE-161" EKG device on Robolectric's Bluetooth shadows: it advertises when the app
 * scans, offers the transparent service (abf6: write abf7, notify abf8), answers the serial-number
 * request with its serial and streams its 8000 samples in A5 packets of 16, one per acknowledgement,
 * then the end marker A5 01 FF.
 */
class EkgDeviceSim {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Each 16-bit id is placed in the Bluetooth base UUID, for example abf6 becomes
     * 0000abf6-0000-1000-8000-00805f9b34fb.
     */
    private static final UUID SERVICE = uuid("abf6"), WRITE = uuid("abf7"), NOTIFY = uuid("abf8"), CCC = uuid("2902");

    private final String serial;
    /**
     * Set by record() before the start tap; answer() and sendPacket() read it for the whole
     * download.
     */
    private byte[] samples;
    /**
     * The app's own GATT callback, saved by connect() before it is wrapped; while it is null no
     * connection has been made.
     */
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    /**
     * Index of the packet being sent: 0 after the get data command, and samples.length / 16 for
     * the end marker.
     */
    private int packet;
    /** The progress dialog's value at each acknowledgement. */
    final List<Integer> progress = new ArrayList<>();

    EkgDeviceSim(String serial) {
        this.serial = serial;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The adapter is on and coarse location granted from construction, so the app's scan can
        // start when start is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** The user taps start on the EKG screen with the device waiting; the download runs to its end. */
    void record(EKGActivity screen, byte[] samples) throws Exception {
        this.samples = samples;
        progress.clear();
        screen.onEKGStartClick(null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        byte[] name = "IGNE-161".getBytes(StandardCharsets.US_ASCII);
        // Two advertising structures, each a length then a type: the name, whose length byte is 8
        // + 1 = 9 for "IGNE-161", then four bytes listing service abf6 low byte first, so 8 + 6 =
        // 14 bytes in all.
        byte[] ad = new byte[name.length + 6];
        ad[0] = (byte) (name.length + 1);
        ad[1] = 0x09;
        System.arraycopy(name, 0, ad, 2, name.length);
        System.arraycopy(new byte[]{3, 3, (byte) 0xF6, (byte) 0xAB}, 0, ad, name.length + 2, 4);
        // ScanRecord.parseFromBytes is called by reflection, as the test cannot call it directly.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, ad);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // The list of callbacks is copied first, so a callback that stops the scan while handling
        // the result does not change the list being walked.
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            cb.onScanResult(1, new ScanResult(device, record, -50, 0));
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Only the first record() connects; later calls reuse the saved callback and the wrapped
        // GATT.
        if (app == null && !gatts.isEmpty()) connect(gatts.get(gatts.size() - 1));
        // Ten seconds of looper time let the app's delayed steps run on to the end of the
        // download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt g = shadowOf(gatt);
        app = g.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        g.addDiscoverableService(service);
        // The wrapper forwards these four events to the app unchanged; after each write it also
        // has the device answer the written bytes.
        g.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(gatt, c, status);
                answer(gatt, c.getValue());
            }
        });
        // Reports the device connected, which starts the app's service discovery through the
        // wrapper.
        g.notifyConnection(ADDRESS);
    }

    /** The device's answer to one command 55 AA CMD PARAM CS. */
    private void answer(BluetoothGatt gatt, byte[] command) {
        // Byte 2 of a command picks the reply, and other commands get no reply.
        switch (command[2]) {
            case 0x01:   // serial number: 55 AA 01 01 N digits... 00, each digit 0..35 of 0-9A-Z
                // A serial of length n needs n + 6 bytes, and the last byte stays 0; for "A1" the
                // reply is 55 AA 01 01 02 0A 01 00.
                byte[] reply = new byte[serial.length() + 6];
                reply[0] = 0x55;
                reply[1] = (byte) 0xAA;
                reply[2] = 0x01;
                reply[3] = 0x01;
                reply[4] = (byte) serial.length();
                for (int k = 0; k < serial.length(); k++)
                    reply[5 + k] = (byte) Character.digit(serial.charAt(k), 36);
                send(gatt, reply);
                break;
            case 0x04:   // get data
                packet = 0;
                sendPacket(gatt);
                break;
            case 0x03:   // acknowledgement of the last packet
                Dialog d = ShadowDialog.getLatestDialog();
                // Only a progress dialog's value is recorded, so the list has no entry for an
                // acknowledgement made while another dialog is showing.
                if (d instanceof ProgressDialog) progress.add(((ProgressDialog) d).getProgress());
                // With 8000 samples, packets 0 to 499 carry data and packet 500 is the end marker;
                // the acknowledgement after it sends nothing more.
                if (++packet <= samples.length / 16) sendPacket(gatt);
                break;
            default:
                break;
        }
    }

    private void sendPacket(BluetoothGatt gatt) {
        byte[] p = new byte[20];
        p[0] = (byte) 0xA5;
        // samples.length / 16 rounds down, so samples past the last full 16 are never sent.
        if (packet == samples.length / 16) {
            p[1] = 0x01;
            p[2] = (byte) 0xFF;
        } else {
            // Data packets give the packet number in bytes 1 and 2, high byte first, then 16
            // samples in bytes 3 to 18; byte 19 stays 0.
            p[1] = (byte) (packet >> 8);
            p[2] = (byte) packet;
            System.arraycopy(samples, packet * 16, p, 3, 16);
        }
        send(gatt, p);
    }

    private void send(BluetoothGatt gatt, byte[] value) {
        // The reply is set on the notify characteristic and handed to the app at once, inside the
        // write callback that carried the command.
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify);
    }

    /** 8000 samples at 200 a second: a flat line at 128 with a beat every period samples. */
    static byte[] beats(int period) {
        // For period 200, samples 0 to 5 of each 200 take the six beat values and the other 194
        // stay at 128, giving 8000 / 200 = 40 beats; values above 127 are stored as their signed
        // byte.
        byte[] b = new byte[8000];
        int[] beat = {140, 200, 240, 200, 110, 100};
        for (int k = 0; k < b.length; k++)
            b[k] = (byte) (k % period < beat.length ? beat[k % period] : 128);
        return b;
    }
}
