/*
 * Request body naming the message to delete, sent under the mid key.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class DeleteMessageParam {

    @SerializedName("mid")
    public String mId;
}
