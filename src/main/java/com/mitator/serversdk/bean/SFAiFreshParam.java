/*
 * Carries init's two float thresholds to the service app as a Parcelable. The Parcel constructor
 * reads compareThreshold, then baseThreshold, in the order writeToParcel writes them, and CREATOR
 * is how ISFAiFreshService's stub rebuilds the object.
 */
package com.mitator.serversdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The algorithm parameters handed to init: the final and the fallback similarity thresholds.
 */
public class SFAiFreshParam implements Serializable, Parcelable {

    public float compareThreshold;
    public float baseThreshold;

    public SFAiFreshParam() {
    }

    protected SFAiFreshParam(Parcel in) {
        compareThreshold = in.readFloat();
        baseThreshold = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order without changing the constructor's would swap the two thresholds on
        // the receiving side.
        dest.writeFloat(compareThreshold);
        dest.writeFloat(baseThreshold);
    }

    public static final Creator<SFAiFreshParam> CREATOR = new Creator<SFAiFreshParam>() {
        public SFAiFreshParam createFromParcel(Parcel p) {
            return new SFAiFreshParam(p);
        }

        public SFAiFreshParam[] newArray(int size) {
            return new SFAiFreshParam[size];
        }
    };

    public int describeContents() {
        return 0;
    }
}
