package com.leo.network.model;

/**
 *  栋目删除、创建者将删除栋目
 */
public class POSTDeleteBaseBean {
    /**
     * Body for getBaseOperation, carrying the base id as its single field.
     */
    public String bid ;//	是	栋目ID
}
