package com.welrarex.middleware;

/**
 * A Runnable that carries the value it works on.
 */
public abstract class ParamRunnable<T> implements Runnable {
    protected final T param;

    public ParamRunnable(T param) {
        this.param = param;
    }
}
