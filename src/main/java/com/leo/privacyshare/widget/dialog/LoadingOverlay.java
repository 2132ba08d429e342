/*
 * Blocks interaction with an activity by adding an inflated overlay view on top of the activity's
 * content FrameLayout. show and hide add or remove that single view. isShowing checks whether the
 * view currently has a parent, so repeated show or hide calls do nothing.
 */
package com.leo.privacyshare.widget.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.leo.privacyshare.R;

/**
 * Overlay view placed over the activity content that swallows clicks.
 *
 */
public final class LoadingOverlay {

    private View overlayView;

    private ViewGroup parentView;

    public LoadingOverlay(Activity activity){
        FrameLayout container =  (FrameLayout)activity.findViewById(android.R.id.content);
        // Passing the container with attachToRoot set to false gives the view layout params from
        // the container without adding it yet.
        overlayView = LayoutInflater.from(activity).inflate(R.layout.std_dialog_async, container, false);
        // The empty click listener makes the overlay consume taps so they do not reach the views
        // beneath it.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        this.parentView = container;
    }

    public final void show() {
        if (!isShowing()) {
            parentView.addView(overlayView);
        }
    }

    /**
     * Set the overlay background; the flag is not used.
     *
     * @param dimmed
     */
    public final void setDimmed(boolean dimmed) {
        overlayView.setBackgroundResource(R.color.activity_background);
    }

    public final boolean isShowing() {
        // A parent means the view is attached. This check keeps show from adding the same view
        // twice, which ViewGroup.addView would reject with an exception.
        return overlayView.getParent() != null;
    }

    public final void hide() {
        if (isShowing()) {
            parentView.removeView(overlayView);
        }
    }
}
