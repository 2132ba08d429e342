package com.leo.network.param;

import com.google.gson.a.c;

public class DeleteMessageParam {

    /**
     * Body for deleteMessage, naming one message by mId.
     */
    @c(a = "mid")
    public String mId;
}
