/*
 * Shows the hidden albums and lets the user pick files from them to add to the base given in the
 * extras. A background task builds the classification and fetches all hidden assets, and
 * onFetchDone puts the resulting albums into the list on the main thread. Tapping an album makes
 * the fragment holder visible and loads that album into the single GridFragment, passing the
 * tapped row's centre. Selections arrive through the GridCallback methods into selectList, which
 * drives the confirm button. Any Tracker posted on the RxBus finishes the screen, and the upload's
 * completion posts one.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.fileclassify.AlbumChooseAdapter;
import com.leo.privacyshare.fileclassify.ClassifyItem;
import com.leo.privacyshare.fileclassify.ClassifyManager;
import com.leo.privacyshare.fragment.GridFragment;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.manager.upload.UploadManager;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.ItemListener;
import com.leo.rx.RxBus;
import com.leo.rx.model.Tracker;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * In-app twin of SystemGalleryActivity: picks files of the hidden albums to add to a base
 * (extras base_id, extra_admin). The album list opens a GridFragment; an admin selects several
 * files and uploads them, anyone else picks one file and shares it through ShareActivity.
 */
public class GalleryActivity extends BaseFragmentActivity implements GridFragment.GridCallback,
        HiddenAssetManager.FetchCallback, ItemListener {
    private String baseId;
    private boolean isAdmin;
    /**
     * Backs the album adapter, so it is cleared and refilled only on the main thread.
     */
    private final List<ClassifyItem> albums = new ArrayList<>();
    /**
     * The same list object is handed to gridFragment through setUploadAssets, and the confirm
     * button's label and enabled state follow its size.
     */
    private final List<AssetBean> selectList = new ArrayList<>();
    private RecyclerView albumList;
    private View gridHolder;
    private Button confirmButton;
    private GridFragment gridFragment;
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        baseId = getIntent().getStringExtra("base_id");
        isAdmin = getIntent().getBooleanExtra("extra_admin", false);

        ((CommonTitleBar) findViewById(R.id.title_bar)).setTitle(R.string.pick_photo_title);
        albumList = (RecyclerView) findViewById(R.id.recycler_view);
        albumList.setLayoutManager(new LinearLayoutManager(this));
        albumList.setAdapter(new AlbumChooseAdapter(this, albums, false, this));
        gridHolder = findViewById(R.id.fragment_holder);
        confirmButton = (Button) findViewById(R.id.bt_ok);
        // Starts at a count of "0", the same text updateConfirmButton writes for an empty
        // selection.
        confirmButton.setText(getString(R.string.replace_share, "0"));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a new ArrayList, so later selection changes do not alter the list given
                // to this upload.
                UploadManager.Instance.startUploadWithType(new ArrayList<>(selectList), baseId,
                        new UploadManager.CompletionCallback() {
                            @Override
                            public void onComplete() {
                                // This Tracker reaches the subscription set up below, which closes
                                // the screen.
                                RxBus.getInstance().post(new Tracker());
                            }
                        }, false);
            }
        });

        gridFragment = new GridFragment();
        Bundle args = new Bundle();
        args.putBoolean(GridFragment.EXTRA_IS_ADMIN, isAdmin);
        gridFragment.setArguments(args);
        // Given before the commit, so the fragment holds the list before it is added.
        gridFragment.setUploadAssets(selectList);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, gridFragment).commit();

        // close this screen once an upload or share has been started
        subscription = RxBus.getInstance().observe(Tracker.class).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Tracker>() {
                    @Override
                    public void call(Tracker tracker) {
                        finish();
                    }
                });

        // The classification and the fetch run off the main thread, and the fetch reports back
        // through onFetchDone.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ClassifyManager.getInstance().createClassifyList();
                ((HiddenAssetManager) ManagerFactory.get("mgr_local_privacy"))
                        .fetchAllHiddenAssets(GalleryActivity.this, false);
            }
        });
    }

    @Override
    public void onFetchDone(List<AssetBean> assets) {
        // Runs on whatever thread delivers the callback; only the swap into the adapter's list is
        // posted to the main thread.
        ClassifyManager.getInstance().refreshClassifyList(assets);
        TaskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                albums.clear();
                albums.addAll(ClassifyManager.getInstance().getClassifyList());
                albumList.getAdapter().notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        // The row's view can be null when it is not laid out, and then the origin (0, 0) is
        // passed. For example, left 100 and width 200 give x = 100 + 100 = 200.
        View cell = albumList.getLayoutManager().findViewByPosition(position);
        gridHolder.setVisibility(View.VISIBLE);
        gridFragment.updateClassifyItemsData(albums.get(position),
                cell == null ? 0 : cell.getLeft() + (cell.getWidth() >> 1),
                cell == null ? 0 : cell.getTop() + (cell.getHeight() >> 1));
    }

    @Override
    public void onItemLongClick(int position, View view) {
    }

    @Override
    public void onAssetSelected(AssetBean assetBean) {
        // Duplicates are not checked; deselection removes one equal entry.
        selectList.add(assetBean);
        updateConfirmButton();
    }

    @Override
    public void onAssetDeselected(AssetBean assetBean) {
        selectList.remove(assetBean);
        updateConfirmButton();
    }

    /**
     * 1 back from an album, 4 a file picked (not admin), 5 lock shown, 6 album opened, 7 unlocked.
     */
    @Override
    public void onStateChanged(int status) {
        // Statuses not handled here, such as 6 and 7, only refresh the button, which brings it
        // back after case 5 hid it if the user is an admin.
        switch (status) {
            case 1:
                gridHolder.setVisibility(View.GONE);
                gridFragment.clearData();
                break;
            case 4:
                Intent intent = new Intent(this, ShareActivity.class);
                intent.putExtra("share_activity_assetbean", gridFragment.getChooseAssetBean());
                intent.putExtra("extra_base_id", baseId);
                intent.putExtra("extra_share_isfromlocal", false);
                startActivity(intent);
                break;
            case 5:
                confirmButton.setVisibility(View.GONE);
                break;
            default:
                updateConfirmButton();
                break;
        }
    }

    private void updateConfirmButton() {
        // Shown only to admins, and enabled only while something is selected.
        confirmButton.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        confirmButton.setEnabled(!selectList.isEmpty());
        confirmButton.setText(getString(R.string.replace_share, String.valueOf(selectList.size())));
    }

    /**
     * Back first closes an open album; only from the album list does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (gridHolder.getVisibility() == View.VISIBLE) {
            gridFragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the subscription so later Tracker posts no longer call finish on this destroyed
        // screen.
        RxBus.getInstance().unsubscribeAll(subscription);
    }
}
