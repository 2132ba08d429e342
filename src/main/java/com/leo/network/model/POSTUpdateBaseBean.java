package com.leo.network.model;

/**
 * 更改栋目信息
 */
public class POSTUpdateBaseBean {
    /**
     * Same bid-plus-data layout as the report body, with data holding the new values.
     */
    public String bid ;//	是	栋目ID，只有创建者可以更新
    public POSTUpdateBaseDataBean data ;//	是	栋目更新信息
}
