package com.leo.network.param;

import com.google.gson.a.c;

public class UpdateUserInfoParam {

    @c(a = "uid")
    public String uid;

    @c(a = "aid")
    public String aid;

    @c(a = "nickname")
    public String nickname;

    /**
     * A String here, unlike the int gender in BaseMemberBean.
     */
    @c(a = "gender")
    public String gender;

    @c(a = "birthday")
    public String birthday;
}
