package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for dm7's ZBarScannerView (the served view loads device-only native libraries, and a
 * camera is a device): a plain View that shows nothing. The camera side hands a scanned code over
 * with onCodeScanned, which passes it to the result handler while the camera is started.
 */
public class ZBarScannerView extends View {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;
    private boolean mCameraStarted = false;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void startCamera() {
        mCameraStarted = true;
    }

    public void stopCamera() {
        mCameraStarted = false;
    }

    /** Where the camera side hands over a scanned code. */
    public void onCodeScanned(Result result) {
        if (mCameraStarted && mResultHandler != null) {
            mResultHandler.handleResult(result);
        }
    }
}
