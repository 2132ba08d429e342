/*
 * Shows a folder's assets in a three-column grid and either lets the user pick up to 20 of them
 * (admin mode) or opens one in ShareActivity. onCreate reads the "base_id" and "isAdmin"
 * arguments, and onViewCreated builds the grid, title bar and adapter. updateVideoItemsData and
 * clearData touch the adapter and recyclerView, so they need the view to exist first. The inner
 * adapter binds each asset and shows the play icon for assets in selectedList, a list the caller
 * can share through setSelectList. Selection changes are reported to the hosting activity through
 * ScreenStateListener.
 */
package com.leo.privacyshare.fragment;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.ScreenStateListener;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderInfo;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.ui.activity.MediaViewHolder;
import com.leo.privacyshare.ui.activity.ShareActivity;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.privacyshare.widget.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class UploadVideoFragment extends Fragment implements MediaViewHolder.OnItemClickListener {

    /**
     * Folder whose images are shown; set by updateVideoItemsData and reused by onViewCreated if
     * the view is rebuilt.
     */
    private FolderInfo folder;
    CustomRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private Context appContext;
    private ImageLoader imageLoader;
    private ImageOptions loaderConfig;
    private ImageSize displayOptions;
    /**
     * The list that click positions index into; the adapter holds its own copy, refreshed through
     * setItems.
     */
    private List<AssetBean> assetList = new ArrayList<>();
    private CommonTitleBar titleBar;
    private AssetAdapter adapter;
    /**
     * Assets chosen in admin mode, capped at 20 by onItemClick; the adapter reads it to decide
     * which cells show the play icon.
     */
    private List<AssetBean> selectedList = new ArrayList<>();
    private boolean isAdmin = false;
    private ScreenStateListener listener;
    private String baseId;
    /**
     * Point the update animation spreads cells out from, in the RecyclerView's own coordinates
     * (the same space as child.getLeft and getTop).
     */
    int centerX, centerY;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity becomes the listener only when it implements ScreenStateListener; otherwise
        // listener stays null.
        if (activity instanceof ScreenStateListener) {
            listener = (ScreenStateListener) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set before creation; a missing "isAdmin" reads as false.
        baseId = getArguments().getString("base_id");
        isAdmin = getArguments().getBoolean("isAdmin");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upload_video, container, false);
    }

    /**
     * Keeps the caller's list object itself, so selections made here show up in the caller's list
     * and the other way round.
     */
    public void setSelectList(List<AssetBean> selectedList) {
        this.selectedList = selectedList;
    }


    /**
     * Swaps in the folder's images and animates the visible cells from (centerX, centerY) out to
     * their laid-out spots; with a null folder only the coordinates are stored.
     */
    public void updateVideoItemsData(FolderInfo folder, int centerX, int centerY) {
        this.folder = folder;
        this.centerX = centerX;
        this.centerY = centerY;
        if (this.folder != null) {
            assetList.clear();
            assetList.addAll(this.folder.getImages());
            adapter.setItems(assetList);
            adapter.notifyDataSetChanged();
            AppLog.verbose("mm", "size = " + assetList.size());
            // Drives a fraction y that goes linearly from 0 to 1 over 400 ms; each frame
            // repositions every attached child.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(400);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int count = recyclerView.getChildCount();
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            View child = recyclerView.getChildAt(i);
                            float y = (float) animation.getAnimatedValue();
                            // Each child is placed at its centre's offset times y from the origin
                            // point. Example: left 100, width 200 gives centre 200; with centerX
                            // 500, deltaX is -300. At y=0, setX gets 500-100=400, so the cell is
                            // centred on the origin; at y=1 it gets -300+500-100=100, its laid-out
                            // left.
                            int deltaX = (child.getLeft() + (child.getWidth() >> 1)) - UploadVideoFragment.this.centerX;
                            int deltaY = (child.getTop() + (child.getHeight() >> 1)) - UploadVideoFragment.this.centerY;
                            child.setX(deltaX * y + UploadVideoFragment.this.centerX - (child.getWidth() >> 1));
                            child.setY(deltaY * y + UploadVideoFragment.this.centerY - (child.getHeight() >> 1));
                        }
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // A touch listener that returns true swallows every touch, so the grid can't
                    // be scrolled or tapped while cells are moving.
                    recyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Removing the listener restores normal touch handling.
                    recyclerView.setOnTouchListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Cancel also removes it so that a stopped animation does not leave the grid
                    // frozen.
                    recyclerView.setOnTouchListener(null);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
            titleBar.setTitle(this.folder.getName());
        }
    }

    /**
     * Scrolls to the top and empties both the fragment's list and the adapter's copy.
     */
    public void clearData() {
        recyclerView.scrollToPosition(0);
        assetList.clear();
        adapter.setItems(assetList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        appContext = App.getInstance().getApplicationContext();
        layoutManager = new GridLayoutManager(appContext, 3);
        recyclerView = (CustomRecyclerView) v.findViewById(R.id.recyclerview_photo);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(8);
        // Disables RecyclerView's default change animations, so notifyDataSetChanged redraws
        // without cross-fades.
        recyclerView.setItemAnimator(null);
        int spacing = DensityUtils.dpToPx(appContext, 3);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, spacing, true));
        titleBar = (CommonTitleBar) v.findViewById(R.id.title_bar);
        titleBar.setTitle("");
        titleBar.setOptionImageVisibility(View.GONE);
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        // When the view is rebuilt after a folder was already given, it shows that folder's images
        // and name again.
        if (folder != null) {
            assetList = folder.getImages();
            titleBar.setTitle(folder.getName());
            titleBar.setOptionImageVisibility(View.GONE);
        }
        initManagers();
        adapter = new AssetAdapter(this);
        adapter.setItems(assetList);
        recyclerView.setAdapter(adapter);
    }


    /**
     * In admin mode, toggles the tapped asset's selection and its play icon; otherwise opens
     * ShareActivity for it.
     */
    @Override
    public void onItemClick(int position) {
        if (isAdmin) {
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            if (position - firstVisibleItem >= 0) {
                // Adapter position is turned into a child index by subtracting the first visible
                // position, e.g. position 7 with first visible 3 gives child 4.
                View v = recyclerView.getChildAt(position - firstVisibleItem);
                if (recyclerView.getChildViewHolder(v) != null) {
                    MediaViewHolder holder = (MediaViewHolder) recyclerView.getChildViewHolder(v);
                    AssetBean asset = assetList.get(position);
                    asset.setIndex(1);
                    if (selectedList.contains(asset)) {
                        selectedList.remove(asset);
                        // Deselecting calls onScreenOff and selecting calls onScreenOn on the host
                        // activity.
                        listener.onScreenOff();
                        holder.playIcon.setVisibility(View.GONE);
                    } else {
                        // With 20 already selected, a further pick only shows a toast and changes
                        // nothing.
                        if (selectedList.size() < 20) {
                            selectedList.add(asset);
                            listener.onScreenOn();
                            holder.playIcon.setVisibility(View.VISIBLE);
                        } else {
                            Toast.makeText(appContext, R.string.admin_select_limit, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // Sets the tapped cell back to full scale, since the adapter's touch listener shrinks
            // it to 0.9 on press.
            int selected = position - layoutManager.findFirstVisibleItemPosition();
            recyclerView.getChildAt(selected).animate().scaleX(1).scaleY(1).setDuration(150).start();
        } else {
            AssetBean selectAsset = assetList.get(position);
            Intent intent = new Intent(getActivity(), ShareActivity.class);
            selectAsset.setIndex(1);
            // ShareActivity receives the asset and the base id as extras.
            intent.putExtra("share_activity_assetbean", selectAsset);
            intent.putExtra("extra_base_id", baseId);
            startActivity(intent);
        }
    }

    /**
     * Runs in onViewCreated and again from the adapter's constructor; each call reassigns the same
     * loader singleton and option sets.
     */
    private void initManagers() {
        loaderConfig = com.leo.privacyshare.utils.ImageOptions.noCacheOptions();
        displayOptions = com.leo.privacyshare.utils.ImageOptions.avatarImageSize();
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Binds AssetBean items to MediaViewHolder cells and sends clicks to the listener given at
     * construction, which is the fragment here.
     */
    public final class AssetAdapter extends RecyclerView.Adapter {
        private List<AssetBean> items = new ArrayList<>();
        MediaViewHolder.OnItemClickListener listener;

        public AssetAdapter(MediaViewHolder.OnItemClickListener listener) {
            this.listener = listener;
            initManagers();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset_video, null);
            MediaViewHolder holder = new MediaViewHolder(v);
            holder.setItemClickListener(listener);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MediaViewHolder holder = (MediaViewHolder) viewHolder;
            String tag = "";
            if (items == null) {
                return;
            }
            if (position < items.size()) {
                AssetBean asset = items.get(position);
                // The play icon marks selection, so it is set on every bind in both directions;
                // recycled holders would otherwise keep a stale state.
                if (selectedList.contains(asset)) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.playIcon.setVisibility(View.GONE);
                }
                long timestamp = asset.getTimestamp();
                holder.infoLayout.setVisibility(View.VISIBLE);
                holder.titleText.setText(asset.getName());
                // The thumbnail key is built from the asset's timestamp.
                tag = "thumbnail://" + timestamp;
            }
            final ImageView imageView = holder.coverImage;
            // Storing the key as the view's tag lets the callbacks below drop results for a
            // request that a recycled view no longer shows.
            imageView.setTag(tag);
            // Thumbnails are requested at 232x232.
            imageLoader.loadImage(tag, new ImageSize(232, 232), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String uri, View view) {
                    // show the placeholder while the thumbnail loads
                    if (uri.equals(imageView.getTag())) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageResource(2130837984);
                    }
                }

                @Override
                public void onLoadingCancelled(String uri, View view) {

                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                    if (uri.equals(imageView.getTag())) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(loadedImage);
                    }
                }
            });
            // Pressing shrinks the cell to 0.9 over 150 ms, and up or cancel restores it;
            // returning false leaves the touch unconsumed for other handlers.
            holder.container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(150).start();
                            break;
                        case MotionEvent.ACTION_UP:
                            v.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
                            break;
                    }
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Copies the given list into the adapter's own list, so later changes to the caller's list
         * only show after another setItems call.
         */
        public void setItems(List<AssetBean> list) {
            items.clear();
            items.addAll(list);
        }
    }
}
