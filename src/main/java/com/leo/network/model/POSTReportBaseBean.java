package com.leo.network.model;

/**
 * 举报栋目
 */
public class POSTReportBaseBean {
    /**
     * The report reason is nested inside data rather than placed beside bid.
     */
    public String bid ;//	是	栋目ID
    public POSTReportBaseDataBean data ;//	是	举报信息
}
