/*
 * Wraps a Bitmap as ImageData: the constructor copies the pixels in the bitmap's own memory layout
 * and records the width, the height and a bytes-per-pixel type. getBitmapPixels separately turns
 * any bitmap into plain ARGB bytes, four per pixel.
 */
package com.welrarex.middleware.image;

import android.graphics.Bitmap;

import com.welrarex.middleware.core.LogcatManager;

import java.nio.ByteBuffer;

public class BitmapImageData implements ImageData {
    private byte[] data;
    private int dataType;
    private int w, h;

    public BitmapImageData(Bitmap bitmap) {
        // For a null or recycled bitmap the fields stay null and 0, so getData returns null.
        if (bitmap == null || bitmap.isRecycled()) {
            LogcatManager.printLogcat("无效bitmap");
            return;
        }
        w = bitmap.getWidth();
        h = bitmap.getHeight();
        // getByteCount sizes the buffer for the whole pixel store, and array() hands back the
        // buffer's own backing array.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        data = byteBuffer.array();
        // dataType counts bytes per pixel: 2 for RGB_565, 4 for both ARGB configs, and 3 for
        // anything else.
        switch (bitmap.getConfig()) {
            case RGB_565:
                dataType = 2;
                break;
            case ARGB_8888:
            case ARGB_4444:
                dataType = 4;
                break;
            default:
                dataType = 3;
        }
    }

    /**
     * Gives four bytes per pixel in A, R, G, B order, e.g. 0x80FF0000 gives 80 FF 00 00.
     */
    public static byte[] getBitmapPixels(Bitmap bitmap) {
        // getPixels yields one packed ARGB int per pixel whatever the bitmap config, so the byte
        // layout below holds for every config.
        int pixelCount = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[pixelCount];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        byte[] argbBytes = new byte[pixelCount * 4];

        for (int i = 0; i < pixels.length; i++) {
            argbBytes[i * 4] = (byte) ((pixels[i] >> 24) & 0xFF);//a
            argbBytes[i * 4 + 1] = (byte) ((pixels[i] >> 16) & 0xFF);//r
            argbBytes[i * 4 + 2] = (byte) ((pixels[i] >> 8) & 0xFF);//g
            argbBytes[i * 4 + 3] = (byte) (pixels[i] & 0xFF);//b
        }

        return argbBytes;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public int getColorType() {
        // Fixed for every bitmap; it does not depend on dataType.
        return ColorConversionCodes.COLOR_RGB2BGR;
    }

    @Override
    public int getWidth() {
        return w;
    }

    @Override
    public int getHeight() {
        return h;
    }

    @Override
    public void release() {
        // After release, getData returns null.
        data = null;
    }
}
