package com.leo.network;

/**
 * The one setting that points every HTTP client of the app at another server: the system
 * property "xbase.server" (for example http://127.0.0.1:8080). When it is set, a URL on any
 * ".example" host is sent to that server with its path and query kept; when it is unset, URLs
 * are used as they are.
 */
public final class ServerSetting {
    private ServerSetting() {
    }

    public static String rewrite(String url) {
        String server = System.getProperty("xbase.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', scheme + 3);
        String host = url.substring(scheme + 3, pathStart < 0 ? url.length() : pathStart);
        int port = host.indexOf(':');
        if (port >= 0) {
            host = host.substring(0, port);
        }
        if (!host.endsWith(".example")) {
            return url;
        }
        return server + "/" + host + (pathStart < 0 ? "/" : url.substring(pathStart));
    }
}
