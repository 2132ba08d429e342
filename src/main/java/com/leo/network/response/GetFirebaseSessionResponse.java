/*
 * Gson target carrying one string read from the JSON key "jwt".
 */
package com.leo.network.response;

import com.google.gson.annotations.SerializedName;

public class GetFirebaseSessionResponse {
    @SerializedName("jwt")
    public String jwt;
}
