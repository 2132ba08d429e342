/*
 * Dialog showing a heading and body text, with a cancel view that can be hidden. Tapping that view
 * calls cancel(), which also fires any cancel listener the caller set before the dialog is
 * dismissed.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public final class SimpleDialog extends BaseDialog {
    private Context context;
    private TextView headingText, bodyText, cancelButton;

    public SimpleDialog(Context context) {
        super(context, 2131231110);
        this.context = context.getApplicationContext();

        View view = LayoutInflater.from(this.context).inflate(2130903141, null);
        bodyText = (TextView) view.findViewById(2131493231);
        headingText = (TextView) view.findViewById(2131493266);
        cancelButton = (TextView) view.findViewById(2131493348);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                cancel();
            }
        });

        setContentView(view);
    }

    public final void setHeading(String content) {
        // Null leaves the layout's existing heading text, and setBody behaves the same way.
        if (content!= null) {
            headingText.setText(content);
        }
    }

    public final void setBody(String body) {
        if (body != null) {
            bodyText.setText(body);
        }
    }

    public final void setCancelVisible(boolean show) {
        // GONE removes the view from the layout rather than only hiding it, so it takes no space.
        cancelButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
