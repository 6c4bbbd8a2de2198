package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The recognition area of the camera image as the engine keeps it: the x and y of its four
 * corners (top left, top right, bottom left, bottom right) and the width and height of the image
 * they refer to.
 */
public class XYWHArea implements Parcelable {
    protected int[] x = new int[4];
    protected int[] y = new int[4];
    protected int w;
    protected int h;

    public XYWHArea() {
    }

    protected XYWHArea(Parcel in) {
        in.readIntArray(x);
        in.readIntArray(y);
        w = in.readInt();
        h = in.readInt();
    }

    /**
     * Empty when it refers to no image size.
     */
    public boolean isEmpty() {
        return w <= 0 || h <= 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(x);
        dest.writeIntArray(y);
        dest.writeInt(w);
        dest.writeInt(h);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<XYWHArea> CREATOR = new Creator<XYWHArea>() {
        @Override
        public XYWHArea createFromParcel(Parcel in) {
            return new XYWHArea(in);
        }

        @Override
        public XYWHArea[] newArray(int size) {
            return new XYWHArea[size];
        }
    };
}
