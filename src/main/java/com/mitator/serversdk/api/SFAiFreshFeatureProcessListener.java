/*
 * Callback interface that reports progress counts, then a final code with an id list.
 */
package com.mitator.serversdk.api;

public interface SFAiFreshFeatureProcessListener {

    void onProcess(int currentNumber, int totalNumber);

    void onFinish(int code, String idList);
}
