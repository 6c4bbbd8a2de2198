/*
 * Carries a store name, user name and phone number across processes as a Parcelable.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The store the device is bound to.
 */
public class StoreInfo implements Parcelable {
    public String storeName;
    public String userName;
    public String phoneNumber;
    /**
     * Null is accepted for each field and parcels as null.
     */
    public StoreInfo(String storeName, String userName, String phoneNumber) {
        this.storeName = storeName;
        this.userName = userName;
        this.phoneNumber = phoneNumber;
    }

    /**
     * Reads the three strings in the order writeToParcel writes them: storeName, userName,
     * phoneNumber. All three are strings, so a mismatch would not fail but would put each value in
     * the wrong field.
     */
    protected StoreInfo(Parcel in) {
        storeName = in.readString();
        userName = in.readString();
        phoneNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(storeName);
        dest.writeString(userName);
        dest.writeString(phoneNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoreInfo> CREATOR = new Creator<StoreInfo>() {
        @Override
        public StoreInfo createFromParcel(Parcel in) {
            return new StoreInfo(in);
        }

        @Override
        public StoreInfo[] newArray(int size) {
            return new StoreInfo[size];
        }
    };
}
