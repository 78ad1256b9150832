/*
 * Scans one barcode with the device camera and hands its text back to the calling screen. The
 * camera runs only between onResume and onPause, and the first decoded result ends the activity
 * with result code 5.
 */
package net.zenvevan.ifamily;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import net.zenvevan.ifamily.util.MyUtil;

public class BarcodeScannerActivity extends Activity
		implements ZBarScannerView.ResultHandler {
	public static final String TAG = "BarcodeScannerActivity";

	private ZBarScannerView mScannerView;
	private boolean isEKG = false;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// A recreated instance restarts the app instead of rebuilding the scanner, so nothing has
		// to survive a configuration change.
		if (state != null) {
			Log.d(getLocalClassName(), "restarted, exiting");
			MyUtil.restartApp(this);
			return;
		}

		Intent intent = getIntent();
		// Defaults to true when the extra is absent; it is echoed back unchanged with the scanned
		// code.
		isEKG = intent.getBooleanExtra("isEKG", true);

		mScannerView = new ZBarScannerView(this);
		setContentView(mScannerView);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The handler is attached before startCamera so the first decode reaches handleResult.
		mScannerView.setResultHandler(this);
		mScannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override
	public void handleResult(Result rawResult) {
		Log.v(TAG, rawResult.getContents());
		Log.v(TAG, rawResult.getBarcodeFormat().getName());

		Intent data = new Intent();
		data.putExtra("isEKG", isEKG);

		data.putExtra("code", rawResult.getContents());
		// Result code 5 carries the scanned text under "code" plus the isEKG flag.
		setResult(5, data);
		finish();
	}

}
