/*
 * Shows a login and signup entry screen with a slideshow of background images and captions, and
 * sends the user on to email login, signup, or Facebook and Twitter sign-in. onCreate builds the
 * list of Credentials on an io thread: a default entry from string resources, plus stored JSON
 * entries whose image files exist in a local directory. Back on the main thread it adds one
 * ImageView per entry to the flipper and starts a Handler loop that advances the slides. Social
 * sign-in goes through the AccountManager listener into AccountClient.loginWithThirdParty, whose
 * outcome returns to onResult. The load callback and the handler share accounts and currentIndex,
 * and bitmaps collects loaded images so onDestroy can recycle them.
 */
package com.leo.privacyshare.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;

import com.google.firebase.iid.FirebaseInstanceId;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.PrivacyConstants;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.account.protocol.Credentials;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.JsonParser;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;
import com.velvilix.mega.AccountManager;
import com.velvilix.mega.AccountProxy;
import com.velvilix.mega.LeoMegaConfig;
import com.velvilix.mega.MegaException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Acts as the click listener for all four buttons and as the AccountClient callback for
 * third-party login, so onResult is reached only through loginWithThirdParty in this class.
 */
public class LoginSignupGuidActivity extends BaseActivity implements View.OnClickListener, AccountClient.ResultCallback {
    private AccountManager snsManager;
    ViewFlipper flipper;
    TextView nameText;
    TextView descText;
    /**
     * Synchronized because it is filled on an io thread and read on the main thread. Each entry's
     * email fills the name caption, its password fills the description caption, and its token
     * holds the image URI. Exactly one flipper child is added per entry, in list order, so a
     * flipper child index is also an index into this list.
     */
    List<Credentials> accounts = Collections.synchronizedList(new ArrayList<Credentials>());
    /**
     * Set to null in onDestroy, which is why the image callback checks it before adding.
     */
    List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    /**
     * Index of the entry whose captions are shown next. It only grows and is used modulo the list
     * size, so it wraps around the slides.
     */
    int currentIndex = 0;
    private RelativeLayout container;
    private View loadingView;
    private Subscription subscription;
    private Subscription loadSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login_activity);
        findViewById(R.id.button_signup).setOnClickListener((View.OnClickListener) this);
        findViewById(R.id.button_login).setOnClickListener(this);
        findViewById(R.id.button_facebook).setOnClickListener(this);
        findViewById(R.id.button_twitter).setOnClickListener(this);
        nameText = (TextView) findViewById(R.id.text_name);
        descText = (TextView) findViewById(R.id.text_desc);
        flipper = (ViewFlipper) findViewById(R.id.view_flipper);
        container = (RelativeLayout) findViewById(R.id.container);
        loadingView = findViewById(R.id.loading);
        // Runs the list building once on an io thread and delivers a single signal to the main
        // thread, where the views are built.
        loadSubscription = Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                // The default entry always comes first and has an empty token, so its slide shows
                // the photo_default drawable.
                Credentials credentials = new Credentials();
                credentials.setEmail(getString(R.string.login_default_email));
                credentials.setPassword(getString(R.string.login_default_pwd));
                credentials.setToken("");
                accounts.add(credentials);
                // When nothing is stored, only the default entry is added. If the image directory
                // cannot be listed, listFiles returns null and every stored entry is dropped.
                String accountsJson = SettingsStore.getInstance().getLoginImage();
                if (!TextUtils.isEmpty(accountsJson)) {
                    try {
                        List<Credentials> temp = JsonParser.parseAccounts(new JSONArray(accountsJson));
                        File file = new File(PrivacyConstants.LOGIN_IMAGE_DIR);
                        File[] images = file.listFiles();
                        if (images != null) {
                            if (temp.size() == images.length) {
                                for (Credentials c : temp) {
                                    String name = c.getToken().substring(c.getToken().lastIndexOf("/") + 1);
                                    AppLog.verbose("login", "path = " + PrivacyConstants.LOGIN_IMAGE_DIR + "/" + name);
                                    c.setToken("file://" + PrivacyConstants.LOGIN_IMAGE_DIR + "/" + name);
                                }
                                accounts.addAll(temp);
                            } else {
                                // Keep only the entries whose image file is present on disk
                                List<String> names = new ArrayList<>();
                                for (File f : images) {
                                    names.add(f.getName());
                                }
                                for (Credentials c : temp) {
                                    String name = c.getToken().substring(c.getToken().lastIndexOf("/") + 1);
                                    if (names.contains(name)) {
                                        String path = "file://" + PrivacyConstants.LOGIN_IMAGE_DIR + "/" + name;
                                        AppLog.verbose("login", "path = " + PrivacyConstants.LOGIN_IMAGE_DIR + "/" + name);
                                        c.setToken(path);
                                        accounts.add(c);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // The exception can only come from parsing, which happens before any
                        // stored entry is added, so a bad JSON string leaves just the default
                        // entry.
                        e.printStackTrace();
                    }
                }
                // The emitted value carries no data; onNext reads the shared accounts list
                // instead.
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onCompleted() {
                unsubscribe();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object s) {
                // The slide transition animations are set before any child is added.
                flipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_up_in));
                flipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pull_up_out));
                // Every branch below adds exactly one view, which keeps flipper positions aligned
                // with list indices.
                for (final Credentials c : accounts) {
                    final ImageView imageView = new ImageView(getApplicationContext());
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageResource(R.drawable.photo_default);
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Empty tokens keep the default drawable. Other tokens are loaded
                    // asynchronously, and the placeholder set above stays until the loader
                    // succeeds or fails.
                    if (TextUtils.isEmpty(c.getToken())) {
                        imageView.setImageResource(R.drawable.photo_default);
                        flipper.addView(imageView);
                    } else {
                        ImageLoader.getInstance().displayImage(c.getToken(), imageView, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                AppLog.error("Login", "error++++++++++++++++++++++++++");
                                imageView.setImageResource(R.drawable.photo_default);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                imageView.setImageBitmap(loadedImage);
                                // A load can finish after onDestroy has nulled the list, and then
                                // the bitmap is not tracked.
                                if (bitmaps != null) {
                                    bitmaps.add(loadedImage);
                                }
                            }


                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                        flipper.addView(imageView);
                    }
                }
                // The slideshow starts only with two or more slides. Entry 0's captions are shown
                // at once, and the first tick comes after 1 second. With three entries the ticks
                // then show entries 1, 2, 0, 1 and so on.
                if (flipper.getChildCount() > 1) {
                    nameText.setText(getString(R.string.login_default_name, accounts.get(currentIndex).getEmail()));
                    descText.setText(getString(R.string.login_default_desc, accounts.get(currentIndex).getPassword()));
                    currentIndex++;
                    handler.sendEmptyMessageDelayed(1, 1000L);
                }
            }
        });
        snsManager = LeoMegaConfig.getAccountManager();
        snsManager.setListener(snsListener);
        SdkWrapper.onEvent("lgn_shw");
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default close transition with a slide-out-to-bottom animation.
        overridePendingTransition(0, R.anim.slide_bottom_exit);
    }

    /**
     * Holds the activity only weakly, so a pending delayed message does not keep a destroyed
     * activity in memory. The activity uses only message what 1.
     */
    private static final class WeakActivityHandler extends Handler {
        private final WeakReference<LoginSignupGuidActivity> activityRef;

        public WeakActivityHandler(LoginSignupGuidActivity activity) {
            this.activityRef = new WeakReference<LoginSignupGuidActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginSignupGuidActivity activity = activityRef.get();
            if (activity != null) {
                activity.flipper.showNext();
                // showNext wraps at the last child and currentIndex is taken modulo the list size.
                // Both start at 0 and advance together, so the captions match the slide on screen.
                activity.nameText.setText(activity.getString(R.string.login_default_name, activity.accounts.get(activity.currentIndex % activity.accounts.size()).getEmail()));
                activity.descText.setText(activity.getString(R.string.login_default_desc, activity.accounts.get(activity.currentIndex % activity.accounts.size()).getPassword()));
                activity.currentIndex++;
                // Reschedules itself every 6 seconds. The loop ends only when onDestroy removes
                // the message or the activity has been collected.
                activity.handler.sendEmptyMessageDelayed(1, 6000L);
            }
        }
    }

    /**
     * Created with the activity instance, so the weak reference points to it from the start.
     */
    WeakActivityHandler handler = new WeakActivityHandler(this);

    @Override
    protected void onDestroy() {
        // Stops the slideshow and the pending load before teardown, so neither touches views
        // afterwards, and detaches this screen from the shared account manager.
        handler.removeMessages(1);
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
        snsManager.setListener(null);
        super.onDestroy();
        // Recycles the bitmaps that were collected, then nulls the list so late image callbacks
        // skip it.
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
        bitmaps = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_signup: {
                // The list is filled in the background, so it can still be empty right after
                // launch. The current slide's image URI is passed on as the "bg" extra for the
                // next screen's background.
                if (accounts.size() != 0) {
                    Intent signUpIntent = new Intent(this, SignupActivity.class);
                    signUpIntent.putExtra("bg", accounts.get(flipper.getDisplayedChild()).getToken());
                    // The request codes 10002 and 10001 are matched in onActivityResult.
                    startActivityForResult(signUpIntent, 10002);
                    SdkWrapper.onEvent("lgn_reg_cnts");
                }
                break;
            }
            case R.id.button_login: {
                if (accounts.size() != 0) {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    loginIntent.putExtra("bg", accounts.get(flipper.getDisplayedChild()).getToken());
                    startActivityForResult(loginIntent, 10001);
                    SdkWrapper.onEvent("lgn_lgn_cnts");
                }
                break;
            }
            case R.id.button_facebook:
                // Checks connectivity first, so an offline tap shows a toast and never shows the
                // loading view or starts verification.
                if (!NetworkUtil.isNetworkConnected()) {
                    ToastUtils.showToast(R.string.network_animation_animation_offline_msg);
                    return;
                }
                SdkWrapper.onEvent("lgn_fb");
                showLoading();
                LockManager lockManager = (LockManager) ManagerFactory.get("mgr_lock");
                // Asks the lock manager to skip its next lock screen before Facebook verification
                // starts; the result arrives through snsListener.
                lockManager.skipNextLockScreen();
                snsManager.verifyAccount(AccountManager.SnsType.LEO_MEGA_SNS_TYPE_FACEBOOK);
                break;
            case R.id.button_twitter:
                if (!NetworkUtil.isNetworkConnected()) {
                    ToastUtils.showToast(R.string.network_animation_animation_offline_msg);
                    return;
                }
                SdkWrapper.onEvent("lgn_tw");
                showLoading();
                LockManager lm = (LockManager) ManagerFactory.get("mgr_lock");
                lm.skipNextLockScreen();
                snsManager.verifyAccount(AccountManager.SnsType.LEO_MEGA_SNS_TYPE_TWITTER);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Closes this screen only when the login or signup screen left the client logged in;
        // otherwise the user stays here.
        if (requestCode == 10001 || requestCode == 10002) {
            if (AccountClient.getInstance().isLoggedIn()) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private AccountManager.AccountListener snsListener = new AccountManager.AccountListener() {

        @Override
        public void onSuccess(final AccountProxy proxy) {
            // Stores login type 1 for Facebook and 2 for Twitter, and sets the label that onResult
            // attaches to its analytics events. The third-party id, session, avatar and nickname
            // are sent to AccountClient with this activity as the callback.
            switch (proxy.getSnsType()) {
                case LEO_MEGA_SNS_TYPE_FACEBOOK:
                    SettingsStore.getInstance().setLoginType(1);
                    SdkWrapper.onEvent("lgn_fb_suc");
                    loginType = "fb";
                    AppLog.verbose("Login", "facebook = " + proxy.toString());
                    AccountClient.getInstance().loginWithThirdParty(proxy.getAccountInfo().getProductAccountId(), "fb", proxy.getSessionId(), proxy.getAccountInfo().getAvatarUrl(), proxy.getAccountInfo().getNickname(), LoginSignupGuidActivity.this);
                    break;
                case LEO_MEGA_SNS_TYPE_TWITTER:
                    SettingsStore.getInstance().setLoginType(2);
                    SdkWrapper.onEvent("lgn_tw_suc");
                    loginType = "tw";
                    AppLog.verbose("Login", "twitter = " + proxy.toString());
                    AccountClient.getInstance().loginWithThirdParty(proxy.getAccountInfo().getProductAccountId(), "tw", proxy.getSessionId(), proxy.getAccountInfo().getAvatarUrl(), proxy.getAccountInfo().getNickname(), LoginSignupGuidActivity.this);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLogout() {
            // hideLoading changes the view tree, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                }
            });
        }

        @Override
        public void onFailure(AccountProxy proxy, MegaException e) {
            // Any other SNS type logs no event but still hides the loading view and shows the
            // failure toast.
            switch (proxy.getSnsType()) {
                case LEO_MEGA_SNS_TYPE_FACEBOOK:
                    SdkWrapper.onEvent("lgn_fb_fail");
                    break;
                case LEO_MEGA_SNS_TYPE_TWITTER:
                    SdkWrapper.onEvent("lgn_tw_fail");
                    break;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideLoading();
                    ToastUtils.showToast(R.string.fetch_media_fail);
                }
            });
            AppLog.verbose("leo", e.getMessage() + "   " + proxy.toString());
        }
    };

    /**
     * Stays empty until a social sign-in succeeds, so events sent before that carry an empty
     * label.
     */
    private String loginType = "";

    @Override
    public void onResult(int failureType, boolean loginSuccessful, String message) {
        // A failureType other than 200 is treated as a network failure. With 200, loginSuccessful
        // decides the outcome, and the message codes "461" and "462" pick between two toasts; any
        // other message shows no toast.
        if (failureType == 200) {
            if (loginSuccessful) {
                SdkWrapper.onEventWithLabel("lgn_lgn_success", loginType);
                AccountClient.getInstance().saveToPreferences();
                RxBus.getInstance().post(new AdConfig());
                AppLog.verbose("mm", "account = " + AccountClient.getInstance().getAccount());
                String token = "";
                // A status of 0 is ConnectionResult.SUCCESS. Without Play Services the token stays
                // empty and the empty string is registered.
                switch (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext())) {
                    case 0:
                        token = FirebaseInstanceId.getInstance().getToken();
                        break;
                }
                subscription = MessageApi.Instance.registerToken2(token, new XbaseSubscriber<OkJson<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                    }
                });
                // An account without a nickname is sent to UserInfoActivity before this screen
                // closes.
                if (TextUtils.isEmpty(AccountClient.getInstance().getAccount().getNickName())) {
                    Intent intent = new Intent(this, UserInfoActivity.class);
                    startActivity(intent);
                }
                finish();
            } else {
                hideLoading();
                SdkWrapper.onEventWithLabel("lgn_lgn_fail", loginType);
                if ("461".equals(message)) {
                    Toast.makeText(this, getString(R.string.login_failed), Toast.LENGTH_SHORT).show();
                } else if ("462".equals(message)) {
                    Toast.makeText(this, getString(R.string.login_create_failed), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            hideLoading();
            Toast.makeText(this, getString(R.string.login_network_failed), Toast.LENGTH_SHORT).show();
            SdkWrapper.onEventWithLabel("lgn_lgn_fail", loginType);
        }
    }

    /**
     * When no loading view was found in the layout, inflates one into the container, attaching it
     * at once, and keeps its reference. Later calls only re-add the view when it has been
     * detached.
     */
    private void showLoading() {
        if (loadingView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            loadingView = layoutInflater
                    .inflate(R.layout.custom_ad_loading_view, container, true)
                    .findViewById(R.id.loading);
        } else {
            if (loadingView.getParent() == null) {
                container.addView(loadingView);
            }
        }
    }

    /**
     * Removes the view only when the container is its parent, so repeated calls, or a call before
     * any show, do nothing.
     */
    private void hideLoading() {
        if (loadingView != null && loadingView.getParent() == container) {
            container.removeView(loadingView);
        }
    }
}
