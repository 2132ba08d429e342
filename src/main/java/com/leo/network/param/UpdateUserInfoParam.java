/*
 * Profile update body for userUpdataInfo. Every field, gender and birthday included, is sent as a
 * string under its own key.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class UpdateUserInfoParam {

    @SerializedName("uid")
    public String uid;

    @SerializedName("aid")
    public String aid;

    @SerializedName("nickname")
    public String nickname;

    @SerializedName("gender")
    public String gender;

    @SerializedName("birthday")
    public String birthday;
}
