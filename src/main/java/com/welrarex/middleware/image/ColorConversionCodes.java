package com.welrarex.middleware.image;

/**
 * Colour conversion codes handed to the engine with an image (OpenCV's numbering).
 */
public final class ColorConversionCodes {
    public static final int COLOR_RGB2BGR = 4;
    public static final int COLOR_YUV2BGR_NV21 = 93;

    private ColorConversionCodes() {
    }
}
