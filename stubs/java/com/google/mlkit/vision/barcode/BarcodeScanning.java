/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit),
 * not served: only the members this project calls; decoding is handed on to zxing.
 */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ML Kit's BarcodeScanning (com.google.mlkit barcode-scanning, not served): its
 * scanner hands the decoding on to zxing. The image's luminance plane is turned upright by its
 * rotation, every barcode of the wanted formats in it is decoded, and the task completes with them
 * (empty when there is none) or fails with zxing's error.
 */
public class BarcodeScanning {

    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC };

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        final int wanted = options != null ? options.getBarcodeFormats() : Barcode.FORMAT_ALL_FORMATS;
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                try {
                    // Decoding runs at once on the calling thread, and the returned task is
                    // already complete; ML Kit decodes on a background executor and completes the
                    // task later.
                    return Tasks.forResult(decode(image, wanted));
                } catch (Exception e) {
                    return Tasks.forException(e);
                }
            }
        };
    }

    private static List<Barcode> decode(InputImage image, int wanted) throws Exception {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (wanted == Barcode.FORMAT_ALL_FORMATS || (wanted & (1 << i)) != 0) {
                formats.add(ZXING_FORMATS[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

        ByteBuffer buffer = image.getByteBuffer();
        byte[] y = new byte[buffer.remaining()];
        buffer.get(y);
        int width = image.getWidth();
        int height = image.getHeight();
        int rotation = ((image.getRotationDegrees() % 360) + 360) % 360;
        for (int r = 0; r < rotation; r += 90) {
            y = rotateClockwise(y, width, height);
            int swap = width;
            width = height;
            height = swap;
        }

        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false)));
        List<Barcode> barcodes = new ArrayList<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
            for (Result result : results) {
                int index = -1;
                for (int i = 0; i < ZXING_FORMATS.length; i++) {
                    if (ZXING_FORMATS[i] == result.getBarcodeFormat()) {
                        index = i;
                    }
                }
                barcodes.add(new Barcode(index >= 0 ? 1 << index : Barcode.FORMAT_UNKNOWN, result.getText()));
            }
        } catch (NotFoundException e) {
            // no barcode in this image
        }
        return barcodes;
    }

    private static byte[] rotateClockwise(byte[] data, int width, int height) {
        byte[] rotated = new byte[data.length];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                rotated[col * height + (height - 1 - row)] = data[row * width + col];
            }
        }
        return rotated;
    }
}
