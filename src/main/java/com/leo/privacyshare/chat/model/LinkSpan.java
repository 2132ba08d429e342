/*
 * A clickable span that draws its text in the paint's link color with no underline and does
 * nothing when clicked.
 */
package com.leo.privacyshare.chat.model;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class LinkSpan extends ClickableSpan{

	@Override
	public void updateDrawState(TextPaint ds) {
	    ds.setColor(ds.linkColor);
	    ds.setUnderlineText(false);
	}  
	@Override
	public void onClick(View widget) {
	    // 点击不做处理
	}

}
