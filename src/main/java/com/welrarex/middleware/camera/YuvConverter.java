/*
 * Converts NV21 frames to ARGB_8888 bitmaps with the RenderScript YUV-to-RGB intrinsic. The input
 * and output allocations are made on the first convert call, sized from that call's array length,
 * w and h, and reused afterwards, so later frames must have the same size.
 */
package com.welrarex.middleware.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

public class YuvConverter {

    private RenderScript renderScript;
    private ScriptIntrinsicYuvToRGB yuvToRgb;
    private Type.Builder outputBuilder;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    private Type.Builder inputBuilder;

    public YuvConverter(Context context) {
        renderScript = RenderScript.create(context);
        // The intrinsic writes four 8-bit channels per pixel, which matches the RGBA output
        // allocation.
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    public Bitmap convert(byte[] nv21, int w, int h, Bitmap reuseBitmap) {
        if (nv21 == null) {
            return null;
        }
        if (reuseBitmap == null) {
            reuseBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        if (inputBuilder == null) {
            // A null inputBuilder marks the first call. For 640x480 the input is one 460800-byte
            // row and the output is a 640x480 RGBA grid.
            inputBuilder = new Type.Builder(renderScript, Element.U8(renderScript)).setX(nv21.length);
            inputAllocation = Allocation.createTyped(renderScript, inputBuilder.create(), Allocation.USAGE_SCRIPT);
            outputBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(w).setY(h);
            outputAllocation = Allocation.createTyped(renderScript, outputBuilder.create(), Allocation.USAGE_SCRIPT);
        }
        inputAllocation.copyFrom(nv21);
        yuvToRgb.setInput(inputAllocation);
        yuvToRgb.forEach(outputAllocation);
        // The bitmap passed in, or the one created above, is overwritten and returned; its size
        // must match w x h.
        outputAllocation.copyTo(reuseBitmap);
        return reuseBitmap;
    }
}
