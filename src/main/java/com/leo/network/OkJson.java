package com.leo.network;

/** The xBase servers' reply envelope: {"ok": bool, "reason": "<code>", "data": T}. */
public class OkJson<T> {
    public boolean ok;
    public String reason;
    public T data;
}
