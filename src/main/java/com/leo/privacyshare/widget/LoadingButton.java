/*
 * Frame layout that stacks a centred TextView and a ProgressBar. setStatus switches which of the
 * two shows and turns clicks off while loading. The constructor builds both children and starts in
 * the idle state.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Button that shows its text when idle and a spinner while its action is running.
 */
public class LoadingButton extends FrameLayout {
    public enum Status {
        IDLE, LOADING
    }

    private final TextView textView;
    private final ProgressBar progressBar;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(progressBar, params);
        setStatus(Status.IDLE);
    }

    public void setStatus(Status status) {
        boolean loading = status == Status.LOADING;
        // The text goes INVISIBLE rather than GONE, so it still counts in measurement and a
        // wrap_content button does not shrink to the spinner.
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        textView.setVisibility(loading ? INVISIBLE : VISIBLE);
        // Clicks are disabled while loading, so a tap cannot start the action a second time.
        setClickable(!loading);
    }

    public void setBtnText(String text) {
        textView.setText(text);
    }

    /**
     * Takes a colour resource id, not a colour value, and resolves it through the resources.
     */
    public void setTextColor(int colorRes) {
        textView.setTextColor(getResources().getColor(colorRes));
    }

    public void setBackGroud(int drawableRes) {
        setBackgroundResource(drawableRes);
    }
}
