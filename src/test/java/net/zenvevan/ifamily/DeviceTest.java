/*
 * Walks the blood-pressure device path from the main screen to the device list and back. The
 * account starts bound to BPA0000001, whose screen button gives only a dialog and whose alcohol
 * panel is hidden. Replacing the device asks to confirm, asks for the camera and opens the
 * scanner. A code the server refuses leaves the device unchanged, and an accepted one is bound on
 * the server. Back on the main screen the panel shows and the screen button opens the screen
 * report.
 */
package net.zenvevan.ifamily;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

/** Binding a blood-pressure device by scanning its code. */
public class DeviceTest extends AppTestBase {

    @Test
    public void replacingTheBpDeviceAsksScansBindsAndEnablesItsButtons() throws Exception {
        account("13800000004", "secret1", new String[]{"张三"}, "BPA0000001");
        MainActivity main = mainScreen();
        click(main, R.id.screen_button);
        assertEquals(app.getString(R.string.no_bp_screen), dialogMessage());
        assertEquals(View.GONE, main.findViewById(R.id.alcohol_panel).getVisibility());

        click(main, R.id.deviceButton);
        MyDeviceActivity devices = next(main, MyDeviceActivity.class);
        assertEquals("BPA0000001", text(devices, R.id.bpName));
        devices.onBPDevice(devices.findViewById(R.id.bpName));
        assertEquals(app.getString(R.string.confirm_device_change), dialogMessage());
        clickDialog(BUTTON_POSITIVE);
        assertEquals(Manifest.permission.CAMERA, shadowOf(devices).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is passed to the activity by hand, with request code 23.
        devices.onRequestPermissionsResult(23, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        scan(devices, "ZZZ0000001");
        clickDialog(BUTTON_POSITIVE);
        waitFor(() -> app.getString(R.string.badSerialNo).equals(toast()));   // reason 32

        devices.onBPDevice(devices.findViewById(R.id.bpName));
        clickDialog(BUTTON_POSITIVE);
        scan(devices, "BPC0000001");
        // The second code is confirmed with a dialog that shows it after the scan_confirm text.
        assertEquals(app.getString(R.string.scan_confirm) + "BPC0000001", dialogMessage());
        clickDialog(BUTTON_POSITIVE);
        waitFor(() -> text(devices, R.id.bpName).equals("BPC0000001"));
        assertEquals("BPC0000001", server.account("13800000004").bpDevice.serial);

        devices.onBackPressed();
        returnResult(devices, main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.alcohol_panel).getVisibility());
        click(main, R.id.screen_button);
        // With the new device the screen button opens the screen report with reportType 10.
        assertEquals(10, next(main, BPScreenActivity.class).getIntent().getIntExtra("reportType", 0));
    }

    /** The scanner screen: the camera hands the code to its view. */
    private void scan(MyDeviceActivity devices, String code) {
        // The scanner's first content child is its ZBarScannerView, so a code is handed to it
        // directly instead of through the camera.
        BarcodeScannerActivity scanner = next(devices, BarcodeScannerActivity.class);
        ViewGroup content = scanner.findViewById(android.R.id.content);
        ((ZBarScannerView) content.getChildAt(0)).onCodeScanned(new Result(code, BarcodeFormat.QRCODE));
        returnResult(scanner, devices);
    }
}
