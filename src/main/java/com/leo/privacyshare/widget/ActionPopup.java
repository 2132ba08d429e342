/*
 * Shows a wrap-content bottom panel with two fixed actions and an optional third, and reports each
 * tap, each appearance and each dismissal through one Listener. show inflates either the caller's
 * layout or the default panel, wires the buttons, and places the window at the bottom centre of
 * the parent view; calling show while the window is up does nothing. The popup field is shared by
 * show, the button handlers and dismiss, and a popup that has been dismissed is rebuilt on the
 * next show. The arrow view passed to show is rotated back to zero when the panel closes.
 */
package com.leo.privacyshare.widget;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.DensityUtils;

public final class ActionPopup {

    public interface Listener {
        void onDisplay();
        void firstItemAction();
        void secondItemAction();
        void thirdItemAction();
        void onDismiss();
    }

    /**
     * Null until the first show and again after dismiss; the button handlers read it when tapped,
     * so they close whichever window is current.
     */
    TransparentPopupWindow popup;
    Listener               listener;
    private Activity activity;
    private int      state = 0;
    /**
     * Set during show from the inflated layout; it stays null when that layout has no
     * R.id.optionalBtn.
     */
    private TextView optionalItem;

    /**
     * An optionalLayout of zero or below selects the default panel, and selfOffset is in dp: with
     * bottom gravity, a selfOffset of 48 becomes that many dp in pixels above the bottom edge.
     */
    public final void show( final Activity a, final View parent, final View arrow, int optionalLayout, int selfOffset ) {
        
        // Returning early leaves the live window and its listeners untouched, so repeated calls
        // cannot stack panels.
        if ( popup != null
             && popup.isShowing()
             ) return;

        // a popup that is no longer showing is rebuilt from scratch
        if ( null != popup ) {
            popup = null;
        }

        activity = a;

        if ( null == popup ) {
            LinearLayout partialSharePopupView;
            LayoutInflater inflater = LayoutInflater.from( App.getInstance() );

            if ( optionalLayout > 0 ) {
                // A custom layout must have a LinearLayout root and contain R.id.sharePop and
                // R.id.moveToPop, because the cast and the two click bindings below need them.
                partialSharePopupView = (LinearLayout) inflater.inflate( optionalLayout, null );
            } else {
                partialSharePopupView = (LinearLayout) inflater.inflate( R.layout.selection_bottom_panel, null );
            }
            LinearLayoutManager layoutManager = new LinearLayoutManager( activity );
            layoutManager.setOrientation( LinearLayoutManager.HORIZONTAL );

            ( (TextView) partialSharePopupView.findViewById( R.id.sharePop ) ).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            // Dismiss is requested before the callback, so every item tap also
                            // closes the panel and leads to the dismiss listener's onDismiss.
                            popup.dismiss();
                            if ( listener != null ) listener.firstItemAction();
                        }
                    }
            );

            ( (TextView) partialSharePopupView.findViewById( R.id.moveToPop ) ).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            popup.dismiss();
                            if ( listener != null ) listener.secondItemAction();
                        }
                    }
            );

            // The optional button is wired only if the layout has one, and it keeps the layout's
            // own visibility until showOptionalItem.
            optionalItem = (TextView) partialSharePopupView.findViewById( R.id.optionalBtn );
            if ( optionalItem != null ) {
                optionalItem.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                popup.dismiss();
                                if ( listener != null ) listener.thirdItemAction();
                            }
                        }
                );
            }

            popup = new TransparentPopupWindow(
                    partialSharePopupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            );

            popup.setFocusable( true );
            // Touches outside close the window, which runs the dismiss listener attached below.
            popup.setOutsideTouchable( true );
        }

        popup.update();
        popup.setAnimationStyle( R.style.Animation_Popup );
        popup.showAtLocation(
                parent,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                0,
                DensityUtils.dpToPx( activity, selfOffset )
        );

        // onDisplay fires right after the window is placed, before the dismiss listener is
        // attached.
        if ( listener != null ) listener.onDisplay();

        // Attached on every show because the window is new each time; it animates the arrow back
        // over 300 ms and then notifies the listener, whether the close came from an outside
        // touch, an item tap or dismiss().
        popup.setOnDismissListener(
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        arrow.animate().rotation( 0.0f ).setDuration( 300 ).start();
                        if ( listener != null ) listener.onDismiss();
                    }
                }
        );
    }

    public final void dismiss() {
        if ( popup != null ) {
            // Clearing the field makes the next show build a fresh window.
            popup.dismiss();
            popup = null;
        }
    }

    public final void setListener( Listener l ) {
        listener = l;
    }

    public final void showOptionalItem() {
        // Precondition: show must already have run with a layout containing R.id.optionalBtn,
        // because optionalItem is assigned only there.
        optionalItem.setVisibility( View.VISIBLE );
    }
}
