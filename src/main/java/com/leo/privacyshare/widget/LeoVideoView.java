package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The app's VideoView for the player screen, declared in layouts by this name.
 */
public class LeoVideoView extends VideoView {
    public LeoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
