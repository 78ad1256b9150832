/*
 * Base activity that turns a BTLeClient's status and progress callbacks into a progress dialog and
 * an OK-only alert. The startup order runs as a chain: finished(OP_BLUETOOTH_ENABLE, true) calls
 * getBtScanPerm, which ends in either finished(OP_LOCATION) or onRequestPermissionsResult, and
 * both lead to startWithPermission. Subclasses supply the client, the start action and the
 * completion handler. Both dialogs are built in onCreate, so client callbacks must not arrive
 * before it runs.
 */
package net.zenvevan.ifamily.blueTooth;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import net.zenvevan.ifamily.R;

public abstract class BTBaseActivity extends BTCallbackActivity {

    /**
     * Used through getProgressDialog, so a subclass that overrides that getter changes which
     * dialog statusUpdated drives.
     */
    protected ProgressDialog mProgressDialog;

    /**
     * A single alert that handleBTFailure reuses for every failure, with only its message
     * replaced.
     */
    protected AlertDialog mConfirmationDialog;

    protected int mMemberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProgressDialog = createProgressDialog();

        mConfirmationDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.ok, null)
                .setCancelable(false).create();
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, so the negative button is the
     * only way out; it dismisses and then calls handleCancel.
     */
    protected ProgressDialog createProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                handleCancel();
            }
        });
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * By default this only stops a running scan; a GATT connection that is already open is left
     * alone.
     */
    protected void handleCancel() {
        getBTClient().stopScan();
    }

    protected ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    protected abstract BTLeClient getBTClient();

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only OP_LOCATION is handled, which is the request code getBtScanPerm uses; other codes
        // are ignored.
        switch (requestCode) {
            case BTUtils.OP_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startWithPermission();
                }  else {
                    Toast.makeText(this, R.string.no_bt_permission, Toast.LENGTH_LONG).show();
                }
                return;
        }
    }

    public abstract void startWithPermission();


    /**
     * The message comes from getStatusStr for the negative step, for example STEP_WRONG_SERIAL_NO
     * (-3).
     */
    public void handleBTFailure(int step) {
        mConfirmationDialog.setMessage(getBTClient().getStatusStr(step));
        mConfirmationDialog.show();
    }

    public abstract void handleBTFinish();

    @Override
    public void finished(int action, boolean success) {
        switch (action) {
            // Reached when the permission was already granted; success is not checked here.
            case BTUtils.OP_LOCATION:
                startWithPermission();
                break;
            case BTUtils.OP_BLUETOOTH_ENABLE:
                if(success) {
                    // Bluetooth is on, so the next step is the location permission check.
                    getBTClient().getBtScanPerm();
                } else {
                    Toast.makeText(this, R.string.enableBTFailed, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void progressUpdated(int progress) {
        getProgressDialog().setProgress(progress);
    }

    @Override
    public void statusUpdated(int step) {
        // The message is set for every step, including the completion and failure steps, before
        // the branches below.
        ProgressDialog dialog =getProgressDialog();
        dialog.setMessage(getBTClient().getStatusStr(step));
        if(step == BTLeClient.STEP_COMPLETE) {
            dialog.cancel();
            handleBTFinish();
        } else if (step == BTLeClient.STEP_DISCONNECT) {
            // reconnect only while the progress dialog is still shown
            if(dialog.isShowing()) {
                // connectDevice starts a new scan, so a drop keeps retrying until the user cancels
                // the dialog. STEP_DISCONNECT (-8) is negative but is caught here, so it never
                // reaches the failure branch.
                getBTClient().connectDevice();
            }
        } else if(step < 0) {
            dialog.cancel();
            handleBTFailure(step);
        }
    }
}
