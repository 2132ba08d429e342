/*
 * Presents a titled bottom sheet of four choices, one marked as selected, and reports a tap as a
 * 1-based index to a Callback. showAt highlights the current choice before sliding the container
 * up; a tap selects that item, reports it, and then hides the sheet. hide runs a slide-down
 * animation and dismisses the window in its end callback, so any OnDismissListener fires only
 * after that animation. A background tap or a released back key also hides the sheet.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

public final class ShareMenuPopup implements View.OnClickListener {

    private final String tag = TitledListPopup.class.getSimpleName();

    private View        anchor;
    private Context     context;
    private PopupWindow popupWindow;
    private View        contentView;
    private View        container;
    private TextView titleView;
    private TextView firstItem;
    private TextView secondItem;
    private TextView thirdItem;
    private TextView fourthItem;

    /**
     * onClick calls this without a null check, so setCallback must run before any item can be
     * tapped.
     */
    private Callback listener;

    public interface Callback {
        void onItemSelected( int index );
    }

    public ShareMenuPopup( View anchorView ) {
        this.anchor = anchorView;
        this.context = App.getInstance().getApplicationContext();
        contentView = LayoutInflater.from( context ).inflate( R.layout.pup_sharemenu_layout, null );
        container = contentView.findViewById( R.id.popUpContainer );
        // The window is full-screen, so the content view can catch taps outside the container.
        popupWindow = new PopupWindow( contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true );
        titleView = (TextView) contentView.findViewById( R.id.title_name );
        popupWindow.setAnimationStyle( R.style.Animation_TitledListPopUp );
        firstItem = (TextView) contentView.findViewById( R.id.firstItem );
        firstItem.setOnClickListener( this );
        secondItem = (TextView) contentView.findViewById( R.id.secondItem );
        secondItem.setOnClickListener( this );
        thirdItem = (TextView) contentView.findViewById( R.id.thirdItem );
        thirdItem.setOnClickListener( this );
        fourthItem = (TextView) contentView.findViewById( R.id.fourthItem );
        fourthItem.setOnClickListener( this );
        popupWindow.setFocusable( true );

        // The root has its own listener instead of onClick, so a background tap hides the sheet
        // without reporting a choice.
        contentView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        hide();
                    }
                }
        );

        contentView.setOnKeyListener(
                new View.OnKeyListener() {
                    @Override
                    public boolean onKey( View v, int keyCode, KeyEvent event ) {
                        // Acts only on the release of back; returning false lets the event
                        // continue.
                        if ( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK ) {
                            hide();
                        }
                        return false;
                    }
                }
        );
    }

    /**
     * Indexes 1 to 4 select firstItem to fourthItem; any other value keeps the previous selection,
     * so showAt(0) leaves whatever was highlighted last.
     */
    public final void showAt(int index) {
        switch ( index ) {
            case 1:
                selectItem( firstItem );
                break;

            case 2:
                selectItem( secondItem );
                break;

            case 3:
                selectItem( thirdItem );
                break;

            case 4:
                selectItem( fourthItem );
                break;
        }

        popupWindow.update();
        popupWindow.showAtLocation( anchor, Gravity.BOTTOM, 0, 0 );
        Animation animation = AnimationUtils.loadAnimation( context, R.anim.up_in_250ms );
        // Only the container is animated; the full-screen window itself appears at once.
        container.startAnimation( animation );
    }

    /**
     * The window stays open until the down_out animation ends; dismiss and then the
     * OnDismissListener follow in onAnimationEnd.
     */
    public final void hide() {
        Animation animation = AnimationUtils.loadAnimation( context, R.anim.down_out_250ms );
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart( Animation animation ) {
                    }

                    @Override
                    public void onAnimationEnd( Animation animation ) {
                        popupWindow.dismiss();
                    }

                    @Override
                    public void onAnimationRepeat( Animation animation ) {
                    }
                }
        );
        container.startAnimation( animation );
    }

    public final void setTitle( String title ) {
        titleView.setText( title );
    }

    /**
     * Fires after hide's exit animation ends, not when the tap happens.
     */
    public final void setOnDismissListener( PopupWindow.OnDismissListener listener ) {
        popupWindow.setOnDismissListener( listener );
    }

    public final void setCallback( Callback callback ) {
        listener = callback;
    }

    /**
     * Registered only on the four items; the highlight is updated before the callback runs, and
     * the sheet hides after every tap.
     */
    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.firstItem:
                selectItem( firstItem );
                // The indexes match showAt, so the reported value can be passed back to showAt to
                // restore the highlight next time.
                listener.onItemSelected( 1 );
                break;

            case R.id.secondItem:
                selectItem( secondItem );
                listener.onItemSelected( 2 );
                break;

            case R.id.thirdItem:
                selectItem( thirdItem );
                listener.onItemSelected( 3 );
                break;

            case R.id.fourthItem:
                selectItem( fourthItem );
                listener.onItemSelected( 4 );
                break;
        }

        hide();
    }

    /**
     * Clears all four and then sets one, so exactly one item is ever selected.
     */
    private void selectItem( TextView item ) {
        firstItem.setSelected( false );
        secondItem.setSelected( false );
        thirdItem.setSelected( false );
        fourthItem.setSelected( false );

        item.setSelected( true );
    }
}
