/*
 * Collects the old password and a new password typed twice, and sends a change request through
 * AccountClient. The shared inputWatcher enables the submit button only while all three fields are
 * non-empty. A click checks the network and that the two new entries match, then starts the
 * request and puts the button into its loading state. changePasswordCallback reports the outcome
 * with a toast, returns the button to idle, and closes the screen only on success.
 */
package com.leo.privacyshare.Settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.LoadingButton;

public class ChangePassword extends BaseActivity {

	/**
	 * Log tag passed to AppLog when a request is sent.
	 */
	static final String TAG = ChangePassword.class.getSimpleName();
    EditText oldPasswordInput;
    EditText newPasswordInput;
    EditText confirmPasswordInput;
    LoadingButton submitButton;
	private CommonTitleBar titleBar;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changepassword);
		titleBar = findViewById(R.id.changepassword_title);
		titleBar.setTitle(R.string.account_changepassword);
        oldPasswordInput = findViewById(R.id.enter_old_pass);
        oldPasswordInput.setFocusable(true);
        oldPasswordInput.setFocusableInTouchMode(true);
        oldPasswordInput.requestFocus();
        // inputWatcher is a field initializer, so it already exists when onCreate attaches it to
        // all three fields.
        oldPasswordInput.addTextChangedListener(inputWatcher);
        newPasswordInput = findViewById(R.id.enter_new_pass);
        newPasswordInput.addTextChangedListener(inputWatcher);
        confirmPasswordInput = findViewById(R.id.confirm_new_pass);
        confirmPasswordInput.addTextChangedListener(inputWatcher);
		submitButton = findViewById(R.id.btn_changepassword);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isNetworkConnected()) {
                    // The two new entries must match exactly, character for character; the old
                    // password is only checked by the server side of the request.
                    if (newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                        String oldPassword = oldPasswordInput.getText().toString();
                        String newPassword = newPasswordInput.getText().toString();
                        AppLog.verbose(TAG, "change password requested");
                        // The result arrives through changePasswordCallback, which also resets the
                        // loading state set on the next line.
                        AccountClient.getInstance().changePassword(oldPassword, newPassword, changePasswordCallback);
                        submitButton.setStatus(LoadingButton.Status.LOADING);
                    } else {

                        Toast.makeText(ChangePassword.this,
                                R.string.account_inconsistent_psw_hint,
                                Toast.LENGTH_SHORT).show();

                        // Clearing both fields fires inputWatcher, which disables submit until
                        // both are typed again; the old password is kept.
                        newPasswordInput.setText("");
                        confirmPasswordInput.setText("");
                        newPasswordInput.setFocusable(true);
                        newPasswordInput.setFocusableInTouchMode(true);
                        newPasswordInput.requestFocus();
                    }
                } else {
                    Toast.makeText(ChangePassword.this, R.string.network_connect_error,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Submit starts disabled, because inputWatcher only runs once text changes.
        submitButton.setEnabled(false);
		submitButton.setBtnText(getString(R.string.sidemenu_sure));
		submitButton.setStatus(LoadingButton.Status.IDLE);
	}
	AccountClient.ResultCallback changePasswordCallback
			= new AccountClient.ResultCallback() {
		@Override
		public void onResult(int method, boolean isSuccess, String message) {
			// Only a method value of 200 is checked for isSuccess; any other value gives the
			// network failure toast, and message is never read.
			if (method == 200) {
				if (isSuccess) {
					Toast.makeText(ChangePassword.this, getString(R.string.account_change_password_ok),
							Toast.LENGTH_SHORT).show();
					SdkWrapper.onEvent("stg_chgpsw_suc");
					// The screen closes only on success; on failure it stays open with the typed
					// values kept so the user can retry.
					ChangePassword.this.finish();
				} else {
					Toast.makeText(ChangePassword.this, getString(R.string.account_change_password_fail),
							Toast.LENGTH_SHORT).show();
					SdkWrapper.onEvent("stg_chgpsw_fail");
				}
			} else {
				Toast.makeText(ChangePassword.this, getString(R.string.account_network_change_psw_fail),
						Toast.LENGTH_SHORT).show();
			}
			// The button returns to idle on every branch, ending the loading state started in the
			// click handler.
			submitButton.setStatus(LoadingButton.Status.IDLE);
		}
	};


    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String oldPassword = oldPasswordInput.getText().toString();
            String newPassword = newPasswordInput.getText().toString();
            String confirmPassword = confirmPasswordInput.getText().toString();
            // This only checks that the fields are non-empty; whether the new entries match is
            // checked on click.
            if (TextUtils.isEmpty(oldPassword)
                    || TextUtils.isEmpty(newPassword)
                    || TextUtils.isEmpty(confirmPassword)) {
                submitButton.setEnabled(false);
            } else {
                submitButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
}
