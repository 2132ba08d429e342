package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class ThirdLoginParam {

    @SerializedName("sid")
    public String sid;//（可选） 可空以及临时账号

    @SerializedName("uid")
    public String uid;//（非空参数） 注册， 登录帐号ID，字符串，可以是数字也可英文字母或者混合

    /**
     * When set, src is one of fb, wx or sn. Nothing here checks the value.
     */
    @SerializedName("src")
    public String src;//（可空参数） 账号类型，取值范围为一下三个：fb、wx、sn（此项上传后台，选填)

    @SerializedName("avatar")
    public String avatar;//（可空参数） 头像地址，字符串，若无头像URL取编译代码中的默认头像URL

    @SerializedName("nickname")
    public String nickname;//（可空参数） 账号昵称，字符串
}
