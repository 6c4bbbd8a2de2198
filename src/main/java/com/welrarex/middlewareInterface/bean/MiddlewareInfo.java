/*
 * Collects the middleware's self-report through setters and ships it across processes as a
 * Parcelable. Of its fields only expireTime has a getter here. The Parcel constructor and
 * writeToParcel must list the seven fields in one and the same order, or values land in the wrong
 * fields.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the middleware reports about itself: versions, serial, licence state and expiry (ms).
 */
public class MiddlewareInfo implements Parcelable {
    private String ver;
    private String deviceSerial;
    private String modelVersion;
    private boolean probation;
    private long expireTime;
    private String activationCode;
    /**
     * json holds a text passed through unchanged; nothing in this class parses it.
     */
    private String json;
    public MiddlewareInfo() {
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setProbation(boolean probation) {
        this.probation = probation;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public void setJson(String json) {
        this.json = json;
    }

    protected MiddlewareInfo(Parcel in) {
        ver = in.readString();
        deviceSerial = in.readString();
        modelVersion = in.readString();
        probation = in.readInt() != 0;
        // The long must be read with readLong; a read of another width would shift every field
        // after it.
        expireTime = in.readLong();
        activationCode = in.readString();
        json = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ver);
        dest.writeString(deviceSerial);
        dest.writeString(modelVersion);
        // probation travels as an int, 1 for true and 0 for false; the reader treats any non-zero
        // value as true.
        dest.writeInt(probation ? 1 : 0);
        dest.writeLong(expireTime);
        dest.writeString(activationCode);
        dest.writeString(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MiddlewareInfo> CREATOR = new Creator<MiddlewareInfo>() {
        @Override
        public MiddlewareInfo createFromParcel(Parcel in) {
            return new MiddlewareInfo(in);
        }

        @Override
        public MiddlewareInfo[] newArray(int size) {
            return new MiddlewareInfo[size];
        }
    };
}
