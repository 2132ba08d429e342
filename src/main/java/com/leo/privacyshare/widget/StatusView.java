/*
 * Holds a status message with an optional top icon and an action button, both found as child views
 * when the layout finishes inflating. The public setters only change the text or icon of those two
 * views, so they must be called after inflation. The two private helpers fill in preset content
 * for the empty-result and no-network states.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;

public class StatusView extends RelativeLayout {
    /**
     * Shows the message text and also, through its top compound drawable, the status icon.
     */
    private TextView mErrorDesc = null; // 错误和说明
    private TextView mRefreshBtn = null; // the refresh button

    public StatusView(Context context) {
        super(context);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mErrorDesc = (TextView) findViewById(R.id.error_description);
        mRefreshBtn = (TextView) findViewById(R.id.refresh_btn);
    }

    public void setIcon(int drawableId) {
        Drawable drawable =  getResources().getDrawable(drawableId);
        // setCompoundDrawables draws a drawable only within bounds set beforehand, and the
        // intrinsic size keeps the icon at its natural size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mErrorDesc.setCompoundDrawables(null, drawable, null, null);
    }

    public String getErrorDesc() {
        // Returns the shown text as a plain String, whether it was set from a resource id or from
        // a string.
        return mErrorDesc.getText().toString();
    }

    public void setDescription(int textId) {
        mErrorDesc.setText(textId);
    }

    public void setStatusBtnText(@StringRes int textId) {
        mRefreshBtn.setText(textId);
    }

    public void setStatusBtnText(String t) {
        mRefreshBtn.setText(t);
    }

    /**
     * 设置错误页面内容，无内容时
     */
    private void setStateEmptyContent() {
        mErrorDesc.setText(R.string.error_hint_no_result);
    }

    /**
     *   设置无网络时页面
     */
    private void setStateNoNetwork() {
        Drawable drawable =  getResources().getDrawable(R.drawable.ic_no_network);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // Unlike setIcon, this state also adds a padding gap between the icon and the message.
        int padding = getResources().getDimensionPixelSize(R.dimen.progress_padding);
        mErrorDesc.setCompoundDrawables(null, drawable, null, null);
        mErrorDesc.setCompoundDrawablePadding(padding);
        mErrorDesc.setText(R.string.error_view_network_error_click_to_refresh);
    }
}
