/*
 * Offers a full-screen bottom sheet with two move targets. The first item's label and icon switch
 * between the private and the public album according to the attribute, and a tap on it hands that
 * attribute to the Listener; a tap on the second item calls onSecondItemClick. show slides the
 * container up, and hide slides it down and dismisses the window only when that animation ends.
 * Item taps do not close the sheet, so the caller has to call hide; a root tap with the matching
 * id or a released back key hides it.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

public final class MoveToPopup implements View.OnClickListener {

    public interface Listener {
        public void onFirstItemClick( int attribute );
        public void onSecondItemClick();
    }

    private View anchor;
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private View container;
    private TextView firstItem;
    private TextView secondItem;

    /**
     * Null until setListener is called; item taps before that do nothing.
     */
    private Listener listener;
    // 18: private album, 17: public album
    private int attribute = 18;

    /**
     * The first item keeps the layout's default text and icon until setAttribute runs, even though
     * attribute starts at 18.
     */
    public MoveToPopup(View anchorView) {
        this.anchor = anchorView;
        this.context = App.getInstance().getApplicationContext();
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_move_to_layout, null);
        // The window is full-screen, so the content view around the container can catch taps
        // outside the items.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true );

        container = contentView.findViewById( R.id.mainContent );
        firstItem = (TextView) contentView.findViewById( R.id.move_to_first_item );
        firstItem.setOnClickListener( this );
        secondItem = (TextView) contentView.findViewById( R.id.move_to_second_item );
        secondItem.setOnClickListener( this );

        popupWindow.setAnimationStyle( R.style.Animation_TitledListPopUp );
        popupWindow.setFocusable( true );

        // Root taps reach onClick, which hides the sheet only when the root's id is
        // R.id.default_list_psupup_outer.
        contentView.setOnClickListener( this );
        contentView.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey( View v, int keyCode, KeyEvent event ) {
                        if ( event.getAction() == KeyEvent.ACTION_UP ) {
                            if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                                hide();
                            }
                        }
                        return false;
                    }
                }
        );
    }

    public final void show() {
        popupWindow.update();
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
        Animation animation = AnimationUtils.loadAnimation( context, R.anim.up_in_250ms );
        // Only the container is animated, so the items slide up while the full-screen window
        // appears at once.
        container.startAnimation(animation);
    }

    /**
     * The window stays open, and isShowing stays true, until the down_out animation ends and
     * onAnimationEnd dismisses it.
     */
    public final void hide() {
        Animation animation = AnimationUtils.loadAnimation( context, R.anim.down_out_250ms );
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        popupWindow.dismiss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                }
        );
        container.startAnimation(animation);
    }

    public final boolean isShowing() {
        // Also returns true while hide's exit animation is still running.
        return popupWindow.isShowing();
    }

    public final void setListener( Listener listenerParam ) {
        listener = listenerParam;
    }

    public final void setAttribute( int attributeParam ) {
        // Only 18 and 17 are accepted; any other value throws and leaves the current attribute and
        // text unchanged.
        if ( 18 == attributeParam
                || 17 == attributeParam
                ) {
            attribute = attributeParam;
            if ( attribute == 18 ) {
                firstItem.setText( R.string.private_album_tab_text );
                Drawable d = context.getResources().getDrawable( R.drawable.panel_button_private_album_normal );
                // Bounds must be set for setCompoundDrawables to draw the icon above the text.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                firstItem.setCompoundDrawables(null, d, null, null);
            } else {
                // With 17 the first item shows the move-to string and the public album icon.
                firstItem.setText( R.string.move_to_leopia );
                Drawable d = context.getResources().getDrawable( R.drawable.panel_button_public_album_normal );
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                firstItem.setCompoundDrawables(null, d, null, null);
            }
        } else {
            throw new IllegalArgumentException( "LeoMoveToPop setAttribute attribute must be ATTRIBUTE_PRIVATE_ALBUM or ATTRIBUTE_PUBLIC_ALBUM." );
        }
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            // Matches only a view with this id; apart from the two items, only the content view is
            // registered here.
            case R.id.default_list_psupup_outer:
                hide();
                break;
            case R.id.move_to_first_item:
                if ( listener != null ) {
                    // Passes the attribute set last, 18 by default, so the listener knows which
                    // album the first item stood for.
                    listener.onFirstItemClick( attribute );
                }
                break;
            case R.id.move_to_second_item:
                if ( listener != null ) {
                    listener.onSecondItemClick();
                }
                break;
        }
    }
}
