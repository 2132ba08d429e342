/*
 * Gson target whose JSON "list" array is parsed directly into chat message objects.
 */
package com.leo.network.response;

import com.google.gson.annotations.SerializedName;
import com.leo.privacyshare.chat.model.ChatMessage;

import java.util.List;

public class MessageIndexResponse {
    @SerializedName("list")
    public List<ChatMessage> list;
}
