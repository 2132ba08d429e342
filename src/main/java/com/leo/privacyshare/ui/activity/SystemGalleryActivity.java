/*
 * Lets the user pick local photos or videos and then share or upload them. Two tabs in a ViewPager
 * list photo and video albums. Picking an album replaces the empty view with an upload panel,
 * whose fragment shows that album's items. Both upload fragments are given selectList, and the
 * confirm button sends a single selection to ShareActivity or passes any other count to
 * UploadManager. The screen finishes when any Tracker arrives on RxBus; ShareActivity and the
 * upload callback both post one.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import com.leo.privacyshare.R;
import com.leo.privacyshare.ScreenStateListener;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.basedetail.SlidingTabLayout;
import com.leo.privacyshare.fragment.LocalPhotoFragment;
import com.leo.privacyshare.fragment.LocalVideoFragment;
import com.leo.privacyshare.fragment.UploadPhotoFragment;
import com.leo.privacyshare.fragment.UploadVideoFragment;
import com.leo.privacyshare.manager.upload.UploadManager;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.CountRangeUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.rx.RxBus;
import com.leo.rx.model.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Show local photo/video gallery.
 */
public class SystemGalleryActivity extends FragmentActivity implements ScreenStateListener, LocalPhotoFragment.PhotoClickListener, LocalVideoFragment.OnVideoActionListener {
    /**
     * Panel states used by switchState and onBackPressed: NONE shows the empty view, and PHOTO and
     * VIDEO show the matching upload panel.
     */
    static final class GalleryState {
        public static final int NONE = 1;
        public static final int PHOTO = 2;
        public static final int VIDEO = 3;

        protected GalleryState() {
        }

    }

    private Button confirmButton;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private FrameLayout photoPanel;
    private FrameLayout videoPanel;
    private View emptyView;
    private CommonTitleBar titleBar;
    /**
     * Read from the "extra_admin" extra. Opening a panel makes the confirm button visible only
     * when this is true.
     */
    private boolean isAdmin;
    private Fragment[] fragments;
    private LocalPhotoFragment photoFragment;
    private LocalVideoFragment videoFragment;
    private UploadPhotoFragment uploadPhotoFragment;
    private UploadVideoFragment uploadVideoFragment;
    private String[] tabTitles = {"Photo", "Video"};
    /**
     * Starts at NONE, and only switchState changes it. onBackPressed reads it to decide whether
     * back closes a panel or leaves the screen.
     */
    private int currentState = GalleryState.NONE;
    private Subscription subscription;
    // ---- parameters -----
    String baseId;
    /**
     * Handed to both upload fragments through setSelectList. The confirm button and the screen
     * callbacks read its size.
     */
    List<AssetBean> selectList = new ArrayList<AssetBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_gallery);

        Intent intent = getIntent();
        baseId = intent.getStringExtra("base_id");
        isAdmin = intent.getBooleanExtra("extra_admin", false);

        titleBar = (CommonTitleBar) findViewById(R.id.title_bar);

        tabLayout = (SlidingTabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        photoPanel = (FrameLayout) findViewById(R.id.fragment_photo_holder);
        videoPanel = (FrameLayout) findViewById(R.id.fragment_video_holder);
        emptyView = findViewById(R.id.gallery_empty_view);
        confirmButton = (Button) findViewById(R.id.bt_ok);

        titleBar.setTitle(R.string.local);

        photoFragment = new LocalPhotoFragment();
        videoFragment = new LocalVideoFragment();

        // Must be filled before setAdapter below, since the adapter's getItem and getCount read
        // this array.
        fragments = new Fragment[]{photoFragment, videoFragment};

        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        // The label starts with a count of "0"; only onScreenOn and onScreenOff refresh the count.
        confirmButton.setText(getString(R.string.replace_share, "0"));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exactly one selection opens ShareActivity for that asset, marked as coming from
                // local. Any other count, zero included, first logs an event labelled with the
                // count's range, then goes to UploadManager as a batch.
                if (selectList.size() == 1) {
                    AssetBean bean = selectList.get(0);
                    Intent i = new Intent(SystemGalleryActivity.this, ShareActivity.class);
                    i.putExtra("share_activity_assetbean", bean);
                    i.putExtra("extra_base_id", baseId);
                    i.putExtra("extra_share_isfromlocal", true);
                    startActivity(i);
                } else {
                    SdkWrapper.onEventWithLabel("upl_toast_shw", CountRangeUtils.toRangeLabel(selectList.size()));
                    UploadManager.Instance.startUploadWithType(selectList, baseId, new UploadManager.CompletionCallback() {
                        @Override
                        public void onComplete() {
                            // This activity's own subscription receives the posted Tracker, so a
                            // finished batch upload closes the screen.
                            RxBus.getInstance().post(new Tracker());
                        }
                    }, true);
                }
            }
        });

        // Each upload fragment gets the base id and admin flag as arguments, plus selectList, and
        // is placed in its own panel. The two transactions are committed separately.
        if (uploadPhotoFragment == null) {
            uploadPhotoFragment = new UploadPhotoFragment();
            Bundle bundle1 = new Bundle();
            bundle1.putString("base_id", baseId);
            bundle1.putBoolean("isAdmin", isAdmin);
            // 将要传递的数据传给fragment
            uploadPhotoFragment.setArguments(bundle1);
            uploadPhotoFragment.setSelectList(selectList);
        }
        FragmentManager manager1 = getSupportFragmentManager();
        FragmentTransaction transaction1 = manager1.beginTransaction();
        transaction1.replace(R.id.fragment_photo_holder, uploadPhotoFragment);
        transaction1.commit();


        if (uploadVideoFragment == null) {
            uploadVideoFragment = new UploadVideoFragment();
            Bundle bundle1 = new Bundle();
            bundle1.putString("base_id", baseId);
            bundle1.putBoolean("isAdmin", isAdmin);
            // 将要传递的数据传给fragment
            uploadVideoFragment.setArguments(bundle1);
            uploadVideoFragment.setSelectList(selectList);
        }
        FragmentManager manager2 = getSupportFragmentManager();
        FragmentTransaction transaction2 = manager2.beginTransaction();
        transaction2.replace(R.id.fragment_video_holder, uploadVideoFragment);
        transaction2.commit();

        // close this screen once an upload or share has been started
        subscription = RxBus.getInstance().observe(Tracker.class).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1() {
            @Override
            public final void call(Object tracker) {
                // Any Tracker closes the screen, whether ShareActivity posted it after publishing
                // or the upload completion callback did. Because of observeOn, finish runs on the
                // main thread.
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RxBus.getInstance();
        // Releases the RxBus subscription, so a later Tracker does not call finish on a destroyed
        // activity.
        RxBus.unsubscribeAll(new Subscription[]{subscription});
    }

    @Override
    public void onPhotoSelected(int photoIndex, Bundle options) {
        // The bundle must carry "position", which picks the album from the photo fragment, plus
        // "startX" and "startY", which are passed on to the upload fragment.
        switchState(GalleryState.PHOTO);
        uploadPhotoFragment.updateClassifyItemsData(photoFragment.getAlbum(options.getInt("position")), options.getInt("startX"), options.getInt("startY"));
    }

    @Override
    public void onVideoItemClicked(int index, Bundle options) {
        switchState(GalleryState.VIDEO);
        // As with photos, "position" picks the video album, and startX and startY go to the upload
        // video fragment.
        uploadVideoFragment.updateVideoItemsData(videoFragment.getAlbum(options.getInt("position")), options.getInt("startX"), options.getInt("startY"));
    }

    /**
     * Tab order follows the fragments array: position 0 is photos, titled "Photo", and position 1
     * is videos, titled "Video".
     */
    private FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {
        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    };

    /**
     * Example: from PHOTO, switchState(NONE) shows the empty view, hides both panels, clears the
     * photo fragment's data, and hides the confirm button only if nothing is selected. Opening
     * PHOTO or VIDEO shows the button only for admins and never hides it.
     */
    private void switchState(int toState) {
        switch (toState) {
            case GalleryState.NONE:
                emptyView.setVisibility(View.VISIBLE);
                photoPanel.setVisibility(View.GONE);
                videoPanel.setVisibility(View.GONE);

                if (currentState == GalleryState.PHOTO) {
                    uploadPhotoFragment.clearData();
                }

                if (currentState == GalleryState.VIDEO) {
                    uploadVideoFragment.clearData();
                }

                if (selectList.size() == 0) {
                    confirmButton.setVisibility(View.GONE);
                }
                currentState = GalleryState.NONE;
                break;
            case GalleryState.PHOTO:

                emptyView.setVisibility(View.GONE);
                photoPanel.setVisibility(View.VISIBLE);
                videoPanel.setVisibility(View.GONE);
                if (isAdmin) {
                    confirmButton.setVisibility(View.VISIBLE);
                }

                currentState = GalleryState.PHOTO;
                break;
            case GalleryState.VIDEO:
                emptyView.setVisibility(View.GONE);
                photoPanel.setVisibility(View.GONE);
                videoPanel.setVisibility(View.VISIBLE);
                if (isAdmin) {
                    confirmButton.setVisibility(View.VISIBLE);
                }

                currentState = GalleryState.VIDEO;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open photo or video panel; only from NONE does it leave the
        // activity.
        switch (currentState) {
            case GalleryState.PHOTO:
            case GalleryState.VIDEO:
                switchState(GalleryState.NONE);
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onScreenOn() {
        // When the screen turns on, the button is enabled, shown, and given the current count.
        confirmButton.setEnabled(true);
        confirmButton.setVisibility(View.VISIBLE);
        confirmButton.setText(getString(R.string.replace_share, String.valueOf(selectList.size())));
    }

    @Override
    public void onScreenOff() {
        confirmButton.setText(getString(R.string.replace_share, String.valueOf(selectList.size())));
        // When the screen turns off with nothing selected, the button is disabled.
        if (selectList.size() == 0) {
            confirmButton.setEnabled(false);
        }
    }


}
