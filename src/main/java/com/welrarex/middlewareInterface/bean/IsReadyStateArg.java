/*
 * Marks a request that takes no parameters and crosses processes as a Parcelable with no content.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The arguments of a readiness (tray state) recognition request; the engine reports through the
 * recognition callback.
 */
public class IsReadyStateArg implements Parcelable {

    public IsReadyStateArg() {
    }

    /**
     * Reads nothing because writeToParcel writes nothing; a new field must be added to both, in
     * the same order.
     */
    protected IsReadyStateArg(Parcel in) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IsReadyStateArg> CREATOR = new Creator<IsReadyStateArg>() {
        @Override
        public IsReadyStateArg createFromParcel(Parcel in) {
            return new IsReadyStateArg(in);
        }

        @Override
        public IsReadyStateArg[] newArray(int size) {
            return new IsReadyStateArg[size];
        }
    };
}
