/*
 * Email and password body that userRegister posts to the sign-up endpoint.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class RegisterParam {

    @SerializedName("email")
    public String email;

    @SerializedName("password")
    public String password;
}
