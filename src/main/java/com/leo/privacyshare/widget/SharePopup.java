/*
 * Shows a full-screen bottom sheet whose four share rows appear only for names in the given list,
 * and each row's button runs one of four click actions supplied by the caller. buildLayout
 * inflates a new layout and PopupWindow every time it runs, so the constructor and setItems both
 * replace every view field. A button tap runs its action and then dismisses the sheet; a tap on
 * the matching outer view or a released back key also closes it, with no exit animation.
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

import java.util.List;

public final class SharePopup implements View.OnClickListener {

    private View anchor;
    private Context context;
    private PopupWindow popupWindow;
    private View contentView;
    private View container;
    private List<String> items;

    private View firstRow;
    private View secondRow;
    private View thirdRow;
    private View fourthRow;

    private TextView firstButton;
    private TextView secondButton;
    private TextView thirdButton;
    private TextView fourthButton;

    /**
     * actionA to actionD map in that order to R.id.shareInstaBtn, R.id.shareMsgBtn,
     * R.id.shareVibBtn and R.id.moreBtn; onClick calls each without a null check, so any row that
     * can become visible needs its action.
     */
    private View.OnClickListener firstAction;
    private View.OnClickListener secondAction;
    private View.OnClickListener thirdAction;
    private View.OnClickListener fourthAction;


    /**
     * listP is a raw List used as List<String>, and it must be non-null because buildLayout reads
     * its size.
     */
    public SharePopup(View anchorP, List listP, View.OnClickListener actionA, View.OnClickListener actionB, View.OnClickListener actionC, View.OnClickListener actionD ) {
        this.anchor = anchorP;

        this.firstAction = actionA;
        this.secondAction = actionB;
        this.thirdAction = actionC;
        this.fourthAction = actionD;

        this.context = App.getInstance().getApplicationContext();
        items = listP;
        buildLayout();
    }

    /**
     * An open sheet is closed first because its window is about to be replaced; the caller must
     * call show again to display the new rows.
     */
    public final void setItems( List<String> items ) {
        if ( popupWindow.isShowing() ) {
            popupWindow.dismiss();
        }
        this.items = items;
        buildLayout();
    }

    private void buildLayout() {
        contentView = LayoutInflater.from( context ).inflate( R.layout.pop_share_layout_type_1, null );
        // The window is full-screen, so the content view around the rows can catch taps.
        popupWindow = new PopupWindow( contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true );
        container = contentView.findViewById(R.id.mainContent);

        firstButton = (TextView) contentView.findViewById( R.id.shareInstaBtn );
        thirdButton = (TextView) contentView.findViewById( R.id.shareVibBtn );
        secondButton = (TextView) contentView.findViewById( R.id.shareMsgBtn );
        fourthButton = (TextView) contentView.findViewById( R.id.moreBtn );

        firstRow = contentView.findViewById( R.id.shareInstaBtnRow );
        thirdRow = contentView.findViewById( R.id.shareVibBtnRow );
        secondRow = contentView.findViewById( R.id.shareMsgBtnRow );
        fourthRow = contentView.findViewById( R.id.moreBtnRow );

        // Every row starts hidden, so only names present in items show up.
        firstRow.setVisibility( View.GONE );
        secondRow.setVisibility( View.GONE );
        thirdRow.setVisibility( View.GONE );
        fourthRow.setVisibility( View.GONE );


        // Each name is compared with the app's string resources. A name matching none is ignored,
        // a duplicate shows the same row again, and an empty list leaves every row hidden; a list
        // holding the R.string.share_messages and R.string.share_more_option texts shows only the
        // second and fourth rows.
        if ( items.size() > 0 ) {
            for ( String name : items ) {
                if ( name.equals( App.getInstance().getString( R.string.share_ins ) ) ) {
                    firstRow.setVisibility( View.VISIBLE );
                } else if ( name.equals( App.getInstance().getString( R.string.share_messages ) ) ) {
                    secondRow.setVisibility( View.VISIBLE );
                } else if ( name.equals( App.getInstance().getString( R.string.share_viber ) ) ) {
                    thirdRow.setVisibility( View.VISIBLE );
                } else if ( name.equals( App.getInstance().getString( R.string.share_more_option ) ) ) {
                    fourthRow.setVisibility( View.VISIBLE );
                }
            }
        }

        firstButton.setOnClickListener( this );
        thirdButton.setOnClickListener( this );
        secondButton.setOnClickListener( this );
        fourthButton.setOnClickListener( this );

        popupWindow.setAnimationStyle( R.style.Animation_TitledListPopUp );
        popupWindow.setFocusable( true );

        // The root also goes through onClick, which closes the sheet only when the root's id is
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
        popupWindow.showAtLocation( anchor, Gravity.BOTTOM, 0, 0 );
        Animation animation = AnimationUtils.loadAnimation( context, R.anim.up_in_250ms );
        // Only the container slides up; the window itself appears at once.
        container.startAnimation( animation );
    }

    public final void hide() {
        // Closes immediately, without any reverse of show's animation.
        popupWindow.dismiss();
    }

    public final boolean isShowing() {
        return popupWindow.isShowing();
    }

    @Override
    public void onClick( View v ) {
        switch ( v.getId() ) {
            case R.id.default_list_psupup_outer:
                popupWindow.dismiss();
                break;

            case R.id.shareInstaBtn:
                // The action receives the tapped button view and runs before the sheet is
                // dismissed.
                firstAction.onClick( v );
                popupWindow.dismiss();
                break;

            case R.id.shareMsgBtn:
                secondAction.onClick( v );
                popupWindow.dismiss();
                break;

            case R.id.shareVibBtn:
                thirdAction.onClick( v );
                popupWindow.dismiss();
                break;

            case R.id.moreBtn:
                fourthAction.onClick( v );
                popupWindow.dismiss();
        }
    }
}
