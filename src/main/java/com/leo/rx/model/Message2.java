/*
 * Carries one mutable public string field, which stays null until assigned.
 */
package com.leo.rx.model;

public class Message2 {
    public String message;
}
