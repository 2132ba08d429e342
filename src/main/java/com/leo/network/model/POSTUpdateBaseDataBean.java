package com.leo.network.model;

public class POSTUpdateBaseDataBean {
    public String name ;//	是	栋目名称
    public String desc ;//	否	栋目描述
    public boolean authUpload ;//	是	上传是否需要授权
    public boolean authPublic ;//	是	栋目授权是否公开，授权就是分享给好友，公开就是别人无需授权
    /**
     * A primitive boolean, so it stays false unless set.
     */
    public boolean isPrivate;
}
