package com.leo.privacyshare.ui.activity;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.leo.analytics.LeoAgent;
import com.leo.rx.RxBus;
import com.leo.rx.model.AdConfig;
import com.leo.rx.model.Session;
import com.leo.daemon.DaemonManager;
import com.leo.daemon.services.DaemonService;
import com.leo.daemon.services.LeoJobService;
import com.leo.imageloader.ImageLoader;
import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.network.model.ADConfig;
import com.leo.network.model.NotificationADConfig;
import com.leo.network.response.BaseDetailDataResponse;
import com.leo.privacyshare.App;
import com.leo.privacyshare.PrivacyConstants;
import com.leo.privacyshare.R;
import com.leo.privacyshare.SettingsStore;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.UserInfoActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.account.protocol.Credentials;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.base.MybaseFragment;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.chat.ChatListFragment;
import com.leo.privacyshare.chat.message.MessageNotifier;
import com.leo.privacyshare.chat.model.ChatMessage;
import com.leo.privacyshare.fileclassify.ClassifyGidFragment;
import com.leo.privacyshare.fileclassify.HomeClassifyFragment;
import com.leo.privacyshare.manager.LoginImageCache;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.database.ChatMessageDao;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.session.ChatNotifier;
import com.leo.privacyshare.square.SquareFragment;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.CountRangeUtils;
import com.leo.privacyshare.utils.DeviceProtectUtil;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.JsonParser;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.PrefsUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.dialog.IconDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HomeActivity extends BaseFragmentActivity implements View.OnClickListener,
        ChatListFragment.OnFragmentInteractionListener, MessageNotifier.MessageListener {

    public boolean settingLock = false;
    private boolean backPressedOnce = false;
    static final String logTag = HomeActivity.class.getSimpleName();
    private LinearLayout galleryTab, myBaseTab, discoveryTab, messageTab;
    private TextView unreadBadge;
    private FrameLayout baseContainer, galleryContainer, classifyGidContainer;
    private FrameLayout  discoveryContainer;
    private LinearLayout bottomTabBar;
    private FrameLayout chatContainer;
    private MybaseFragment myBaseFragment;
    private HomeClassifyFragment classifyFragment;
    private View maskView;
    private SquareFragment squareFragment;
    private ChatListFragment chatListFragment;
    private Subscription loginSubscription;
    private Subscription dataSubscription;

    private int currentTab = 0;
    private int unreadCount = 0;
    int newMessageCount = 0;
    private ImageView galleryIcon;
    private ImageView myBaseIcon;
    private ImageView discoveryIcon;
    private ImageView messageIcon;
    private ClassifyGidFragment classifyGidFragment;
    private int requestedTab = -1;
    FirebaseAuth firebaseAuth;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private FirebaseAuth.AuthStateListener authStateListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public final void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            if (firebaseAuth.getCurrentUser() != null) {
                ChatNotifier.Instance.registerSession();
                AppLog.debug(logTag, "user+++++++++++++1");
            } else {
                ChatNotifier.Instance.unregisterSession();
                AppLog.debug(logTag, "user+++++++++++++2");
            }
        }
    };

    /**
     * Runs on each AdConfig bus event. When logged in, it refreshes the JWT and signs in with the
     * stored token only if the refresh succeeds.
     */
    private void refreshLoginState() {
        if (AccountClient.getInstance().isLoggedIn()) {
            AccountClient.getInstance().fetchFirebaseSession(new AccountClient.ResultCallback() {
                @Override
                public final void onResult(int code, boolean success, String message) {
                    if (success) {
                        signInFirebase(SettingsStore.getInstance().getAccountJwt());
                    } else {
                        AppLog.error(logTag, "jwt exception");
                    }
                }
            });
            newMessageCount = ChatMessageDao.INSTANCE.countUnread(AccountClient.getInstance().getAccount()
                    .getUserId());
            unreadCount = newMessageCount;
            updateUnreadBadge();
        } else {
            // When logged out, the message count is zeroed, all notifications are cancelled and
            // the stored JWT is cleared.
            newMessageCount = 0;
            unreadCount = 0;
            updateUnreadBadge();
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            FirebaseAuth.getInstance().signOut();
            SettingsStore.getInstance().setAccountJwt("");
        }
    }

    private void signInFirebase(final String token) {
        // Null and empty tokens are both skipped, so no sign-in is attempted. The sign-in call is
        // made from a TaskExecutor thread.
        if (!TextUtils.isEmpty(token)) {
            AppLog.error(logTag, "token received");
            TaskExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    firebaseAuth.signInWithCustomToken(token).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        @Override
                        public final void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                AppLog.debug(logTag, "login++++++++++==success");
                            } else {
                                AppLog.debug(logTag, "login++++++++++==fail");
                            }
                        }
                    });
                }
            });
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_home);
        galleryIcon = (ImageView) findViewById(R.id.tab_gallery_icon);
        myBaseIcon = (ImageView) findViewById(R.id.tab_mybase_icon);
        discoveryIcon = (ImageView) findViewById(R.id.tab_discovery_icon);
        messageIcon = (ImageView) findViewById(R.id.tab_message_icon);
        galleryTab = (LinearLayout) findViewById(R.id.tab_gallery);
        galleryTab.setOnClickListener(this);
        myBaseTab = (LinearLayout) findViewById(R.id.tab_mybase);
        myBaseTab.setOnClickListener(this);
        discoveryTab = (LinearLayout) findViewById(R.id.tab_discovery);
        discoveryTab.setOnClickListener(this);
        messageTab = (LinearLayout) findViewById(R.id.tab_message);
        messageTab.setOnClickListener(this);
        unreadBadge = (TextView) findViewById(R.id.dot);
        baseContainer = (FrameLayout) findViewById(R.id.fragment_base_container);
        galleryContainer = (FrameLayout) findViewById(R.id.fragment_gallery_container);
        classifyGidContainer = (FrameLayout) findViewById(R.id.classify_gid_container);
        chatContainer = (FrameLayout) findViewById(R.id.fragment_message_container);
        discoveryContainer = (FrameLayout) findViewById(R.id.fragment_discovery_container);
        bottomTabBar = (LinearLayout) findViewById(R.id.tab_bar);
        maskView = findViewById(R.id.view_for_mask);

        if (classifyFragment == null) {
            classifyFragment = new HomeClassifyFragment();
        }
        // Each transaction is flushed with executePendingTransactions so every fragment is
        // attached before selectTab calls into it: selectToShow on the gallery and
        // adapterGoogleService on the chat list.
        FragmentManager galleryFragmentManager = getSupportFragmentManager();
        FragmentTransaction galleryFragmentTransaction = galleryFragmentManager.beginTransaction();
        galleryFragmentTransaction.replace(R.id.fragment_gallery_container, classifyFragment);

        galleryFragmentTransaction.commit();
        galleryFragmentManager.executePendingTransactions();

        if (classifyGidFragment == null) {
            classifyGidFragment = new ClassifyGidFragment();
        }
        FragmentManager classifyFragmentManager = getSupportFragmentManager();
        FragmentTransaction classifyFragmentTransaction  = classifyFragmentManager.beginTransaction();
        classifyFragmentTransaction.replace(R.id.classify_gid_container, classifyGidFragment);
        classifyFragmentTransaction.commit();
        classifyFragmentManager.executePendingTransactions();
        // The gallery fragment gets its link to the classify gid fragment only after both have
        // been attached.
        if (classifyFragment != null){
            classifyFragment.setClassifyGidFragment(classifyGidFragment);
        }
        myBaseFragment = new MybaseFragment();
        FragmentManager baseFragmentManager = getSupportFragmentManager();
        FragmentTransaction baseFragmentTransaction = baseFragmentManager.beginTransaction();
        baseFragmentTransaction.replace(R.id.fragment_base_container, myBaseFragment);
        baseFragmentTransaction.commit();
        baseFragmentManager.executePendingTransactions();
        squareFragment = new SquareFragment();
        FragmentManager squareFragmentManager = getSupportFragmentManager();
        FragmentTransaction squareFragmentTransaction = squareFragmentManager.beginTransaction();
        squareFragmentTransaction.replace(R.id.fragment_discovery_container, squareFragment);
        squareFragmentTransaction.commit();
        squareFragmentManager.executePendingTransactions();
        chatListFragment = new ChatListFragment();
        FragmentManager chatFragmentManager = getSupportFragmentManager();
        FragmentTransaction chatFragmentTransaction = chatFragmentManager.beginTransaction();
        chatFragmentTransaction.replace(R.id.fragment_message_container, chatListFragment);
        chatFragmentTransaction.commit();
        chatFragmentManager.executePendingTransactions();
        galleryContainer.setVisibility(View.VISIBLE);
        baseContainer.setVisibility(View.GONE);
        classifyGidContainer.setVisibility(View.GONE);
        chatContainer.setVisibility(View.GONE);
        discoveryContainer.setVisibility(View.GONE);
        final int versionCode = AppCommonUtils.getVersionCode(this);
        requestedTab = getIntent().getIntExtra("choose_tab", -1);
        // A "choose_tab" extra of -1 or absent picks the start tab from stored state. On first
        // start, when the stored start version code is 0, the gallery opens if an invite or
        // version code is already stored, and discovery opens otherwise. Later starts open My Base
        // when logged in and discovery when not. The start version code is written only on first
        // start, so those branches run once per install.
        if (requestedTab == -1){
            if (SettingsStore.getInstance().getStartVersionCode() == 0
                    && (SettingsStore.getInstance().getInviteVersionCode() != 0
                    || SettingsStore.getInstance().getVersionCode() != 0)) {
                selectTab(0);
                SettingsStore.getInstance().setStartVersionCode(versionCode);
            } else if (SettingsStore.getInstance().getStartVersionCode() == 0) {
                SettingsStore.getInstance().setStartVersionCode(versionCode);
                selectTab(3);
            } else if (AccountClient.getInstance().isLoggedIn()) {
                selectTab(1);
            } else {
                selectTab(3);
            }
        }
        else{
            selectTab(requestedTab);
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // This extra overrides whatever tab was picked above, including one from "choose_tab".
            if (intent.getBooleanExtra("album_cancel_lock", false)) {
                selectTab(0);
            }
        }
        String content = "";

        final ClipboardManager clipboardManager = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);

        try {
            // A non-text clip makes getText() return null, and toString() then throws. The catch
            // leaves content empty, so the code lookup below is skipped.
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                content = clipData.getItemAt(0).getText().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A four-character alphanumeric clipboard text is treated as a shared base code
        if (content.length() == 4) {
            String re = "^[A-Za-z0-9]+$";
            Pattern pt = Pattern.compile(re);
            Matcher ma = pt.matcher(content);
            if (ma.matches()) {
                if (!NetworkUtil.isNetworkConnected()) {
                    ToastUtils.showToast(R.string.network_connect_error);
                } else {
                    BaseManager.getInstance().getBaseDetailByCode2(content, new XbaseSubscriber() {
                        @Override
                        public void onNext(Object object) {
                            OkJson response = (OkJson) object;
                            super.onNext(response);
                            if (response.ok) {
                                final MyBaseBean bean = new MyBaseBean(((BaseDetailDataResponse) response.data).info);
                                // The clipboard is cleared and the dialog shown only when the auth
                                // role is neither 1 nor 2. For other roles the code stays on the
                                // clipboard, so the lookup runs again on the next create.
                                if (bean.getAuthRole()!=1 && bean.getAuthRole() !=2) {
                                    ClipData data = ClipData.newPlainText("text", "");
                                    clipboardManager.setPrimaryClip(data);
                                    final IconDialog dialog = new IconDialog(HomeActivity.this);
                                    dialog.setTitleText(bean.getShareBaseName());
                                    String value = bean.getThumb();
                                    if (value != null && value.indexOf(':') >= 0) {
                                        // Keeps the thumb from its first ':' onward under a new
                                        // scheme prefix, so "abc:xyz/1" becomes
                                        // "networkcrypto:xyz/1". A thumb without one shows no icon.
                                        value = "networkcrypto" + value.substring(value.indexOf(':'));
                                        ImageLoader.getInstance().displayImage(value, dialog.getIconView(),
                                                ImageOptions.getThumbOptions());
                                    }
                                    dialog.setOnButtonListener(new IconDialog.OnButtonListener() {
                                        @Override
                                        public void onButtonClick(int button) {
                                            if (button == 0 && HomeActivity.this != null) {
                                                Intent intent = new Intent(HomeActivity.this, BaseDetailActivity.class);
                                                Bundle mBundle = new Bundle();
                                                mBundle.putSerializable("baseInfo", bean);
                                                intent.putExtras(mBundle);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                    dialog.show();
                                    SdkWrapper.onEvent("dis_pstcode_cli");
                                }
                            }
                        }
                    });
                }
            }
        }
        MessageNotifier.Instance.addListener(this);
        if (AccountClient.getInstance().isLoggedIn()) {
            // A logged-in account without a nickname is sent to UserInfoActivity on top of this
            // screen.
            if (TextUtils.isEmpty(AccountClient.getInstance().getAccount().getNickName())) {
                startActivity(new Intent(this, UserInfoActivity.class));
            }
        }

        XBaseHeader.Instance.setVersionCode(String.valueOf(AppCommonUtils.getVersionCode(getApplicationContext())));
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();

        messaging.subscribeToTopic("all_users");

        // When the settings store is not initialized, login images are loaded through the network
        // manager. Otherwise the disk cache is checked against the stored list on TaskExecutor.
        if (!SettingsStore.getInstance().isInitialized()) {
            ((LoginImageCache) ManagerFactory.get("mgr_network")).fetchLoginImages();
        } else {
            TaskExecutor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        JSONArray jsonArray = new JSONArray(SettingsStore.getInstance()
                                .getLoginImage());
                        File file = new File(PrivacyConstants.LOGIN_IMAGE_DIR);
                        // The directory is created first so listFiles below has a folder to read.
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        File[] files = file.listFiles();
                        // Login images are downloaded again only when the number of files on disk
                        // differs from the stored JSON list. Same count with different contents
                        // does not trigger a download.
                        if (files != null && files.length != jsonArray.length()) {
                            ArrayList<Credentials> credentialsList = JsonParser.parseAccounts(jsonArray);
                            ((LoginImageCache) ManagerFactory.get("mgr_network")).saveLoginImages(credentialsList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        String current = dateFormat.format(new Date());
        // The stored date is in yyyy-MM-dd form, so this block runs at most once per calendar day.
        // It runs again after the date changes or the stored value is cleared.
        if (!current.equals(SettingsStore.getInstance().getCurrentTime())) {
            // Each status code maps to its own event name. Codes 12 and anything above 20 fall to
            // "firebase_other".
            switch (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext())){
                case 0:
                    SdkWrapper.onEvent("firebase_user");
                    break;
                case 1:
                    SdkWrapper.onEvent("firebase_service_missing");
                    break;
                case 2:
                    SdkWrapper.onEvent("firebase_service_update");
                    break;
                case 3:
                    SdkWrapper.onEvent("firebase_service_disabled");
                    break;
                case 4:
                    SdkWrapper.onEvent("firebase_sign_in_required");
                    break;
                case 5:
                    SdkWrapper.onEvent("firebase_invalid_account");
                    break;
                case 6:
                    SdkWrapper.onEvent("firebase_resolution");
                    break;
                case 7:
                    SdkWrapper.onEvent("firebase_network_error");
                    break;
                case 8:
                    SdkWrapper.onEvent("firebase_internal_error");
                    break;
                case 9:
                    SdkWrapper.onEvent("firebase_service_invalid");
                    break;
                case 10:
                    SdkWrapper.onEvent("firebase_developer_error");
                    break;
                case 11:
                    SdkWrapper.onEvent("firebase_license_failed");
                    break;
                case 13:
                    SdkWrapper.onEvent("firebase_canceled");
                    break;
                case 14:
                    SdkWrapper.onEvent("firebase_timeout");
                    break;
                case 15:
                    SdkWrapper.onEvent("firebase_interrupted");
                    break;
                case 16:
                    SdkWrapper.onEvent("firebase_api_unavailable");
                    break;
                case 17:
                    SdkWrapper.onEvent("firebase_sign_in_failed");
                    break;
                case 18:
                    SdkWrapper.onEvent("firebase_service_updating");
                    break;
                case 19:
                    SdkWrapper.onEvent("firebase_service_permison");
                    break;
                case 20:
                    SdkWrapper.onEvent("firebase_restricted_profile");
                    break;
                default:
                    SdkWrapper.onEvent("firebase_other");
                    break;
            }
            SettingsStore.getInstance().setCurrentTime(current);
            if(DeviceProtectUtil.Instance.isAdminActive(this)){
                SdkWrapper.onEvent("data_device_admnstr_on");
            }
            if(AccountClient.getInstance().isLoggedIn()){
                // Counters are keyed per user id. They are reported as range labels and then
                // reset, so each daily report only covers activity since the last one.
                int count = PrefsUtils.getInt("send.message.count"+AccountClient.getInstance().getUserId());
                SdkWrapper.onEventWithLabel("data_message_amount", CountRangeUtils.toRangeLabel(count));
                PrefsUtils.put("send.message.count"+AccountClient.getInstance().getUserId(),0);
                Set s = PrefsUtils.getStringSet("send.message.people"+AccountClient.getInstance().getUserId());
                if(s!=null) {
                    SdkWrapper.onEventWithLabel("data_message_people", CountRangeUtils.toRangeLabel(s.size()));
                    // The set is cleared and written back rather than removed, so the key still
                    // exists with an empty set.
                    s.clear();
                    PrefsUtils.put("send.message.people"+AccountClient.getInstance().getUserId(), s);
                }
            }
        }
        // A back-key exit on the previous run clears the stored ad config on this start, and the
        // flag is reset so this happens only once.
        if(SettingsStore.getInstance().isExitByBack() == true){
            SettingsStore.getInstance().setAdConfig("");
            SettingsStore.getInstance().setExitByBack(false);
        }

        firebaseAuth = FirebaseAuth.getInstance();
        if(firebaseAuth != null) {
            firebaseAuth.addAuthStateListener(authStateListener);
        }
        loginSubscription = RxBus.getInstance().observe(AdConfig.class)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        refreshLoginState();
                    }

                });
        dataSubscription = RxBus.getInstance().observe(Session.class)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        hideClassifyGid();
                    }
                });
        if (!PrefsUtils.getBoolean("install.shortcut")) {
            AppCommonUtils.createShortcut(this);
            PrefsUtils.put("install.shortcut", true);
        }
        DaemonManager.getInstance().startCoreService();
        Intent intent1 = new Intent(App.getInstance(), DaemonService.class);
        App.getInstance().startService(intent1);
        if (Build.VERSION.SDK_INT >= 21) {
            // Job id 1 is fixed, so scheduling again on each create replaces the earlier job with
            // this id instead of adding another.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(this, LeoJobService.class));
            builder.setPeriodic(10000L);
            builder.setPersisted(true);
            JobScheduler jobScheduler = (JobScheduler) App.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }
        XbaseRequestClient.Instance.getAdApiService().getADConfig("http://api.service.example/secretspace/adconfig.html")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.debug(logTag, "message = " + e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        ADConfig config = (ADConfig) o;
                        if(config.getCode() == 0){
                            PrefsUtils.put("ad.albumlist", config.getAlbumlist());
                            PrefsUtils.put("ad.baseflow.first", config.getBaseflowFirst());
                            PrefsUtils.put("ad.baseflow.other", config.getBaseflowOther());
                            PrefsUtils.put("ad.discovery.banner",config.getDiscoveryBanner());
                            PrefsUtils.put("ad.download.result",config.getDownloadResult());
                        }
                    }

                });
        XbaseRequestClient.Instance.getAdApiService().getNotificationADConfig("http://api.service.example/secretspace/commonconfig/d.html")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                        unsubscribe();
                    }

                    @Override
                    public void onError(Throwable e) {
                        AppLog.debug(logTag, "message = " + e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        NotificationADConfig config = (NotificationADConfig) o;
                        // -1 is stored unscaled, so readers can tell it apart. Other values are
                        // seconds, stored as milliseconds; for example, 5 is stored as 5,000.
                        if(config.getAdInterval() == -1L){
                            PrefsUtils.put("key_notification_native_ad_showing_interval", -1L);
                        }
                        else {
                            PrefsUtils.put("key_notification_native_ad_showing_interval"
                                    , config.getAdInterval()*1000L);
                        }
                    }
                });
        //检查应用升级
        LeoAgent.checkUpdateSilence();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getBooleanExtra("album_cancel_lock", false)) {
            selectTab(0);
            hideClassifyGid();
        }
    }
    final void updateUnreadBadge(){
        // Counts above 99 show "99+". Zero hides the badge, and any other value is shown as is.
        if (unreadCount > 99) {
            unreadBadge.setText("99+");
            unreadBadge.setVisibility(View.VISIBLE);
        } else if (unreadCount == 0) {
            unreadBadge.setVisibility(View.GONE);
        } else {
            unreadBadge.setText(String.valueOf(unreadCount));
            unreadBadge.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onDestroy() {
        final File cacheDir = new File(MediaFileUtils.getExternalStoragePath() +"/.XBaseGallery/cache/");
        // Integer division truncates to whole megabytes, so 99.9 MB counts as 99 and does not
        // trigger cleanup. At 100 MB or more, the cache folder is deleted on TaskExecutor, away
        // from the main thread.
        long size = MediaFileUtils.getFolderSize(cacheDir)/1024L/1024L;
        AppLog.verbose(logTag,"onDestroy size :"+size);
        if (size >= 100L) {
            TaskExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    boolean isDelete = MediaFileUtils.deleteRecursively(cacheDir);
                    AppLog.verbose(logTag,"isDelete:"+isDelete);
                }
            });
        }
        // Bus subscriptions and the auth listener are released before super.onDestroy so no
        // callback reaches this activity after it is gone.
        RxBus.getInstance().unsubscribeAll(dataSubscription, loginSubscription);
        firebaseAuth.removeAuthStateListener(authStateListener);
        MessageNotifier.Instance.removeListener(this);
        super.onDestroy();
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View headerView = findViewById(R.id.main_tab_bg);
        ViewGroup.LayoutParams param = headerView.getLayoutParams();
        // The window lays out under the system bars (FLAG_LAYOUT_IN_SCREEN,
        // FLAG_LAYOUT_NO_LIMITS), so the header is sized to the status bar height to fill that
        // area.
        param.height = AppCommonUtils.getStatusBarHeight();
    }
    public final void refreshMyBase() {
        myBaseFragment.notifyUI();
    }


    public final View getClassifyGidContainer() {
        return classifyGidContainer;
    }

    /**
     * A no-op when the container already has the target visibility. Only VISIBLE and GONE are
     * handled; INVISIBLE is ignored.
     */
    public final void animateClassifyGid(final int visibility) {
        if (classifyGidContainer.getVisibility() == visibility) {
            return;
        }
        if (visibility == View.VISIBLE) {
            // A previous fade-out leaves alpha at 0, so alpha is reset to 1 before the container
            // is shown again.
            classifyGidContainer.setAlpha(1.0F);
            classifyGidContainer.setVisibility(visibility);
        } else if (visibility == View.GONE) {
            classifyGidContainer.animate().alpha(0.0F).setDuration(300L).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    classifyGidContainer.setVisibility(visibility);
                    classifyGidFragment.clearData();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    classifyGidContainer.setVisibility(visibility);
                    classifyGidFragment.clearData();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
        }
    }

    public final void hideClassifyGid() {
        classifyGidContainer.setVisibility(View.GONE);
        classifyGidFragment.clearData();
    }

    /**
     * Tab indices are 0 for gallery, 1 for My Base, 3 for discovery. Every other value, including
     * 2 and unexpected "choose_tab" extras, shows the message tab.
     */
    private void selectTab(int index) {
        currentTab = index;
        if (currentTab == 0) {
            SdkWrapper.onEvent("glry_shw");
            galleryIcon.setSelected(true);
            myBaseIcon.setSelected(false);
            messageIcon.setSelected(false);
            discoveryIcon.setSelected(false);
            baseContainer.setVisibility(View.GONE);
            galleryContainer.setVisibility(View.VISIBLE);
            chatContainer.setVisibility(View.GONE);
            discoveryContainer.setVisibility(View.GONE);
            classifyFragment.selectToShow();
        } else if (currentTab == 1 ) {
            galleryIcon.setSelected(false);
            myBaseIcon.setSelected(true);
            messageIcon.setSelected(false);
            discoveryIcon.setSelected(false);
            AppLog.verbose(logTag, "right");
            galleryContainer.setVisibility(View.GONE);
            baseContainer.setVisibility(View.VISIBLE);
            if (!myBaseFragment.isPrivateBaseShowing()) {
                SdkWrapper.onEvent("mybase_pub_show");
            }
            chatContainer.setVisibility(View.GONE);
            discoveryContainer.setVisibility(View.GONE);

        } else if (currentTab == 3) {
            SdkWrapper.onEvent("dis_show");
            galleryIcon.setSelected(false);
            myBaseIcon.setSelected(false);
            messageIcon.setSelected(false);
            discoveryIcon.setSelected(true);
            baseContainer.setVisibility(View.GONE);
            galleryContainer.setVisibility(View.GONE);
            chatContainer.setVisibility(View.GONE);
            discoveryContainer.setVisibility(View.VISIBLE);
        } else {
            SdkWrapper.onEvent("msg_login_shw");
            galleryIcon.setSelected(false);
            myBaseIcon.setSelected(false);
            messageIcon.setSelected(true);
            discoveryIcon.setSelected(false);
            baseContainer.setVisibility(View.GONE);
            galleryContainer.setVisibility(View.GONE);
            chatContainer.setVisibility(View.VISIBLE);
            discoveryContainer.setVisibility(View.GONE);
            chatListFragment.adapterGoogleService();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back goes first to the classify gid screen while it is visible, then to My Base when
        // that fragment consumes it. Only then does the double-press exit apply.
        if (classifyGidContainer.getVisibility() == View.VISIBLE) {
            // When the fragment does not consume back itself, onBackClick is called instead, so
            // back never falls through to exit while this container is visible.
            if (!classifyGidFragment.onBackPressed()) {
                classifyGidFragment.onBackClick();
            }
        } else {
            if (baseContainer.getVisibility() == View.VISIBLE && myBaseFragment.onBackPressed()) {
                return;
            }
            exitApp();
        }
    }

    private void exitApp() {
        // A second press within 1500 ms exits. Otherwise the first press arms the flag and a
        // delayed reset disarms it.
        if (backPressedOnce) {
            // Recorded so the next onCreate clears the stored ad config.
            SettingsStore.getInstance().setExitByBack(true);
            MessageNotifier.Instance.removeListener(this);
            super.onBackPressed();
        } else {
            backPressedOnce = true;
            Toast.makeText(HomeActivity.this, R.string.cancel_app, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 1500);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.verbose(logTag, " resultCode :" + resultCode);
        // My Base's fragments start the login for 10001; the fragment index rides in the high bits
        if ((requestCode & 0xffff) == 10001) {
            if (AccountClient.getInstance().isLoggedIn()) {
                selectTab(1);
                // After a 10001 result the user is checked again, and My Base is shown and
                // reloaded only when logged in.
                myBaseFragment.initData();
            }
        } else if (requestCode == 513) {
            if (resultCode == RESULT_OK) {
                animateClassifyGid(View.VISIBLE);
                if(settingLock){
                    SdkWrapper.onEvent("glry_pri_setlock_suc");
                }else{
                    SdkWrapper.onEvent("glry_pri_unlock_suc");
                }
            } else {
                SdkWrapper.onEvent("glry_pri_unlock_fail");
                hideClassifyGid();
            }
            // settingLock only chooses which success event is logged. It is reset after every
            // result so the next result logs the unlock event by default.
            settingLock = false;
        } else if (requestCode == 514) {
            if (resultCode == RESULT_OK) {
                if (myBaseFragment != null) {
                    myBaseFragment.showPrivateBase();
                }
                if(settingLock){
                    SdkWrapper.onEvent("mybase_pri_setlock");
                }else{
                    SdkWrapper.onEvent("mybase_pri_unlock_suc");
                }
            } else {
                if (myBaseFragment != null) {
                    myBaseFragment.showPublicBase();
                }
                SdkWrapper.onEvent("mybase_pri_unlock_fail");
            }
            settingLock = false;
         }else if(requestCode == 10003){
            if (resultCode == RESULT_OK){
                // On success the classify gid container fades out before the protect dialog is
                // shown.
                animateClassifyGid(View.GONE);
                SdkWrapper.onEvent("device_enable_suc");
                DeviceProtectUtil.Instance.showProtectDialog(this);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.tab_gallery:
                // Selecting the tab that is already current does nothing, so its show events are
                // not logged again.
                if (currentTab != 0) {
                    selectTab(0);
                }
                break;
            case R.id.tab_mybase:
                if (currentTab != 1) {
                    selectTab(1);
                    SdkWrapper.onEvent("mybase_tab_cli");
                }
                break;
            case R.id.tab_discovery:
                if (currentTab != 3) {
                    selectTab(3);
                    // Country data is refreshed only when switching to discovery from another tab.
                    squareFragment.changeCountry();
                }
                break;
            case R.id.tab_message:
                if (currentTab != 2) {
                    selectTab(2);
                    SdkWrapper.onEvent("msg_shw");
                }
                break;
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both fragments re-apply their lock on every start, so private content is locked again
        // after the app returns from the background.
        if (classifyGidFragment != null){
            classifyGidFragment.showLock();
        }
        if (myBaseFragment != null) {
            myBaseFragment.showLock();
        }
    }

    public final void setMaskVisible(boolean show) {
        if (show) {
            // Alpha starts at 0 so the mask fades in from fully transparent instead of jumping to
            // a previous value.
            maskView.setAlpha(0.0F);
            maskView.setVisibility(View.VISIBLE);
            maskView.animate().alpha(1.0F).setDuration(300L).start();
        } else {
            maskView.setVisibility(View.GONE);
            maskView.animate().alpha(0.0F).setDuration(300L).start();
        }
    }

    @Override
    public void getMessage(ChatMessage message) {
        // The badge adds new messages since the last reset to the chat list's own unread count.
        newMessageCount++;
        unreadBadge.setVisibility(View.VISIBLE);
        unreadCount = newMessageCount + chatListFragment.getUnreadChatMessageCount();
        updateUnreadBadge();
        chatListFragment.setUnReadMessageCount(ChatMessageDao.INSTANCE
                .countUnread(AccountClient.getInstance().getAccount().getUserId()));
    }

    @Override
    public final void onUnreadCountChanged(int which) {
        // Case 1 recomputes the badge from both counts. Case 2 also zeroes the new-message count.
        // Other values are ignored.
        switch (which) {
            case 1:
                unreadCount = newMessageCount + chatListFragment.getUnreadChatMessageCount();
                updateUnreadBadge();
                break;
            case 2:
                newMessageCount = 0;
                unreadCount = chatListFragment.getUnreadChatMessageCount();
                updateUnreadBadge();
                break;
        }
    }
}
