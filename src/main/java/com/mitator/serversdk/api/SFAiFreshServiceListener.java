package com.mitator.serversdk.api;

/**
 * Told on the main thread when the service app's connection comes and goes.
 */
public interface SFAiFreshServiceListener {

    void onServiceConnect();

    void onServiceStop();
}
