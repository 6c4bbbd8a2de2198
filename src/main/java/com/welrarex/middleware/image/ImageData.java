package com.welrarex.middleware.image;

/**
 * One image handed to the engine: its bytes, their layout and the colour conversion they need.
 */
public interface ImageData {
    byte[] getData();

    /**
     * 1 for an NV21 camera frame, otherwise the bytes per pixel of a bitmap.
     */
    int getDataType();

    /**
     * One of {@link ColorConversionCodes}.
     */
    int getColorType();

    int getWidth();

    int getHeight();

    void release();
}
