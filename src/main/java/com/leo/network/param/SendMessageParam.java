package com.leo.network.param;

import com.google.gson.a.c;
import com.leo.network.model.MessageContent;

public class SendMessageParam {

    @c(a = "to")
    public String mUid;

    /**
     * The values -1 to 4 are listed on sendMessage, and the shape of mContent varies with them.
     */
    @c(a = "msgType")
    public int mMessageType;

    @c(a = "ts")
    public long mTs;

    @c(a = "content")
    public MessageContent mContent;
}
