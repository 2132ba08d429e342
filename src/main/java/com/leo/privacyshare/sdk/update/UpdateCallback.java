/*
 * Reports finish, progress and layout changes to UpdateActivity.
 */
package com.leo.privacyshare.sdk.update;

public interface UpdateCallback {

    void onFinish();
    
    void  onProgress(int p, int t);
    
    void onLayoutChanged(int type, int param);
}
