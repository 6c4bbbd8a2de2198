package com.welrarex.middlewareInterface.bean;

/**
 * The buffer the engine fills while it reads the serial port asynchronously.
 */
public class SerialData {

}
