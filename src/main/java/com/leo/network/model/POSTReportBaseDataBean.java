package com.leo.network.model;

public class POSTReportBaseDataBean {
    /**
     * Used as data.issue inside POSTReportBaseBean. File reports put issue at the top level in
     * ReportParam.
     */
    public String issue ;//	是	举报理由
}
