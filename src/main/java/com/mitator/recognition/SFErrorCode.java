/*
 * Carries a numeric result code with its message, and can be built from an SFResultInfo, sent
 * through an Android Parcel or serialized. Code 0 counts as success in isOk.
 */
package com.mitator.recognition;

import android.os.Parcel;
import android.os.Parcelable;

import com.mitator.serversdk.bean.SFResultInfo;

import java.io.Serializable;

public class SFErrorCode implements Serializable, Parcelable {

    public int code;
    public String message;

    public SFErrorCode() {
    }

    public SFErrorCode(SFResultInfo resultInfo) {
        if (resultInfo != null) {
            this.code = resultInfo.code;
            this.message = resultInfo.message;
        }
    }

    public SFErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public boolean isOk() {
        return code == 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match readFromParcel and the Parcel constructor, which both read
        // the int first and then the string.
        dest.writeInt(code);
        dest.writeString(message);
    }

    public void readFromParcel(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel through the protected
     * constructor.
     */
    public static final Creator<SFErrorCode> CREATOR = new Creator<SFErrorCode>() {
        public SFErrorCode createFromParcel(Parcel p) {
            return new SFErrorCode(p);
        }

        public SFErrorCode[] newArray(int size) {
            return new SFErrorCode[size];
        }
    };

    protected SFErrorCode(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // With the default constructor this gives "null(0)".
        return message + "(" + code + ")";
    }
}
