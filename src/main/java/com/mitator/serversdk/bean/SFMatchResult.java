/*
 * One match the service app returns from recognize, holding only its code, which travels as a
 * single string. There is no public constructor, so instances come from CREATOR when the proxy
 * reads the reply's list.
 */
package com.mitator.serversdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One recognized product, as the service app returns it.
 */
public class SFMatchResult implements Serializable, Parcelable {

    public String code;

    protected SFMatchResult(Parcel in) {
        code = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
    }

    public static final Creator<SFMatchResult> CREATOR = new Creator<SFMatchResult>() {
        public SFMatchResult createFromParcel(Parcel p) {
            return new SFMatchResult(p);
        }

        public SFMatchResult[] newArray(int size) {
            return new SFMatchResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Prints code in single quotes, as the only field.
        return "SFMatchResult{code='" + code + "'}";
    }
}
