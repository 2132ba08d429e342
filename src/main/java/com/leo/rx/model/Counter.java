package com.leo.rx.model;

/** Posted when a lock is passed; count tells which screen asked for it. */
public class Counter {
    public static int count;
}
