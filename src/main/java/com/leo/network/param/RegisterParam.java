package com.leo.network.param;

import com.google.gson.a.c;

public class RegisterParam {

    /**
     * Same fields as LoginParam, sent to /account/sign_up by userRegister.
     */
    @c(a = "email")
    public String email;

    @c(a = "password")
    public String password;
}
