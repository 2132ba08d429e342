/*
 * Empty class with no fields or methods, only the default constructor.
 */
package com.leo.rx.model;

public class Monitor {
}
