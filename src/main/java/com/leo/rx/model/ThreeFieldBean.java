/*
 * Plain bean with three string properties, label, path and content, each with a getter and a
 * setter. All three start null and nothing validates them.
 */
package com.leo.rx.model;

public class ThreeFieldBean {
    private String label;
    private String path;
    private String content;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
