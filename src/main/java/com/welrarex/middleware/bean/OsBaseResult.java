package com.welrarex.middleware.bean;

/**
 * The fields every reply of the middleware's server carries: ok, and msg telling why when not ok.
 */
public class OsBaseResult {
    public boolean ok;
    public String msg;
}
