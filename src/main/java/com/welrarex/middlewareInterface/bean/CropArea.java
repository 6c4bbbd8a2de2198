/*
 * Gives the four-corner area of XYWHArea named getters. Both arrays index corners as top left, top
 * right, bottom left, bottom right, so index 2 of x is the bottom-left x.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;

/**
 * The crop area as the app sets it: four corner points and the size of the image they are on.
 */
public class CropArea extends XYWHArea {

    /**
     * Leaves w and h at zero, so isEmpty is true until both area sizes are set.
     */
    public CropArea(int topLeftX, int topLeftY, int topRightX, int topRightY,
                    int bottomLeftX, int bottomLeftY, int bottomRightX, int bottomRightY) {
        x = new int[]{topLeftX, topRightX, bottomLeftX, bottomRightX};
        y = new int[]{topLeftY, topRightY, bottomLeftY, bottomRightY};
    }

    public CropArea(XYWHArea area) {
        // Clones the arrays so later changes to the source area do not reach this copy.
        x = area.x.clone();
        y = area.y.clone();
        w = area.w;
        h = area.h;
    }

    protected CropArea(Parcel in) {
        super(in);
    }

    /**
     * Redeclared so an unparcelled value is a CropArea rather than a plain XYWHArea.
     */
    public static final Creator<CropArea> CREATOR = new Creator<CropArea>() {
        @Override
        public CropArea createFromParcel(Parcel in) {
            return new CropArea(in);
        }

        @Override
        public CropArea[] newArray(int size) {
            return new CropArea[size];
        }
    };

    public int getTopLeftX() {
        return x[0];
    }

    public int getTopLeftY() {
        return y[0];
    }

    public int getTopRightX() {
        return x[1];
    }

    public int getTopRightY() {
        return y[1];
    }

    public int getBottomLeftX() {
        return x[2];
    }

    public int getBottomLeftY() {
        return y[2];
    }

    public int getBottomRightX() {
        return x[3];
    }

    public int getBottomRightY() {
        return y[3];
    }

    public int getAreaWidth() {
        return w;
    }

    public void setAreaWidth(int areaWidth) {
        w = areaWidth;
    }

    public int getAreaHeight() {
        return h;
    }

    public void setAreaHeight(int areaHeight) {
        h = areaHeight;
    }
}
