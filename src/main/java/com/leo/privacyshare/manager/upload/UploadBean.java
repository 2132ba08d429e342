/*
 * Holds a path and a timestamp; toString gives a log line such as "[UploadBean] ts = 5; path =
 * /a".
 */
package com.leo.privacyshare.manager.upload;

public class UploadBean {
    
    private static final String tag = UploadBean.class.getSimpleName();

    private long timestamp;
    private String path;
    
    public final void setPath(String p) {
        this.path = p;
    }
    
    public final void setTimestamp(long t) {
        this.timestamp = t;
    }
    
    public String toString() {
        return "[UploadBean]" + " ts = " + timestamp + "; path = " + path;
    }
}
