package me.dm7.barcodescanner.zbar;

/**
 * Stand-in for dm7's ZBar BarcodeFormat (its scanner view needs device-only native libraries): the
 * kind of a scanned code, by name.
 */
public class BarcodeFormat {
    public static final BarcodeFormat QRCODE = new BarcodeFormat("QRCODE");

    private final String mName;

    public BarcodeFormat(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
