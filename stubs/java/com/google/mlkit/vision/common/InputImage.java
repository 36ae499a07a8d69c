/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit),
 * not served: only the members this project calls; decoding is handed on to zxing.
 */
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Stand-in for ML Kit's InputImage (com.google.mlkit vision-common, not served): only the members
 * called. It keeps the image's luminance (Y) plane, width, height and rotation, which is all the
 * zxing decode behind the stand-in BarcodeScanning reads; getByteBuffer() returns that plane.
 */
public class InputImage {

    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;
    public static final int IMAGE_FORMAT_YV12 = ImageFormat.YV12;

    private final byte[] luminance;
    private final int width;
    private final int height;
    private final int rotationDegrees;
    private final int format;

    private InputImage(byte[] luminance, int width, int height, int rotationDegrees, int format) {
        this.luminance = luminance;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
        this.format = format;
    }

    /** NV21 and YV12 both start with the full-size Y plane, which is what is kept. */
    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        // Rotation goes unchecked here; ML Kit's InputImage throws IllegalArgumentException for
        // any rotation other than 0, 90, 180 or 270.
        if (format != IMAGE_FORMAT_NV21 && format != IMAGE_FORMAT_YV12) {
            throw new IllegalArgumentException("Only NV21 and YV12 are supported");
        }
        byte[] y = new byte[width * height];
        System.arraycopy(byteArray, 0, y, 0, y.length);
        return new InputImage(y, width, height, rotationDegrees, format);
    }

    /** Copies plane 0 (Y) of a YUV_420_888 image, honouring its row and pixel strides. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Plane 0 is read whatever the image format is; ML Kit accepts only YUV_420_888 and JPEG
        // media images and throws for others.
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] y = new byte[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                y[row * width + col] = buffer.get(row * rowStride + col * pixelStride);
            }
        }
        return new InputImage(y, width, height, rotationDegrees, IMAGE_FORMAT_NV21);
    }

    public ByteBuffer getByteBuffer() {
        return ByteBuffer.wrap(luminance);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public int getFormat() {
        return format;
    }
}
