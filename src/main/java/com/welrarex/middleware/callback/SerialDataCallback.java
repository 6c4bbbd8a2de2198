package com.welrarex.middleware.callback;

import com.welrarex.middlewareInterface.bean.SerialData;

/**
 * Called by the engine with each block it read from the serial port.
 */
public interface SerialDataCallback {
    void onSerialData(SerialData data);
}
