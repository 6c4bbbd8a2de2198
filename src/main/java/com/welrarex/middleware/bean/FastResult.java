package com.welrarex.middleware.bean;

/**
 * The engine's fast-recognition reply, {"result":[{"id":..}, ...]}.
 */
public class FastResult {
    public Item[] result;

    public static class Item {
        public int id;
    }
}
