/*
 * Holds one recognition request's id, its image and its list of match results. The list starts
 * empty, and its getter never returns null.
 */
package com.mitator.recognition.bean;

import android.graphics.Bitmap;

import com.mitator.serversdk.bean.SFMatchResult;

import java.io.Serializable;
import java.util.ArrayList;

public class SFRecognizedResult implements Serializable {

    private String requestId;
    /**
     * Java serialization skips a transient field, so a deserialized result has a null image.
     */
    private transient Bitmap image;
    private ArrayList<SFMatchResult> matchResults;

    public SFRecognizedResult() {
        matchResults = new ArrayList<>();
    }

    public Bitmap getImage() {
        return image;
    }

    public ArrayList<SFMatchResult> getMatchResults() {
        if (matchResults == null) {
            matchResults = new ArrayList<>();
        }
        return matchResults;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public void setMatchResults(ArrayList<SFMatchResult> matchResults) {
        // Copies the given list, so later changes to the caller's list do not affect this result;
        // a null argument throws NullPointerException.
        this.matchResults = new ArrayList<>(matchResults);
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String toString() {

        return "SFRecognizedResult{" +
                ", id='" + requestId + '\'' +
                ", image=" + image +
                ", result=" + matchResults +
                "}";
    }
}
