package com.mitator.serversdk.bean;

import java.io.Serializable;

/**
 * The answer of every manager call: code 0 (SF_Fun_Success) is success, any other code is a
 * failure told by message.
 */
public class SFResultInfo implements Serializable {

    public int code;
    public String message;

    public SFResultInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
