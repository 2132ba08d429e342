/*
 * Mutable holder of one string. The no-argument constructor leaves it null until setText is
 * called.
 */
package com.leo.rx.model;

public class TextHolder {
    private String text;

    public TextHolder() {
    }

    public TextHolder(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
