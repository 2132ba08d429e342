/*
 * Wraps a POSTBaseBean so it serializes nested under a data key.
 */
package com.leo.network.model;

public class POSTBaseBeanWrap {
    public POSTBaseBeanWrap(POSTBaseBean data) {
        this.data = data;
    }

    public POSTBaseBean data;
}
