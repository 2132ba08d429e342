/*
 * Runs a two-pass entry of a four-digit PIN and saves it through the lock manager when both passes
 * match. Digit and delete clicks fill or clear four dot views in order while appending to or
 * trimming firstPassword or confirmPassword, chosen by step. Filling the fourth dot calls
 * verifyPassword, which waits 200 ms and then either moves from the first pass to the second or
 * compares the two entries. On a match it saves the PIN and either shows a dialog whose dismissal
 * finishes the activity, or ends the flow directly. On a mismatch it shakes the tip and clears
 * only the confirmation. The reset button returns every field to the first pass.
 */
package com.leo.privacyshare.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.rx.RxBus;
import com.leo.rx.model.Counter;
import com.leo.privacyshare.R;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.LockSettingActivity;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;
import com.leo.privacyshare.widget.dialog.ConfirmDialog2;

public class PasswdSettingFragment extends BaseFragment implements DialogInterface.OnDismissListener, View.OnClickListener, ConfirmDialog.ChoiceListener {
	private static final int FIRST_TIME = 1;
	private static final int SECOND_TIME = 2;
	/**
	 * Selects which password string digits and deletes act on; it only moves from FIRST_TIME to
	 * SECOND_TIME inside verifyPassword and back on reset.
	 */
	private int step = FIRST_TIME;
	private String firstPassword = "";
	String confirmPassword = "";
	private Animation shakeAnimation;
	private boolean forceExit;
	private LockManager lockManager;
	private TextView key1;
	private TextView key2;
	private TextView key3;
	private TextView key4;
	private TextView key5;
	private TextView key6;
	private TextView key7;
	private TextView key8;
	private TextView key9;
	private TextView key0;
	private ImageView deleteKey;
	private TextView pinDot1;
	private TextView pinDot2;
	private TextView pinDot3;
	private TextView pinDot4;
	private TextView titleText;
	TextView tipText;
	private View resetView;
	private View inputLayout;

	/**
	 * Looks up the lock manager on first use and caches it, so every later call reuses the same
	 * instance.
	 */
	private LockManager getLockManager()
	{
		if(lockManager == null)
		{
			lockManager = (LockManager) ManagerFactory.get("mgr_lock");
		}
		return lockManager;
	}
	
	@Override
	protected final int getLayoutId()
	{
		return R.layout.fragment_setpassword;
	}

	@Override
	protected final void initViews()
	{
		key1 = (TextView) findView(R.id.tv_pinkey1);
		key2 = (TextView) findView(R.id.tv_pinkey2);
		key3 = (TextView) findView(R.id.tv_pinkey3);
		key4 = (TextView) findView(R.id.tv_pinkey4);
		key5 = (TextView) findView(R.id.tv_pinkey5);
		key6 = (TextView) findView(R.id.tv_pinkey6);
		key7 = (TextView) findView(R.id.tv_pinkey7);
		key8 = (TextView) findView(R.id.tv_pinkey8);
		key9 = (TextView) findView(R.id.tv_pinkey9);
		key0 = (TextView) findView(R.id.tv_pinkey0);

        deleteKey = (ImageView) findView(R.id.img_pinkey_del);

        key1.setOnClickListener(this);
        key2.setOnClickListener(this);
        key3.setOnClickListener(this);
        key4.setOnClickListener(this);
        key5.setOnClickListener(this);
        key6.setOnClickListener(this);
        key7.setOnClickListener(this);
        key8.setOnClickListener(this);
        key9.setOnClickListener(this);
        key0.setOnClickListener(this);
        deleteKey.setOnClickListener(this);
        deleteKey.setEnabled(false);

		pinDot1 = (TextView) findView(R.id.tv_pin_dot1);
		pinDot2 = (TextView) findView(R.id.tv_pin_dot2);
		pinDot3 = (TextView) findView(R.id.tv_pin_dot3);
		pinDot4 = (TextView) findView(R.id.tv_pin_dot4);

		resetView = findView(R.id.btn_resetpw);
		inputLayout = activity.findViewById(R.id.rl_pwinput);

		titleText = (TextView)findView(R.id.pw_title);
		tipText = (TextView)findView(R.id.pw_tip);

		resetView.setOnClickListener(this);

        // A lock type of -1 selects the first-entry title and six-digit tip; any other value shows
        // the request-password title with the layout's own tip.
        if(getLockManager().getLockType() == -1)
        {
            titleText.setText(R.string.lockscreen_input_password_first);
            tipText.setText(R.string.lockscreen_password_tip_six);
        }
        else
        {
            titleText.setText(R.string.set_requestpw_title);
        }

	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
            case R.id.tv_pinkey1:
                appendDigit("1");
                break;
            case R.id.tv_pinkey2:
                appendDigit("2");
                break;
            case R.id.tv_pinkey3:
                appendDigit("3");
                break;
            case R.id.tv_pinkey4:
                appendDigit("4");
                break;
            case R.id.tv_pinkey5:
                appendDigit("5");
                break;
            case R.id.tv_pinkey6:
                appendDigit("6");
                break;
            case R.id.tv_pinkey7:
                appendDigit("7");
                break;
            case R.id.tv_pinkey8:
                appendDigit("8");
                break;
            case R.id.tv_pinkey9:
                appendDigit("9");
                break;
            case R.id.tv_pinkey0:
                appendDigit("0");
                break;
            case R.id.img_pinkey_del:

                // Clears the highest filled dot, searching from dot 4 down to dot 1, so dots
                // always fill and empty as a stack. Delete is disabled again only when dot 1 is
                // cleared, because no dot is then left to remove.
                if (!pinDot4.getText().equals("")) {
                    pinDot4.setText("");
                } else if (!pinDot3.getText().equals("")) {
                    pinDot3.setText("");
                } else if (!pinDot2.getText().equals("")) {
                    pinDot2.setText("");
                } else if (!pinDot1.getText().equals("")) {
                    pinDot1.setText("");
                    deleteKey.setEnabled(false);
                }

                // Trims one character from the password of the current pass; the length check
                // keeps substring from failing on an empty string.
                if (step == FIRST_TIME) {
                    if (firstPassword.length() > 0)
                        firstPassword = firstPassword.substring(0, firstPassword.length() - 1);
                } else {
                    if (confirmPassword.length() > 0)
                        confirmPassword = confirmPassword.substring(0, confirmPassword.length() - 1);
                }

                break;
            case R.id.btn_resetpw:
                // Stops a shake that is running so its listeners cannot change the tip or clear
                // dots after the reset below has set up a fresh first pass.
                if (shakeAnimation != null && shakeAnimation.hasStarted()) {
                    shakeAnimation.cancel();
                    shakeAnimation.reset();
                }
                clearInput();
                step = FIRST_TIME;
                firstPassword = "";
                confirmPassword = "";
                if(getLockManager().getLockType() == -1)
                {
                    titleText.setText(R.string.lockscreen_input_password_first);
                }
                else
                {
                    titleText.setText(R.string.set_requestpw_title);
                }
                tipText.setText(R.string.lockscreen_password_tip_six);
                // The second pass hides the input layout and shows the reset view, so reset swaps
                // them back.
                inputLayout.setVisibility(View.VISIBLE);
                resetView.setVisibility(View.INVISIBLE);
                break;
            // A click on the view whose id equals this literal value runs the comparison directly,
            // without a fourth digit being typed.
            case 2131493410:
                verifyPassword();
                break;
		}
	}

    private void verifyPassword() // 匹配密码
    {
        // The 200 ms delay lets the fourth dot appear before the dots are cleared or the tip
        // shakes.
        pinDot1.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (step == FIRST_TIME) {
                    // The first pass keeps firstPassword and clears only the dots, so the second
                    // pass fills confirmPassword against it.
                    step++;
                    clearInput();
                    titleText.setText(R.string.lockscreen_input_password_second);
                    tipText.setText(R.string.lockscreen_password_tip_confirm);
                    deleteKey.setEnabled(false);
                    inputLayout.setVisibility(View.INVISIBLE);
                    resetView.setVisibility(View.VISIBLE);
                    return;
                }

                if (step == SECOND_TIME) {

                    // For example, "1234" then "1234" saves "1234"; "1234" then "1243" goes to the
                    // shake path below.
                    if (firstPassword.equals(confirmPassword)) {
                        getLockManager();
                        getLockManager().setPassword(firstPassword);
                        if(activity instanceof LockSettingActivity)
                        {
                            // With the lock enabled, the success dialog cannot be dismissed by an
                            // outside touch, and its dismissal reaches onDismiss, which finishes
                            // the activity. The early return skips the Counter post.
                            if(((LockSettingActivity)activity).isLockEnabled())
                            {
                                ConfirmDialog2 dialog = new ConfirmDialog2(activity);
                                dialog.setTitleText(activity.getString(R.string.set_requestpw_success_title));
                                dialog.setMessageText(activity.getString(R.string.set_requestpw_success_msg));
                                dialog.setOnDismissListener(PasswdSettingFragment.this);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();
                                return;
                            }
                            else
                            {
                                ((LockSettingActivity)activity).disableLockAndFinish();
                            }
                        }
                        // Reached after disableLockAndFinish, or when the host is not a
                        // LockSettingActivity.
                        RxBus.getInstance().post(new Counter());
                        return;
                    }

                    // The shake animation is loaded once and reused, so its listener is attached
                    // only once.
                    if (shakeAnimation == null) {
                        shakeAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake);
                        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Only the confirmation is discarded, so the user retypes it
                                // against the same first password.
                                confirmPassword = "";
                                tipText.setText(R.string.lockscreen_password_tip_not_match);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                clearInput();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                    }
                    tipText.startAnimation(shakeAnimation);
                }
            }
        }, 200);
    }

	/**
	 * Clears only the four dot views; neither password string nor the delete key state is touched.
	 */
	final void clearInput()
	{
		pinDot1.setText("");
		pinDot2.setText("");
		pinDot3.setText("");
		pinDot4.setText("");
	}

	private void appendDigit(String digit)
	{
		// Each branch fills the first empty dot and appends the digit to the current pass's
		// password, so the string always has as many characters as there are filled dots. When all
		// four dots are already filled, the digit is ignored.
		if (pinDot1.getText().toString().equals(""))
		{
			pinDot1.setText("*");
			// Only the first dot enables delete, because before it no dot exists to remove.
			deleteKey.setEnabled(true);

			if (step == FIRST_TIME)
				firstPassword = firstPassword + digit;
			else
				confirmPassword = confirmPassword + digit;
		}
		else if (pinDot2.getText().toString().equals(""))
		{
			pinDot2.setText("*");
			if (step == FIRST_TIME)
				firstPassword = firstPassword + digit;
			else
				confirmPassword = confirmPassword + digit;
		}
		else if (pinDot3.getText().toString().equals(""))
		{
			pinDot3.setText("*");
			if (step == FIRST_TIME)
				firstPassword = firstPassword + digit;
			else
				confirmPassword = confirmPassword + digit;
		}
		else if (pinDot4.getText().toString().equals(""))
		{
			pinDot4.setText("*");
			if (step == FIRST_TIME)
				firstPassword = firstPassword + digit;
			else
				confirmPassword = confirmPassword + digit;
			// Four digits, for example 1, 2, 3, 4, give "1234" and start the comparison.
			verifyPassword();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Called when the success dialog closes, so saving the password with the lock enabled ends
		// the host activity.
		activity.finish();
	}

	@Override
	public void onClick(int which)
	{
		// Choice 0 has no effect; choice 1 only sets forceExit.
		switch (which)
		{
		case 0:
			break;
		case 1:
			forceExit = true;
			break;
		}
	}

}
