package com.leo.network.param;

import com.google.gson.a.c;

public class LoginParam {

    /**
     * Body for the email overload of useLogin.
     */
    @c(a = "email")
    public String email;

    @c(a = "password")
    public String password;
}
