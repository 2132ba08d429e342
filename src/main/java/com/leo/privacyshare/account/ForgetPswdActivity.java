/*
 * Screen that asks for an account email and requests a password reset for it. The submit button is
 * enabled only while the field is non-empty. A tap first checks the network, then matches the
 * lowercased text against emailPattern, and only a match sends the request through AccountClient.
 * The callback returns the button to idle and shows a dialog that closes only through its OK
 * button. After success OK also finishes the screen; after any failure the user stays to retry.
 */
package com.leo.privacyshare.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.leo.privacyshare.R;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.LoadingButton;
import com.leo.privacyshare.widget.dialog.ConfirmDialog2;

import java.util.Locale;

public class ForgetPswdActivity extends BaseActivity {

    /**
     * Package-visible and used by the watcher and the callbacks, so it must be assigned in
     * onCreate before any edit or click can arrive.
     */
    LoadingButton submitButton;

    private CommonTitleBar titleBar;
    private EditText emailInput;
    private final String emailPattern = "^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+\\.){1,63}[a-z0-9]+$";

    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            // Recomputed on every edit, so clearing the field disables the button again.
            if (!TextUtils.isEmpty(s.toString())) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    };

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // An offline tap only shows a toast; the button never enters the loading state.
            if (!NetworkUtil.isNetworkConnected()) {
                ToastUtils.showToast(R.string.str_no_net_work);
            } else {
                // Loading is shown before validation, so the invalid-format branch below must set
                // the button back to idle.
                submitButton.setStatus(LoadingButton.Status.LOADING);
                String email = emailInput.getText().toString();
                // Only the match uses the lowercased copy; the request itself gets the text as
                // typed.
                if (email.toLowerCase(Locale.ROOT).matches(emailPattern)) {
                    AccountClient.getInstance().resetPassword(email, new AccountClient.ResultCallback() {
                        @Override
                        public final void onResult(int code, boolean succeed, String result) {
                            // Reset on every result, ahead of any early return.
                            submitButton.setStatus(LoadingButton.Status.IDLE);
                            // A screen left while the request ran can show no dialog.
                            if (isFinishing()) {
                                return;
                            }
                            // Success needs code 200 and succeed true. Code 200 with succeed false
                            // and any other code both lead to the same not-registered failure
                            // dialog.
                            if(code==200) {
                                if(succeed){
                                    // Each outcome records its own event through SdkWrapper before
                                    // its dialog is built.
                                    SdkWrapper.onEvent("lgn_fgtpsw_email_true");
                                    final ConfirmDialog2 dialog = new ConfirmDialog2(ForgetPswdActivity.this);
                                    dialog.setTitleText("success");
                                    dialog.setMessageText(getString(R.string.str_request_send));
                                    dialog.setExtraText("OK");
                                    dialog.setOnConfirmListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int which) {
                                            // Confirming success closes this screen as well as the
                                            // dialog.
                                            finish();
                                            dialog.dismiss();
                                        }
                                    });
                                    // Together with the back-key listener, this leaves OK as the
                                    // only way out of the dialog.
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                        public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                            // Returning true consumes back so the dialog stays
                                            // open; other keys fall through to default handling.
                                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                                return true;
                                            else
                                                return false;
                                        }
                                    });
                                    dialog.show();
                                }else{
                                    SdkWrapper.onEvent("lgn_fgtpsw_email_false");
                                    final ConfirmDialog2 dialog = new ConfirmDialog2(ForgetPswdActivity.this);
                                    dialog.setTitleText(getString(R.string.FailedToResetPassword));
                                    dialog.setMessageText(getString(R.string.EmailNotRegistered));
                                    dialog.setExtraText("OK");
                                    dialog.setOnConfirmListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int which) {
                                            // A failure only dismisses the dialog, leaving the
                                            // typed email in place for another try.
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.setCanceledOnTouchOutside(false);
                                    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                        public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                                return true;
                                            else
                                                return false;
                                        }
                                    });
                                    dialog.show();
                                }
                            }else{
                                // A code other than 200 shows the same message as an address that
                                // was rejected.
                                SdkWrapper.onEvent("lgn_fgtpsw_email_false");
                                final ConfirmDialog2 dialog = new ConfirmDialog2(ForgetPswdActivity.this);
                                dialog.setTitleText(getString(R.string.FailedToResetPassword));
                                dialog.setMessageText(getString(R.string.EmailNotRegistered));
                                dialog.setExtraText("OK");
                                dialog.setOnConfirmListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                                        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                            return true;
                                        else
                                            return false;
                                    }
                                });
                                dialog.show();
                            }
                        }
                    });
                }else{
                    submitButton.setStatus(LoadingButton.Status.IDLE);
                    ToastUtils.showToast(R.string.email_invalid_format);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpsw);
        titleBar = (CommonTitleBar) findViewById(R.id.commonTitlebar);
        titleBar.setTitle("Forget Password");

        emailInput = (EditText) findViewById(R.id.inputEmail);
        emailInput.addTextChangedListener(emailWatcher);

        submitButton = (LoadingButton) findViewById(R.id.veriyEmailButton);
        submitButton.setBackGroud(R.drawable.corner_btn_solid_enable);
        submitButton.setTextColor(R.color.GL79);
        submitButton.setBtnText("OK");
        submitButton.setStatus(LoadingButton.Status.IDLE);
        // Starts disabled; emailWatcher enables it once the field holds text.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(submitClickListener);
    }
}
