/*
 * Shows a full-screen, bottom-anchored share popup over a given view and turns its button taps
 * into ActionListener calls. The constructor inflates the content with the application context and
 * wires the primary button. It adds a WhatsApp row only when that package is installed, then
 * appends the final row, whose button maps to onCancelAction. show() displays the popup and plays
 * an enter animation on the inner container; hide() plays an exit animation and dismisses the
 * window only when that animation ends. setListener may be called before or after show, since each
 * click reads the field at that moment.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.leo.privacyshare.App;
import com.leo.privacyshare.utils.AppCommonUtils;

@SuppressWarnings("deprecation")
public final class SharePopup2 implements View.OnClickListener {
    private ActionListener listener;
    private PopupWindow popupWindow;
    private View anchorView, contentView, container;
    private LinearLayout buttonContainer;
    private Context context;

    public SharePopup2(View v) {
        anchorView = v;
        context = App.getInstance().getApplicationContext();

        // Inflated with a null parent, so the layout root's own layout params are not applied; the
        // PopupWindow's MATCH_PARENT size governs instead.
        contentView = LayoutInflater.from(context).inflate(2130903209, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        container = contentView.findViewById(2131493083);
        buttonContainer = (LinearLayout) contentView.findViewById(2131493504);

        View primaryButton = contentView.findViewById(2131493515);
        primaryButton.setOnClickListener(this);

        // The WhatsApp button is only offered when WhatsApp is installed
        if (AppCommonUtils.isPackageInstalled(context, "com.whatsapp")) {
            // Attaching to buttonContainer appends this row ahead of the one inflated below, so
            // the WhatsApp row sits above it.
            LayoutInflater.from(context).inflate(2130903197, buttonContainer, true);
            buttonContainer.findViewById(2131493493).setOnClickListener(this);
        }
        LayoutInflater.from(context).inflate(2130903196, buttonContainer, true);
        contentView.findViewById(2131493492).setOnClickListener(this);

        popupWindow.setAnimationStyle(2131230955);
        // Focusable so the popup receives key events; the back-key listener below depends on this.
        popupWindow.setFocusable(true);

        contentView.setOnClickListener(this);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP means one back press hides once; returning false leaves
                // the event unconsumed.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            hide();
                            break;
                    }
                }
                return false;
            }
        });
    }

    public final void show() {
        popupWindow.update();
        popupWindow.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        Animation animation = AnimationUtils.loadAnimation(context, 2130968594);
        container.startAnimation(animation);
    }


    /**
     * Dismissal waits for onAnimationEnd, so isShowing() stays true while the exit animation runs.
     */
    public final void hide() {
        Animation animation = AnimationUtils.loadAnimation(context, 2130968593);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                popupWindow.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(animation);
    }

    public final boolean isShowing() {
        return popupWindow.isShowing();
    }

    @Override
    public final void onClick(View v) {
        // None of the listener branches hide the popup, so the listener must call hide() if it
        // should close. Each branch does nothing when no listener is set.
        switch (v.getId()) {
            case 2131493515:
                if (listener != null) {
                    listener.onPrimaryAction();
                }
                break;
            case 2131493493:
                if (listener != null) {
                    listener.onWhatsAppAction();
                }
                break;
            case 2131493492:
                if (listener != null) {
                    listener.onCancelAction();
                }
                break;
            case 2131493292:
                hide();
                break;
        }
    }

    public final void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public interface ActionListener {
        void onPrimaryAction();

        void onWhatsAppAction();

        void onCancelAction();
    }
}
