/*
 * Carries one feature id across processes as a Parcelable.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One fast-learned feature of the gallery, named by the engine's id.
 */
public class FeatureInfo implements Parcelable {
    public String id;

    /**
     * There is no public constructor; instances come from parcelled data through CREATOR, or from
     * code in the same package or a subclass.
     */
    protected FeatureInfo(Parcel in) {
        id = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so an unset id round-trips as null.
        dest.writeString(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeatureInfo> CREATOR = new Creator<FeatureInfo>() {
        @Override
        public FeatureInfo createFromParcel(Parcel in) {
            return new FeatureInfo(in);
        }

        @Override
        public FeatureInfo[] newArray(int size) {
            return new FeatureInfo[size];
        }
    };
}
