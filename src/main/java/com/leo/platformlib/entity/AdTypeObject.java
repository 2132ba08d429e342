package com.leo.platformlib.entity;

/**
 * The ad type asked of an engine; the engines in this build take no options from it.
 */
public class AdTypeObject {
}
