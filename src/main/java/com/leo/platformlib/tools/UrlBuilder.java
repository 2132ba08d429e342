/*
 * Appends query parameters to a URL through Android's Uri builder.
 */
package com.leo.platformlib.tools;

import android.net.Uri;

import java.util.Map;

public final class UrlBuilder {

    /**
     * The url with each param appended to its query, URL-encoded.
     */
    public static String build(String url, Map<String, String> params) {
        // Returns the url unchanged when no params are given.
        if (params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Keeps any existing query and adds each pair after it, in the map's iteration order.
            // A key that is already present is added again rather than replaced.
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }
}
