package com.mitator.serversdk.api;

/**
 * Told on the main thread when the algorithm init that init() requested has finished; errCode 0
 * is success.
 */
public interface SFAiFreshInitListener {

    void onInitFinish(int errCode, String errMsg);
}
