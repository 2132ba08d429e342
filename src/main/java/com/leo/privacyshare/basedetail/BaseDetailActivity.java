/*
 * Shows one shared base: a header with its name, description, visitor count and share code, plus a
 * two-page pager of items and members under sliding tabs, where pull-to-refresh reloads whichever
 * page is current. onCreate resolves the base bean from the intent or from BaseManager's lists,
 * then builds the views, the Facebook share dialog, both fragments and the adapter, and subscribes
 * to two RxBus event types that onDestroy later drops. The bean in baseInfo is the shared state:
 * bus events, updateBase, updateBaseCounts and decrementFileCount write into it, and the header
 * and tab titles read from it. Facebook and WhatsApp shares that report success are stored through
 * recordShare, and back navigation may pass through an exit dialog that offers to join.
 */
package com.leo.privacyshare.basedetail;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.LoginSignupGuidActivity;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.manager.LockManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.database.ShareBaseDao;
import com.leo.privacyshare.parallaxviewpager.ScrollCallback;
import com.leo.privacyshare.parallaxviewpager.TabPageChangeListener;
import com.leo.privacyshare.parallaxviewpager.TabPagerAdapter;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.ui.activity.UploadActivity;
import com.leo.privacyshare.utils.AppCommonUtils;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.NumberFormatUtils;
import com.leo.privacyshare.widget.dialog.ChoiceDialog;
import com.leo.rx.RxBus;
import com.leo.rx.model.Payload;
import com.leo.rx.model.TextHolder;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Also serves as the click listener for the header and action-bar buttons, and as a ScrollCallback
 * whose two scroll methods take no action.
 */
public class BaseDetailActivity extends FragmentActivity implements View.OnClickListener, ScrollCallback {

    protected ViewPager viewPager;
    protected TabPagerAdapter pagerAdapter;

    /**
     * Pixel height of the description area, read from a dimension resource in onCreate; it is
     * subtracted when stickyHeight is computed.
     */
    protected int headerOffset;
    protected int scrollOffset;
    /**
     * Header height minus the description: strip height plus tab height minus headerOffset. For
     * example, a 40px strip, 48px tabs and a 120px description give 40 - 120 + 48 = -32.
     */
    protected int stickyHeight;
    /**
     * Number of pager pages (2). It sizes the adapter and the offscreen limit, and must match the
     * cases in DetailPagerAdapter.getItem.
     */
    protected int pageCount;
    private long resumeTime;
    private Subscription profileSubscription;
    private StickyScrollTabsLayout stickyTabsLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Subscription descriptionSubscription;

    /**
     * Set by a refresh of the members page and cleared by getPageTitle at position 1; while it is
     * true, the two tab titles swap their selected and unselected styling.
     */
    boolean memberRefreshing = false;
    private TextView toolbarTitleView;
    private SlidingTabLayout tabLayout;
    private TextView titleView;
    TextView descriptionView;
    private TextView visitorsView;
    private TextView statsView;
    private View shareFacebookButton;
    private View shareWhatsAppButton;
    private TextView navigationTitleView;
    private View backButton;
    private View infoButton;
    private View overlayView;
    private View contentView;
    /**
     * The bean for the shown base. Bus events and the update methods mutate this one instance in
     * place, and both fragments receive it in onCreate.
     */
    MyBaseBean baseInfo;
    BaseItemListFragment itemListFragment;
    MemberListFragment memberListFragment;

    private ShareDialog shareDialog;
    private CallbackManager callbackManager;

    /**
     * Intent flags read once in onCreate; isPrivate also makes onResume request the lock screen
     * and picks which BaseManager list pos indexes.
     */
    private boolean isCreate = false;
    private boolean isPrivate = false;
    /**
     * Index into BaseManager's own or joined list, or -1 when the bean (or only its id) arrives in
     * the intent.
     */
    private int pos;
    private ChoiceDialog exitDialog;

    /**
     * Receives the Facebook dialog's outcome through callbackManager, which onActivityResult
     * feeds. A non-null success result records the share; analytics events are skipped for
     * graph-movie bases.
     */
    private FacebookCallback<Sharer.Result> shareCallback =
            new FacebookCallback<Sharer.Result>() {
                @Override
                public void onCancel() {
                    if (!baseInfo.isGraphMovie())
                        SdkWrapper.onEvent("base_share_fb_fail");
                }

                @Override
                public void onSuccess(Sharer.Result result) {
                    if (result != null) {
                        recordShare();
                        if (!baseInfo.isGraphMovie())
                            SdkWrapper.onEvent("base_share_fb_suc");
                    }
                }

                @Override
                public void onError(FacebookException error) {

                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_detail_layout);
        SdkWrapper.onEvent("base_show");

        int titleStripHeight = getResources().getDimensionPixelSize(R.dimen.activity_base_detail_color_strip_height);
        int stickyTabsHeight = getResources().getDimensionPixelSize(R.dimen.activity_base_detail_tabs_height);
        headerOffset = getResources().getDimensionPixelSize(R.dimen.activity_base_detail_description_max_height);
        scrollOffset = 0;
        // Evaluates to strip + tabs - description height; see the stickyHeight field.
        stickyHeight = titleStripHeight + -headerOffset + stickyTabsHeight;
        pageCount = 2;

        Intent intent = getIntent();
        isCreate = intent.getBooleanExtra("is_create", false);
        pos = intent.getIntExtra("pos", -1);
        isPrivate = intent.getBooleanExtra("isPrivate", false);

        // With pos -1, a serialized "baseInfo" extra is used when present; otherwise a blank bean
        // carrying only the "baseId" extra is created, so names and counts stay unset until an
        // update arrives.
        if (pos == -1) {
            Object data = intent.getExtras().get("baseInfo");
            if (data != null) {
                baseInfo = (MyBaseBean) data;
            } else {
                baseInfo = new MyBaseBean();
                String baseId = intent.getStringExtra("baseId");
                baseInfo.setId(baseId);
            }
        } else {
            // With a list index, the bean is taken from BaseManager's joined list when isPrivate
            // is true and from its own list otherwise. An empty list falls back to the "baseInfo"
            // extra.
            if (!isPrivate) {
                if (BaseManager.getInstance().getMyBases().size() > 0)
                    baseInfo = BaseManager.getInstance().getMyBases().get(pos);
                else
                    baseInfo = (MyBaseBean) intent.getExtras().get("baseInfo");
            } else {
                if (BaseManager.getInstance().getJoinedBases().size() > 0)
                    baseInfo = BaseManager.getInstance().getJoinedBases().get(pos);
                else
                    baseInfo = (MyBaseBean) intent.getExtras().get("baseInfo");
            }
            // Returns pos to the caller with result code 0 (RESULT_CANCELED) unless a later
            // setResult replaces it, as the lock-screen path in onActivityResult does.
            setResult(0, new Intent().putExtra("pos", pos));

        }


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_purple, android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        stickyTabsLayout = (StickyScrollTabsLayout) findViewById(R.id.container);
        stickyTabsLayout.setSwipeRefreshLayout(swipeRefreshLayout);

        titleView = (TextView) findViewById(R.id.title_textview);
        titleView.setText(baseInfo.getShareBaseName());
        stickyTabsLayout.setBaseTitleTextView(titleView);

        toolbarTitleView = (TextView) findViewById(R.id.toolbar_base_detail_title);
        toolbarTitleView.setText(baseInfo.getShareBaseName());

        descriptionView = (TextView) findViewById(R.id.description_textview);
        descriptionView.setText(baseInfo.getDescription());

        visitorsView = (TextView) findViewById(R.id.views_counter_view);
        updateVisitorsText();

        statsView = (TextView) findViewById(R.id.share_counter_view);
        shareFacebookButton = findViewById(R.id.share_facebook_button);
        shareFacebookButton.setOnClickListener(this);

        shareWhatsAppButton = findViewById(R.id.share_whatsapp_button);
        // The WhatsApp button gets a listener and is shown only when that package is installed;
        // otherwise it is GONE and never clickable.
        if (AppCommonUtils.isPackageInstalled(this, "com.whatsapp")) {
            shareWhatsAppButton.setOnClickListener(this);
            this.shareWhatsAppButton.setVisibility(View.VISIBLE);
        } else {
            this.shareWhatsAppButton.setVisibility(View.GONE);
        }


        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        backButton = findViewById(R.id.actionbar_back_button);
        backButton.setOnClickListener(this);
        navigationTitleView = (TextView) findViewById(R.id.actionbar_title_textview);
        navigationTitleView.setText(baseInfo.getShareBaseName());
        stickyTabsLayout.setNavigationBaseTitleTextView(navigationTitleView);

        infoButton = findViewById(R.id.actionbar_info_button);
        infoButton.setOnClickListener(this);

        overlayView = findViewById(R.id.overlay);
        contentView = findViewById(R.id.pager_content);

        // init facebook share
        callbackManager = new CallbackManagerImpl();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, shareCallback);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh targets the visible page: page 0 reloads items with false, page 1
                // reloads members with true and sets memberRefreshing so the next title pass
                // restyles the tabs.
                if (viewPager.getCurrentItem() == 0) {
                    itemListFragment.loadData(false);
                } else if (viewPager.getCurrentItem() == 1) {
                    SdkWrapper.onEvent("base_member_refresh");
                    memberListFragment.loadData(true);
                    memberRefreshing = true;
                }

            }
        });

        // The fragments must exist before the adapter is set, because DetailPagerAdapter.getItem
        // returns these fields directly. The boolean passed is true exactly when the bean came
        // from a BaseManager list.
        itemListFragment = BaseItemListFragment.newInstance(0, baseInfo, pos == -1 ? false : true, isCreate, isPrivate);
        itemListFragment.setSwipeRefreshLayout(swipeRefreshLayout);
        memberListFragment = MemberListFragment.newInstance(1, baseInfo);
        memberListFragment.setSwipeRefreshLayout(swipeRefreshLayout);

        // initialize the adapter
        if (pagerAdapter == null) {
            pagerAdapter = new DetailPagerAdapter(getSupportFragmentManager(), pageCount);
        }
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to pageCount keeps both fragments alive while the user switches tabs, so
        // their loaded data and state are kept.
        viewPager.setOffscreenPageLimit(pageCount);

        tabLayout.setOnPageChangeListener(new TabPageChangeListener(viewPager, pagerAdapter) {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Restyles a tab's title as its selection changes. The text is rebuilt from the current
        // counts in baseInfo, and the part before the first space gets its own size and colour.
        // Selected tabs get font_50 and the selected colour on that part; unselected tabs get
        // font_48 and the title colour throughout.
        tabLayout.setOnPageTitleChangedListener(new SlidingTabLayout.OnPageTitleChangedListener() {
            @Override
            public void onPageTitleChanged(View tabView, boolean selected, int position) {
                if (selected) {
                    String title = (position == 0) ?
                            getString(R.string.title_base_file_count_new, NumberFormatUtils.formatCount(baseInfo.getShareBaseFileCount())) :
                            getString(R.string.title_base_member_count, NumberFormatUtils.formatCount(baseInfo.getShareBaseUserCount()));

                    if (tabView instanceof TextView) {
                        TextView textView = (TextView) tabView;

                        String countText = title;
                        int spacePos = countText.indexOf(" ");
                        SpannableString styledName = new SpannableString(countText);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.font_50)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_selected_color)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.font_48)), spacePos, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(2131361818)), spacePos, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        textView.setText(styledName);
                    }
                } else {
                    String title = (position == 0) ?
                            getString(R.string.title_base_file_count_new, NumberFormatUtils.formatCount(baseInfo.getShareBaseFileCount())) :
                            getString(R.string.title_base_member_count, NumberFormatUtils.formatCount(baseInfo.getShareBaseUserCount()));

                    if (tabView instanceof TextView) {
                        TextView textView = (TextView) tabView;
                        String countText = title;
                        int spacePos = countText.indexOf(" ");
                        SpannableString styledName = new SpannableString(countText);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.font_48)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_title_color)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_title_color)), spacePos, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.font_48)), spacePos, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        textView.setText(styledName);
                    }
                }
            }
        });

        tabLayout.setViewPager(viewPager);

        // A Payload on the bus copies its visitor, file and user counts, description, thumb, name
        // and public flag into baseInfo, then refreshes the description and the three name views
        // on the main thread. The visitors text is not redrawn here.
        profileSubscription = RxBus.getInstance().observe(com.leo.rx.model.Payload.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Payload>() {
                    @Override
                    public void call(Payload event) {

                        MyBaseBean bean = event.payload;
                        baseInfo.setVisitors(bean.getVisitors());
                        baseInfo.setShareBaseFileCount(bean.getShareBaseFileCount());
                        baseInfo.setShareBaseUserCount(bean.getShareBaseUserCount());
                        baseInfo.setDescription(bean.getDescription());
                        baseInfo.setThumb(bean.getThumb());
                        baseInfo.setShareBaseName(bean.getShareBaseName());
                        baseInfo.setAuthPublic(bean.isAuthPublic());
                        descriptionView.setText(bean.getDescription());

                        updateTitles();
                    }
                });

        // A TextHolder whose text equals this base's id closes the activity. Texts for other ids
        // are ignored.
        descriptionSubscription = RxBus.getInstance().observe(TextHolder.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TextHolder>() {
                    @Override
                    public void call(TextHolder event) {
                        if (event.getText().equals(baseInfo.getId())) {
                            finish();
                        }
                    }
                });

    }

    /**
     * Tells the lock manager to skip its next lock screen before leaving for the chooser, because
     * onResume calls showLockIfNeeded when this activity returns. Request code 10001 makes
     * onActivityResult record the share if the result is RESULT_OK.
     */
    public final void shareToWhatsApp(String msg) {
        ((LockManager) ManagerFactory.get("mgr_lock")).skipNextLockScreen();
        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");
        whatsappIntent.setPackage("com.whatsapp");
        whatsappIntent.putExtra(Intent.EXTRA_TEXT, msg);
        startActivityForResult(Intent.createChooser(whatsappIntent, "Share with"), 10001);
    }

    public final void reloadMembers() {
        memberListFragment.loadData(true);
    }

    /**
     * Formats baseInfo's visitor count into the visitors label. It is called from onCreate and
     * updateBase, not from the bus handler.
     */
    private void updateVisitorsText() {
        String viewsCount = getString(R.string.title_base_visitors, NumberFormatUtils.formatCount(baseInfo.getVisitors()));

        visitorsView.setText(viewsCount);
    }

    /**
     * Pushes baseInfo's current name to the navigation bar, the header title and the toolbar.
     * Callers must update the bean first.
     */
    final void updateTitles() {
        String baseName = baseInfo.getShareBaseName();
        navigationTitleView.setText(baseName);
        titleView.setText(baseName);
        toolbarTitleView.setText(baseName);
    }

    /**
     * Serves the two fragments built in onCreate and builds their styled tab titles from
     * baseInfo's counts.
     */
    private final class DetailPagerAdapter extends TabPagerAdapter {
        public DetailPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm, pageCount);
        }

        /**
         * Returns the same fragment instances every time. Any position other than 0 or 1 throws.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return itemListFragment;
                case 1:
                    return memberListFragment;
            }
            throw new IllegalArgumentException("Wrong page given " + position);
        }

        /**
         * Position 0 is styled as selected and position 1 as unselected, unless memberRefreshing
         * is set, in which case the styles swap. The flag is cleared only after position 1 is
         * built, so both titles are styled by the same flag value only when position 0 is
         * requested first.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            SpannableString title;
            switch (position) {
                case 0:
                    if (!memberRefreshing) {
                        String formatCount = getString(R.string.title_base_file_count_new, NumberFormatUtils.formatCount(baseInfo.getShareBaseFileCount()));
                        int spacePos = formatCount.indexOf(" ");
                        SpannableString styledName = new SpannableString(formatCount);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.font_50)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_selected_color)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(2131361818)), spacePos, formatCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(2131165345)), spacePos, formatCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title = styledName;
                    } else {
                        String formatCount = getString(R.string.title_base_file_count_new, NumberFormatUtils.formatCount(baseInfo.getShareBaseFileCount()));
                        int spacePos = formatCount.indexOf(" ");
                        SpannableString styledName = new SpannableString(formatCount);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(2131165345)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_title_color)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_title_color)), spacePos, formatCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(2131165345)), spacePos, formatCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title = styledName;
                    }

                    break;
                case 1:
                    if (!memberRefreshing) {
                        String formatCount = getString(R.string.title_base_member_count, NumberFormatUtils.formatCount(baseInfo.getShareBaseUserCount()));
                        int spacePos = formatCount.indexOf(" ");
                        SpannableString styledName = new SpannableString(formatCount);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(2131165345)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_title_color)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_title_color)), spacePos, formatCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(2131165345)), spacePos, formatCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title = styledName;
                    } else {
                        String formatCount = getString(R.string.title_base_member_count, NumberFormatUtils.formatCount(baseInfo.getShareBaseUserCount()));
                        int spacePos = formatCount.indexOf(" ");
                        SpannableString styledName = new SpannableString(formatCount);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.font_50)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_selected_color)), 0, spacePos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(2131361818)), spacePos, formatCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(2131165345)), spacePos, formatCount.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title = styledName;
                    }
                    // Clearing the flag here makes the swapped styling last for a single title
                    // pass after a member refresh.
                    memberRefreshing = false;

                    break;
                default:
                    throw new IllegalArgumentException("wrong position for the fragment in vehicle page");
            }
            return title;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callback manager needs every result forwarded, or shareCallback would never
        // fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request codes 10001 and 10002 with RESULT_OK are treated as completed shares. onClick
        // and the exit dialog also start the login guide with 10001, so an OK result from it
        // reaches this branch as well.
        if (requestCode == 10001 || requestCode == 10002) {
            if (resultCode == RESULT_OK) {
                recordShare();
            }
        }
        // 514 is the lock-screen request from onResume. Any result other than OK sets result 769
        // for the caller and closes this activity.
        if (requestCode == 514) {
            if (resultCode != RESULT_OK) {
                setResult(769);
                finish();
            }
        }

    }

    /**
     * Stores a row pairing this base's id with the current user's id, then tells the item list
     * that a share exists.
     */
    private void recordShare() {
        ShareBaseDao.Instance.insertShareBase(baseInfo.getId(), AccountClient.getInstance().getUserId());
        itemListFragment.setHasShare(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records when the activity came to the foreground. Private bases then ask the lock
        // manager for the lock screen, and its answer comes back through onActivityResult with
        // code 514.
        resumeTime = System.currentTimeMillis();
        if (isPrivate) {
            ((LockManager) ManagerFactory.get("mgr_lock")).showLockIfNeeded(this, 514);
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date();
        String str = formatter.format(curDate);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both bus subscriptions made in onCreate are released here. Without this step their
        // handlers would keep touching this activity's views after it is destroyed.
        RxBus.getInstance().unsubscribeAll(descriptionSubscription, profileSubscription);
    }

    /**
     * Copies the counts, description, thumb and code from a freshly loaded bean, then refreshes
     * the header texts, shows the share-code line and redraws the tabs. Unlike the bus handler, it
     * does not copy the name or the public flag.
     */
    public final void updateBase(MyBaseBean bean) {
        baseInfo.setVisitors(bean.getVisitors());
        baseInfo.setShareBaseFileCount(bean.getShareBaseFileCount());
        baseInfo.setShareBaseUserCount(bean.getShareBaseUserCount());
        baseInfo.setDescription(bean.getDescription());
        baseInfo.setThumb(bean.getThumb());
        baseInfo.setCode(bean.getCode());

        descriptionView.setText(bean.getDescription());

        updateTitles();
        updateVisitorsText();

        // The code is read back through getSpaceCode after setCode. The spans split the formatted
        // text at fixed offsets: characters 0–13 are the prefix, the next codeLength characters
        // are the code, and the rest is the suffix. A 6-character code, for example, gives the
        // ranges 0–13, 13–19 and 19 to the end, so the format string's prefix must be exactly 13
        // characters long.
        String format = getResources().getString(R.string.title_share_counter);
        String code = baseInfo.getSpaceCode();
        String text = String.format(format, code);
        int codeLength = code.length();

        SpannableString styledName = new SpannableString(text);
        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.font_48)), 0, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_description)), 0, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.font_47)), 13, 13 + codeLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.base_detail_tabs_selected_color)), 13, 13 + codeLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledName.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.font_48)), 13 + codeLength, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledName.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_description)), 13 + codeLength, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        statsView.setText(styledName);
        statsView.setVisibility(View.VISIBLE);
        tabLayout.updateTabStrip();

    }

    /**
     * A lighter form of updateBase: it copies the counts, description and thumb into baseInfo and
     * redraws only the tab strip, leaving the header texts as they are.
     */
    public final void updateBaseCounts(MyBaseBean bean) {
        baseInfo.setVisitors(bean.getVisitors());
        baseInfo.setShareBaseFileCount(bean.getShareBaseFileCount());
        baseInfo.setShareBaseUserCount(bean.getShareBaseUserCount());
        baseInfo.setDescription(bean.getDescription());
        baseInfo.setThumb(bean.getThumb());
        tabLayout.updateTabStrip();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_back_button:
                // Logged-in users whose auth role is neither 1 nor 2 get the exit dialog; everyone
                // else leaves at once. onBackPressed applies the same test.
                if (AccountClient.getInstance().isLoggedIn() && baseInfo.getAuthRole() != 1 && baseInfo.getAuthRole() != 2) {
                    showExitDialog();
                } else {
                    finish();
                }
                break;
            case R.id.actionbar_info_button:
                // Logged-out users are sent to the login guide with code 10001 instead of the info
                // screen, which is opened with code 10101.
                if (AccountClient.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(this, BaseInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("base_info", baseInfo);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 10101);
                } else {
                    startActivityForResult(new Intent(this, LoginSignupGuidActivity.class), 10001);
                    overridePendingTransition(R.anim.right_in, R.anim.alpha_out);
                }
                if (!baseInfo.isGraphMovie())
                    SdkWrapper.onEvent("base_info_cli");
                break;
            case R.id.share_facebook_button:
                if (!baseInfo.isGraphMovie())
                    SdkWrapper.onEvent("base_share_fb_cli");
                shareToFacebook();
                break;
            case R.id.share_whatsapp_button:
                if (!baseInfo.isGraphMovie())
                    SdkWrapper.onEvent("base_share_wp_cli");
                // The invitation text and link both embed baseInfo.getCode(). If the code is not
                // yet loaded, the concatenation inserts the text "null".
                String msg = "Hello friends, I have found a secret album in this fantastic app called Secret Base! Wanna see what's inside? Remember my invitation code: 【" + baseInfo.getCode() + "】 Download here:\nhttp://api.sharing.example/bases/web?code=" + baseInfo.getCode();
                shareToWhatsApp(msg);
                break;
            case R.id.actionbar_upload_photo:
                startActivity(new Intent(this, UploadActivity.class));
                break;
        }
    }

    /**
     * Builds a link share whose description and URL both carry the invitation code, then opens the
     * Facebook dialog. Its result arrives in shareCallback through onActivityResult.
     */
    public final void shareToFacebook() {
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setContentTitle("Secret Base")
                .setContentDescription("Hello friends, I have found a secret album in this fantastic app called Secret Base! Wanna see what's inside? Remember my invitation code: " + baseInfo.getCode())
                .setContentUrl(Uri.parse("http://api.sharing.example/bases/web?code=" + baseInfo.getCode()))
                .build();
        shareDialog.show(linkContent);
    }

    @Override
    public void onBackPressed() {
        if (AccountClient.getInstance().isLoggedIn() && baseInfo.getAuthRole() != 1 && baseInfo.getAuthRole() != 2) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * When the dialog is already showing, a second back press dismisses it and closes the
     * activity. Otherwise the dialog is created once, on first use, and reused afterwards. The
     * back key inside it also closes the activity.
     */
    private void showExitDialog() {
        if (exitDialog != null && exitDialog.isShowing()) {
            exitDialog.dismiss();
            finish();
        } else {
            if (exitDialog == null) {
                exitDialog = new ChoiceDialog(this);
                exitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            exitDialog.dismiss();
                            finish();
                            return true;
                        }
                        return false;
                    }
                });
                exitDialog.setOnOptionListener(new ChoiceDialog.OnOptionListener() {
                    @Override
                    public void onOptionSelected(int position) {
                        // Option 0 leaves without joining. Option 1 joins and then closes when
                        // logged in and online, only shows a toast when offline, and opens the
                        // login guide when logged out, keeping this activity open in those last
                        // two cases.
                        if (position == 0) {
                            SdkWrapper.onEvent("base_back_drop");
                            exitDialog.dismiss();
                            finish();
                        } else if (position == 1) {
                            SdkWrapper.onEvent("base_back_join");
                            if (AccountClient.getInstance().isLoggedIn()) {
                                if (!NetworkUtil.isNetworkConnected()) {
                                    Toast.makeText(BaseDetailActivity.this, R.string.ser_connect_fail, Toast.LENGTH_SHORT).show();
                                } else {
                                    itemListFragment.joinBase(baseInfo.getId(), true);
                                    exitDialog.dismiss();
                                    finish();
                                }
                            } else {
                                Intent intent = new Intent(BaseDetailActivity.this, LoginSignupGuidActivity.class);
                                startActivityForResult(intent, 10001);
                                overridePendingTransition(R.anim.right_in, R.anim.alpha_out);
                            }

                        }

                    }

                });
            }
            exitDialog.show();
            SdkWrapper.onEvent("base_back_shw");
        }

    }

    /**
     * Layout params of the overlay after it has been sized once. A non-null value means later
     * showOverlay calls skip the resizing.
     */
    private ViewGroup.LayoutParams savedLayoutParams = null;

    /**
     * On the first call, sets the overlay's height to the pager content's current height; later
     * calls only make it visible again, so a later change in the content height is not followed.
     */
    public final void showOverlay() {
        if (savedLayoutParams == null) {
            ViewGroup.LayoutParams params = overlayView.getLayoutParams();
            params.height = contentView.getHeight();
            overlayView.setLayoutParams(params);
            savedLayoutParams = params;
        }
        overlayView.setVisibility(View.VISIBLE);
    }

    public final void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public void onScrollViewScroll(ScrollView scrollView, int l, int t, int oldl, int oldt, int scrollRange) {

    }

    @Override
    public void onRecyclerViewScroll(RecyclerView recyclerView, int dx, int dy, int offsetY, int scrollY) {

    }

    private boolean reloadPending = false;

    /**
     * Lowers the file count by one and clamps it at zero: a count of 0 becomes -1 and then 0
     * again. The tab strip is redrawn so the items tab shows the new count.
     */
    public final void decrementFileCount() {
        int itemsCount = baseInfo.getShareBaseFileCount() - 1;
        if (itemsCount < 0) {
            itemsCount = 0;
        }
        baseInfo.setShareBaseFileCount(itemsCount);
        tabLayout.updateTabStrip();

    }
}
