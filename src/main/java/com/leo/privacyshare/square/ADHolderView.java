/*
 * Hides an ad holder whose URL load timed out: a UrlTimeoutCallback keeps its holder, and
 * onTimeout logs the holder's url, then handleTimeout clears that url and sets the view GONE.
 */
package com.leo.privacyshare.square;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.leo.privacyshare.utils.AppLog;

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

    static final class UrlTimeoutCallback extends TimeoutCallback {
        final ADHolderView holder;

        UrlTimeoutCallback(ADHolderView view) {
            // TimeoutCallback is an inner class, so this static subclass names its enclosing
            // ADHolderView through view.super().
            view.super();
            this.holder = view;
        }

        @Override
        final void onTimeout() {
            // Logged before handleTimeout, because that call sets url to null.
            AppLog.debug(ADHolderView.TAG, "AD_LOG:loadUrl timeout:" + this.holder.url);
            ADHolderView.handleTimeout(this.holder);
        }
    }
}
