/*
 * Email and password body, sent by the second useLogin overload.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class LoginParam {

    @SerializedName("email")
    public String email;

    @SerializedName("password")
    public String password;
}
