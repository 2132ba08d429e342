/*
 * Reuses the login layout with its extra links and clear icons hidden, and shows a background from
 * the "bg" extra or a default drawable. The OK button is enabled only while both fields hold text.
 * A click checks the trimmed, lowercased e-mail against emailPattern, shows loading, and calls
 * AccountClient.register with this activity as the callback. onResult always restores the button
 * first. Only a 200 response with success goes on to record the login type, save the account, post
 * an AdConfig and register a push token, and then the activity finishes.
 */
package com.leo.privacyshare.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.imageloader.ImageLoader;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.widget.LoadingButton;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;

import java.util.Locale;

import rx.Subscription;

/**
 * E-mail sign-up on the login screen's layout (its sign-up and forgot-password links hidden).
 * A created account is logged in like an e-mail login and, having no nickname yet, goes on to
 * profile setup.
 */
public class SignupActivity extends BaseActivity implements AccountClient.ResultCallback {
    private final String emailPattern = "^[a-z0-9]+([._\\\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+\\.){1,63}[a-z0-9]+$";
    private EditText accountInput;
    private EditText passwordInput;
    private LoadingButton signupButton;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ImageView bgImage = (ImageView) findViewById(R.id.login_activity_bg);
        String bgUrl = getIntent().getStringExtra("bg");
        if (!TextUtils.isEmpty(bgUrl)) {
            ImageLoader.getInstance().displayImage(bgUrl, bgImage, ImageOptions.fadeOptions());
        } else {
            bgImage.setImageResource(R.drawable.splash_bg);
        }
        findViewById(R.id.signUp).setVisibility(View.GONE);
        findViewById(R.id.forget_txt).setVisibility(View.GONE);
        findViewById(R.id.accountClearIcon).setVisibility(View.GONE);
        findViewById(R.id.passwordClearIcon).setVisibility(View.GONE);
        accountInput = (EditText) findViewById(R.id.accountTxt);
        passwordInput = (EditText) findViewById(R.id.passwordTxt);
        signupButton = (LoadingButton) findViewById(R.id.loginButton);
        // The button starts idle and disabled until the watcher sees text in both fields.
        signupButton.setStatus(LoadingButton.Status.IDLE);
        signupButton.setBackGroud(R.drawable.login_btn_bg_enable);
        signupButton.setBtnText("OK");
        signupButton.setEnabled(false);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One watcher serves both fields and rechecks both lengths on any edit. Length
                // counts spaces, so a field of blanks enables the button, but the trimmed e-mail
                // then fails the pattern.
                signupButton.setEnabled(accountInput.length() > 0 && passwordInput.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        accountInput.addTextChangedListener(watcher);
        passwordInput.addTextChangedListener(watcher);
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = accountInput.getText().toString().trim();
                // Locale.ROOT keeps case conversion independent of the device language, so
                // locale-specific rules such as the Turkish dotless i cannot alter the address.
                if (!email.toLowerCase(Locale.ROOT).matches(emailPattern)) {
                    Toast.makeText(getApplicationContext(), R.string.email_invalid_format, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Disabling the button while loading blocks repeated taps from sending a second
                // registration. The password is passed untrimmed.
                signupButton.setStatus(LoadingButton.Status.LOADING);
                signupButton.setEnabled(false);
                AccountClient.getInstance().register(email, passwordInput.getText().toString(), SignupActivity.this);
            }
        });
    }

    @Override
    public void onResult(int code, boolean succeed, String reason) {
        // The button is reset before any check, so every outcome, including a failure, leaves it
        // usable again.
        signupButton.setStatus(LoadingButton.Status.IDLE);
        signupButton.setEnabled(true);
        // A response code other than 200 is shown as a connection failure. A 200 response with
        // succeed false is shown as a creation failure.
        if (code != 200) {
            Toast.makeText(this, R.string.internet_connect_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!succeed) {
            Toast.makeText(this, R.string.login_create_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        SettingsStore.getInstance().setLoginType(0);
        AccountClient.getInstance().saveToPreferences();
        RxBus.getInstance().post(new AdConfig());
        // isGooglePlayServicesAvailable returns 0 when the services are usable. Otherwise an empty
        // token is registered.
        String token = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == 0
                ? FirebaseInstanceId.getInstance().getToken() : "";
        // The registration result is not observed here; the default subscriber just receives it.
        MessageApi.registerToken2(token, new XbaseSubscriber<OkJson<String>>());
        // Profile setup is started before finish, so the sign-up screen leaves the back stack in
        // both cases.
        if (TextUtils.isEmpty(AccountClient.getInstance().getAccount().getNickName())) {
            startActivity(new Intent(this, UserInfoActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }
}
