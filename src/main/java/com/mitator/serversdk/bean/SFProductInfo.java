/*
 * The product passed to feedback, sent to the service app as a Parcelable made of two strings.
 */
package com.mitator.serversdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The product a feedback (learning) call teaches the service app: its code and name.
 */
public class SFProductInfo implements Serializable, Parcelable {

    public String code;
    public String name;

    public SFProductInfo(String code, String name) {
        this.code = code;
        this.name = name;
    }

    protected SFProductInfo(Parcel in) {
        // Reads in the order writeToParcel writes, code then name; a null string travels as null.
        code = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, which reads these strings back in this
        // order.
        dest.writeString(code);
        dest.writeString(name);
    }

    public static final Creator<SFProductInfo> CREATOR = new Creator<SFProductInfo>() {
        public SFProductInfo createFromParcel(Parcel p) {
            return new SFProductInfo(p);
        }

        public SFProductInfo[] newArray(int size) {
            return new SFProductInfo[size];
        }
    };

    public int describeContents() {
        return 0;
    }
}
