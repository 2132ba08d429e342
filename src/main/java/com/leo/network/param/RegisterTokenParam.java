/*
 * Body for registering the device push token, sent under the reg key.
 */
package com.leo.network.param;

import com.google.gson.annotations.SerializedName;

public class RegisterTokenParam {

    @SerializedName("reg")
    public String mToken;
}
