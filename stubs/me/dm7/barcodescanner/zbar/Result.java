package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for dm7's ZBar Result (its scanner view needs device-only native libraries): a scanned
 * code's contents and format.
 */
public class Result {
    private final String mContents;
    private final BarcodeFormat mBarcodeFormat;

    public Result(String contents, BarcodeFormat barcodeFormat) {
        mContents = contents;
        mBarcodeFormat = barcodeFormat;
    }

    public String getContents() {
        return mContents;
    }

    public BarcodeFormat getBarcodeFormat() {
        return mBarcodeFormat;
    }
}
