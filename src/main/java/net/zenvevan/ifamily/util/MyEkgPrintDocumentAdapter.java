/*
 * Subclasses the Android PrintDocumentAdapter and overrides its two abstract callbacks, onLayout
 * and onWrite, with empty bodies.
 */
package net.zenvevan.ifamily.util;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;

public class MyEkgPrintDocumentAdapter extends PrintDocumentAdapter {

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle metadata) {
    }

    @Override
    public void onWrite(PageRange pages[], ParcelFileDescriptor destination, CancellationSignal cancellationSignal,  WriteResultCallback callback) {
    }
}
