/*
 * Parcelable carrier of a single camera-enable flag, written to a Parcel as one byte.
 */
package com.mitator.serversdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class SFServerAppConfigInner implements Serializable, Parcelable {

    public boolean enableCamera;

    public SFServerAppConfigInner() {
        this.enableCamera = false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes 1 or 0, and readers treat any nonzero byte as true. readFromParcel and the Parcel
        // constructor must keep to this one-byte layout.
        dest.writeByte((byte) (this.enableCamera ? 1 : 0));
    }

    public void readFromParcel(Parcel in) {
        this.enableCamera = in.readByte() != 0;
    }

    /**
     * Android requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<SFServerAppConfigInner> CREATOR = new Creator<SFServerAppConfigInner>() {
        public SFServerAppConfigInner createFromParcel(Parcel p) {
            return new SFServerAppConfigInner(p);
        }

        public SFServerAppConfigInner[] newArray(int size) {
            return new SFServerAppConfigInner[size];
        }
    };

    protected SFServerAppConfigInner(Parcel in) {
        this.enableCamera = in.readByte() != 0;
    }

    public int describeContents() {
        return 0;
    }
}
