/*
 * Callback that a renderer calls with itself; ClickableAdRenderer calls it when its close button
 * is pressed.
 */
package com.leo.ad.view;

public interface RenderCallback {

    void onRendered(NativeAdRenderer renderer);
}
