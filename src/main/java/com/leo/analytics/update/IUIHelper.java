package com.leo.analytics.update;

/**
 * The screen side of the update engine: UpdateManager reports states and progress here.
 */
public interface IUIHelper {

    void setManager(UpdateManager manager);

    void onNewState(int type, int param);

    void onProgress(int completeSize, int totalSize);

    void onUpdateChannel(int channel);

    int getLayoutType();

    int getLayoutParam();

    void onBusy();
}
