// Stand-in for the built-in printer SDK's exception (a device SDK no registry serves).
package com.sunmi.printerx;

public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
