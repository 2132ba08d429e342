package com.leo.network.model;

/**
 * 分页信息
 */

public class JSONPageInfoBean {
    /*
            <response>.data.page.totalCount: (success)total number of files sutisfying the query<所有响应>.
            <response>.data.page.page: (success)current page number<所有响应>.
            <response>.data.page.page_size: (success)page size<所有响应>.
     */
    public int totalCount ;
    /**
     * Same names as the page and page_size queries of getBaseDetailByPage.
     */
    public int page ;
    public int page_size ;
}
