/*
 * Carries the recognition options sv and top_k across processes as a Parcelable; neither has a
 * setter.
 */
package com.welrarex.middlewareInterface.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Options of one recognition: sv (single view) and the number of ranks wanted.
 */
public class RecognizeConfig implements Parcelable {
    /**
     * These defaults (true, 5) hold only until a constructor runs; the Parcel constructor, the
     * only one declared, replaces both with what the sender wrote.
     */
    private boolean sv = true;
    private int top_k = 5;
    public boolean isSv() {
        return sv;
    }

    public int getTop_k() {
        return top_k;
    }

    protected RecognizeConfig(Parcel in) {
        // sv travels as an int: 1 when true, 0 when false.
        sv = in.readInt() != 0;
        top_k = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sv ? 1 : 0);
        dest.writeInt(top_k);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RecognizeConfig> CREATOR = new Creator<RecognizeConfig>() {
        @Override
        public RecognizeConfig createFromParcel(Parcel in) {
            return new RecognizeConfig(in);
        }

        @Override
        public RecognizeConfig[] newArray(int size) {
            return new RecognizeConfig[size];
        }
    };
}
