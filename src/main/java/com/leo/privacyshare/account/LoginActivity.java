/*
 * Email and password sign-in screen. Two watchers and two focus listeners keep the clear icons and
 * the login button in step with the fields, and login is enabled only while both fields are
 * non-empty. A tap validates the trimmed, lowercased account against emailPattern, saves the email
 * in SettingsStore and calls AccountClient.login with this activity as the callback. onResult then
 * either completes sign-in or shows a toast with the reason, and it re-enables the button in every
 * case. Completing sign-in saves the account, posts an AdConfig on RxBus, registers a messaging
 * token, opens UserInfoActivity when no nickname is set, and finishes.
 */
package com.leo.privacyshare.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import rx.Subscription;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.imageloader.listener.FadeInDisplayer;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.LoadingButton;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;

import java.util.Locale;

public class LoginActivity extends BaseActivity implements View.OnClickListener, AccountClient.ResultCallback {
	static final String TAG = LoginActivity.class.getSimpleName();

	private LoadingButton loginButton;
	private EditText accountInput;
	private EditText passwordInput;
	private ImageView clearAccountIcon;
    private ImageView clearPasswordIcon;
	/**
	 * Callers lowercase with Locale.ROOT before matching, so capital letters in an address still
	 * pass.
	 */
	private final String emailPattern = "^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+\\.){1,63}[a-z0-9]+$";
    private Subscription subscription;
    /**
     * Background image URL from the launching intent's "bg" extra, handed on under the same key
     * when opening SignupActivity.
     */
    private String bgUrl;
    private boolean googleServiceAvailable = false;

    /**
     * Each password edit recomputes both the clear icon and the login button from the current text
     * of both fields.
     */
    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            String account = accountInput.getText().toString();
            String password = passwordInput.getText().toString();

            if(password.length()>0){
                clearPasswordIcon.setVisibility(View.VISIBLE);
            }else{
                clearPasswordIcon.setVisibility(View.GONE);
            }

            // Login needs both fields non-empty; accountWatcher applies the same rule, so an edit
            // to either field keeps the button correct.
            if(account.length()>0 && password.length()>0){
            	loginButton.setEnabled(true);
			}else{
				loginButton.setEnabled(false);
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }
    };

    TextWatcher accountWatcher = new TextWatcher() {
        @Override
        public final void onTextChanged(CharSequence s, int start, int before, int count) {
            String account = accountInput.getText().toString();
            String password = passwordInput.getText().toString();

            if(account.length()>0) {
                clearAccountIcon.setVisibility(View.VISIBLE);
            }else{
                clearAccountIcon.setVisibility(View.GONE);
            }

            if(account.length()>0 && password.length()>0){
                loginButton.setEnabled(true);
            }else{
                loginButton.setEnabled(false);
            }
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
        }
    };


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
        ImageView bgImage = (ImageView) findViewById(R.id.login_activity_bg);
        bgUrl = getIntent().getStringExtra("bg");

        // An empty or missing URL falls back to the bundled splash image, and a failed load shows
        // the same image through showImageOnFail.
        if(!TextUtils.isEmpty(bgUrl)) {
            ImageLoader.getSecondInstance().displayImage(bgUrl, bgImage,
                    new ImageOptions.Builder().showImageOnFail(R.drawable.splash_bg).cacheInMemory(true)
                            .cacheOnDisk(true).displayer(new FadeInDisplayer(500)).considerExifParams(true)
                            .bitmapConfig(Bitmap.Config.RGB_565).build());
        }else{
            bgImage.setImageResource(R.drawable.splash_bg);
        }

        clearAccountIcon = (ImageView) findViewById(R.id.accountClearIcon);
        clearPasswordIcon = (ImageView) findViewById(R.id.passwordClearIcon);
        loginButton = (LoadingButton) findViewById(R.id.loginButton);

        loginButton.setStatus(LoadingButton.Status.IDLE);
        // The listener reads accountInput and passwordInput, which are assigned further down; this
        // works because no click can arrive before onCreate returns.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Validation uses a trimmed lowercase copy, but the saved email and the login call
                // use the trimmed text with its case kept.
                if (accountInput.getText().toString().trim().toLowerCase(Locale.ROOT).matches(emailPattern)) {
                    loginButton.setStatus(LoadingButton.Status.LOADING);
                    SettingsStore.getInstance().setLoginUserEmail(accountInput.getText().toString().trim());
                    AccountClient.getInstance().login(accountInput.getText().toString().trim(),
                            passwordInput.getText().toString(), LoginActivity.this);
                    // Disabled while the request runs to block repeat taps; onResult enables it
                    // again.
                    loginButton.setEnabled(false);
                    InputMethodManager imm = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(LoginActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.email_invalid_format), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Starts disabled; the watchers enable it once both fields hold text.
        loginButton.setEnabled(false);
        loginButton.setTextColor(R.color.GL70);
        loginButton.setBackGroud(R.drawable.login_btn_bg_enable);
        loginButton.setBtnText("OK");

		accountInput = (EditText) findViewById(R.id.accountTxt);
		accountInput.addTextChangedListener(accountWatcher);
		passwordInput = (EditText) findViewById(R.id.passwordTxt);
		passwordInput.addTextChangedListener(passwordWatcher);
		// Prefills the last saved email. This must come after the listeners are added and
		// passwordInput is assigned, because setText fires accountWatcher, which reads
		// passwordInput. With the password still empty, the button stays disabled.
		accountInput.setText(SettingsStore.getInstance().getLoginUserEmail());
		// Puts the cursor at the end of the prefilled email.
		accountInput.setSelection(accountInput.getText().length());
		findViewById(R.id.signUp).setOnClickListener(this);
		findViewById(R.id.forget_txt).setOnClickListener(this);
        clearAccountIcon.setOnClickListener(this);
        clearPasswordIcon.setOnClickListener(this);

        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public final void onFocusChange(View view, boolean isFocused) {
                String account = accountInput.getText().toString();

                // The icon shows only while the field has focus and text, so leaving a field hides
                // its icon even though the watcher shows it on each edit.
                if(isFocused&&account.length()>0){
                    clearAccountIcon.setVisibility(View.VISIBLE);
                }else{
                    clearAccountIcon.setVisibility(View.GONE);
                }
            }
        });

        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public final void onFocusChange(View view, boolean isFocused) {
                String password = passwordInput.getText().toString();

                if(isFocused&&password.length()>0){
                    clearPasswordIcon.setVisibility(View.VISIBLE);
                }else{
                    clearPasswordIcon.setVisibility(View.GONE);
                }
            }
        });

        SdkWrapper.onEvent("lgn_show");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

        if(subscription!=null&&!subscription.isUnsubscribed())
            subscription.unsubscribe();
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accountClearIcon:
                accountInput.setText("");
                break;
            case R.id.passwordClearIcon:
                passwordInput.setText("");
                break;
            case R.id.signUp:
                // Sign-up replaces this screen and carries the background URL along;
                // forgot-password below opens on top, so back returns here.
                Intent lastIntent = new Intent(this, SignupActivity.class);
                lastIntent.putExtra("bg", bgUrl);
                startActivity(lastIntent);
                finish();
                break;
            case R.id.forget_txt:
                SdkWrapper.onEvent("lgn_fgtpsw");
                startActivity(new Intent(this, ForgetPswdActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
	public final void onResult(int code, boolean succeed, String result) {
        loginButton.setStatus(LoadingButton.Status.IDLE);
		if (code == 200) {
			if (succeed) {
                // Sets login type 0 in SettingsStore before the account is saved.
                SettingsStore.getInstance().setLoginType(0);
                SdkWrapper.onEvent("lgn_lgn_success");
                AccountClient.getInstance().saveToPreferences();

                RxBus.getInstance().post(new AdConfig());

                //update token
                String token = "";
                //check google service availability
                int result1 = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

                // Only result 0, GoogleApiAvailability's success value, fetches the Firebase
                // token; otherwise the empty string is registered.
                switch(result1){
                    case 0: // services available
                        googleServiceAvailable = true;
                        AppLog.verbose(TAG, "google service avaiable");
                        token = FirebaseInstanceId.getInstance().getToken();
                        break;
                    default:
                        break;
                }

                AppLog.verbose(TAG, "token = " + token);

                // Registration runs asynchronously; its reply is only logged and does not hold
                // back finish() below.
                MessageApi.Instance.registerToken2(token, new XbaseSubscriber(){
                    @Override
                    public final void onNext(Object object) {
                        OkJson okJson = (OkJson)object;
                        super.onNext(okJson);
                        AppLog.verbose(TAG, "okJson:", (String)okJson.data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });

                // An account without a nickname is sent to UserInfoActivity first; this screen
                // finishes either way.
                if(TextUtils.isEmpty(AccountClient.getInstance().getAccount().getNickName())){
                    startActivity(new Intent(this, UserInfoActivity.class));
                }

                finish();
			} else {
                SdkWrapper.onEvent("lgn_lgn_fail");

                // On rejection, result carries a code string: 461, 462 and 404 each have their own
                // message, and any other value gets the high-frequency failure toast.
                if("461".equals(result))
                    Toast.makeText(this, getString(R.string.str_account_login_error), Toast.LENGTH_SHORT).show();
                else if("462".equals(result))
                    Toast.makeText(this, getString(R.string.str_account_password_error), Toast.LENGTH_SHORT).show();
                else if("404".equals(result))
                    Toast.makeText(this, getString(R.string.str_account_not_exist), Toast.LENGTH_SHORT).show();
                else
                    ToastUtils.showToast(R.string.str_account_login_high_freq_fail);
			}
		} else {
            SdkWrapper.onEvent("lgn_lgn_fail");
            Toast.makeText(this, getString(R.string.internet_connect_failed), Toast.LENGTH_SHORT).show();
		}

        // Re-enabled on every path, including after a successful finish().
        loginButton.setEnabled(true);
	}
}
