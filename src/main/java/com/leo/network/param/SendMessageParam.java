/*
 * Outgoing message body: the recipient under to, the message type, a timestamp under ts, and a
 * MessageContent whose shape depends on the type.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;
import com.leo.network.model.MessageContent;

public class SendMessageParam {

    @SerializedName("to")
    public String mUid;

    @SerializedName("msgType")
    public int mMessageType;

    @SerializedName("ts")
    public long mTs;

    @SerializedName("content")
    public MessageContent mContent;
}
