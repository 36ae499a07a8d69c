/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit),
 * not served: only the members this project calls; decoding is handed on to zxing.
 */
package com.google.mlkit.vision.barcode;

/**
 * Stand-in for ML Kit's BarcodeScannerOptions (com.google.mlkit barcode-scanning, not served):
 * the barcode formats the stand-in scanner looks for (FORMAT_* flags of Barcode; 0 = all).
 */
public class BarcodeScannerOptions {

    private final int barcodeFormats;

    private BarcodeScannerOptions(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    public int getBarcodeFormats() {
        return barcodeFormats;
    }

    public static class Builder {
        private int barcodeFormats = 0;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            barcodeFormats = format;
            if (moreFormats != null) {
                for (int f : moreFormats) {
                    barcodeFormats |= f;
                }
            }
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(barcodeFormats);
        }
    }
}
