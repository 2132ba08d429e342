/*
 * Builds the album grid in onViewCreated and loads the album list on a TaskExecutor worker thread.
 * The result is handed back to the main thread, which swaps it into albums, toggles between the
 * empty view and the grid, and refreshes the adapter. The adapter binds each album's name and
 * count and asks the shared ImageLoader for a thumbnail keyed by the first item's timestamp, using
 * that key as the view tag. A tap finds the on-screen cell and reports its center through the
 * listener. The listener exists only while a host implementing OnVideoActionListener is attached.
 */
package com.leo.privacyshare.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.asset.FolderInfo;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.widget.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Video twin of LocalPhotoFragment: grid of local video albums, three per row, each showing its
 * first video's thumbnail and its video count. A tap passes the cell's center and position to the
 * host.
 */
public class LocalVideoFragment extends Fragment {

    /**
     * The grid; the click handler also reads its children to find the tapped cell's bounds.
     */
    CustomRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Starts empty, so the grid shows no rows until the load finishes. It is replaced as a whole
     * on the main thread, never filled in place.
     */
    List<FolderInfo> albums = new ArrayList<>();
    ImageLoader imageLoader;
    /**
     * Decode target for thumbnails, 107dp square, set in onViewCreated before any bind can run.
     */
    ImageSize imageSize;
    View emptyView;

    /**
     * Stays null when the host does not implement the interface; clicks are then dropped.
     */
    private OnVideoActionListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnVideoActionListener)
            listener = (OnVideoActionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = App.getInstance().getApplicationContext();

        recyclerView = (CustomRecyclerView) view.findViewById(R.id.photo_recycler_view);
        // Three columns; the spacing decoration below is given the same span count, and the two
        // must match.
        layoutManager = new GridLayoutManager(context, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, DensityUtils.dpToPx(context, 10.0f), true));
        // The adapter is a field created with the fragment, so it already exists here while albums
        // is still empty.
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.layout_empty_content);

        imageSize = new ImageSize(DensityUtils.dpToPx(context, 107.0f), DensityUtils.dpToPx(context, 107.0f));
        imageLoader = ImageLoader.getInstance();

        // The album query runs off the main thread; views and albums are touched only in the
        // runOnMainThread callback.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HiddenAssetManager hiddenAssetManager = (HiddenAssetManager)
                        ManagerFactory.get("mgr_local_privacy");
                // A copy, because the manager refills its own list on the next load.
                final List<FolderInfo> loaded = new ArrayList<>(hiddenAssetManager.loadVideoAlbums());
                TaskExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        albums = loaded;
                        // An empty result hides the grid and shows the empty layout instead; any
                        // other result does the reverse.
                        boolean empty = albums.isEmpty();
                        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
                        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    RecyclerView.Adapter<VideoViewHolder> adapter = new RecyclerView.Adapter<VideoViewHolder>() {

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_view, null);
            return new VideoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int i) {
            FolderInfo album = albums.get(i);
            holder.titleView.setText(album.getName());
            // The count shown is getImageCount of the album, not the number of items bound.
            holder.countView.setText(String.valueOf(album.getImageCount()));

            // The loader URI doubles as the view tag, so a recycled cell ignores a late result.
            final String tag = "thumbnail://" + album.getImages().get(0).getTimestamp();
            // Held in a final local so the loader callbacks can compare against this view's
            // current tag.
            final ImageView imageView = holder.coverView;
            imageView.setTag(tag);
            imageLoader.loadImage(tag, imageSize, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // If the cell was rebound to another album before loading starts, the tag no
                    // longer equals this URI and the placeholder is not applied. Example: a cell
                    // bound to album A, then to album B, ignores A's callbacks.
                    if (imageUri.equals(imageView.getTag())) {
                        // The placeholder is stretched with FIT_XY, while the real thumbnail below
                        // uses CENTER_CROP.
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageResource(R.drawable.ic_empty_photo);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (imageUri.equals(imageView.getTag())) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }

        @Override
        public int getItemCount() {
            return albums.size();
        }
    };

    /**
     * position indexes the current albums list, for example the "position" value the click handler
     * puts in its bundle.
     */
    public FolderInfo getAlbum(int position) {
        return albums.get(position);
    }

    final class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView countView;

        public VideoViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.ImageView_album_photo);
            titleView = (TextView) itemView.findViewById(R.id.photo_album_name);
            countView = (TextView) itemView.findViewById(R.id.photo_count);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getChildAt counts only attached children, so the adapter position is offset
                    // by the first visible position. Example: position 7 with first visible 3
                    // gives child 4.
                    View cell = recyclerView.getChildAt(getPosition() - layoutManager.findFirstVisibleItemPosition());
                    Bundle bundle = new Bundle();
                    // Horizontal center: left plus half the width. Example: left 20 and width 300
                    // give 170.
                    bundle.putInt("startX", cell.getLeft() + (cell.getWidth() >> 1));
                    bundle.putInt("startY", cell.getTop() + (cell.getHeight() >> 1));
                    bundle.putInt("position", getPosition());
                    if (listener != null) {
                        // The first argument is always 1 here; the bundle carries startX, startY
                        // and position.
                        listener.onVideoItemClicked(1, bundle);
                    }
                }
            });
        }
    }

    public interface OnVideoActionListener {
        void onVideoItemClicked(int index, Bundle options);
    }
}
