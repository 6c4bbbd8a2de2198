package com.welrarex.middlewareInterface.bean;

/**
 * Flow control of the engine's serial port; the ordinal is the engine's flow_ctrl value.
 */
public enum ProtocolType {
    NONE, SOFTWARE, HARDWARE
}
