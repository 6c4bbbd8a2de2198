package com.welrarex.middleware.bean;

/**
 * The token reply: the token and its expiry time in seconds.
 */
public class OsTokenResult extends OsBaseResult {
    public String token;
    public long expires_time;
}
