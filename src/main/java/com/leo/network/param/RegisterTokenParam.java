package com.leo.network.param;

import com.google.gson.a.c;

public class RegisterTokenParam {

    /**
     * Carries the device push token for registerToken.
     */
    @c(a = "reg")
    public String mToken;
}
