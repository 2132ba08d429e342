package com.leo.privacyshare.square;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holder view of an ad loaded from a URL; when the load times out the holder gives up and hides.
 */
public class ADHolderView extends FrameLayout {
    static final String TAG = ADHolderView.class.getSimpleName();

    String url;

    public ADHolderView(Context context) {
        super(context);
    }

    static void handleTimeout(ADHolderView holder) {
        holder.url = null;
        holder.setVisibility(View.GONE);
    }

    abstract class TimeoutCallback {
        TimeoutCallback() {
        }

        abstract void onTimeout();
    }
}
