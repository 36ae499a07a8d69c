/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit),
 * not served: only the members this project calls; decoding is handed on to zxing.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * Stand-in for ML Kit's BarcodeScanner (com.google.mlkit barcode-scanning, not served): only the
 * member called. Obtained from BarcodeScanning.getClient.
 */
public interface BarcodeScanner {

    Task<List<Barcode>> process(InputImage image);
}
