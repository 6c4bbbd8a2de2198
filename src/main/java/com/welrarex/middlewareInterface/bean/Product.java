/*
 * Carries a sku and a name across processes as a Parcelable.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product to pre-learn: its sku and display name.
 */
public class Product implements Parcelable {
    public String sku;
    public String name;
    /**
     * Stores the values as given; null is accepted for either and parcels as null.
     */
    public Product(String sku, String name) {
        this.sku = sku;
        this.name = name;
    }

    /**
     * Reads sku before name, matching writeToParcel; both are strings, so swapping either side
     * would exchange the values silently.
     */
    protected Product(Parcel in) {
        sku = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sku);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
