/*
 * Lists the folders returned by the hidden asset manager as a three-column grid of album covers,
 * each showing the folder name, image count and a thumbnail of its first image. When the view is
 * created it clears the album cache, loads the folders on a background task and swaps them in on
 * the main thread. Tapping a cover sends the host the cell's center point and adapter position
 * through PhotoClickListener, and the host can resolve that position with getAlbum.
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
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.asset.FolderBean;
import com.leo.privacyshare.manager.HiddenAssetManager;
import com.leo.privacyshare.manager.ManagerFactory;
import com.leo.privacyshare.ui.activity.GridSpacingItemDecoration;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.MediaFileUtils;
import com.leo.privacyshare.widget.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LocalPhotoFragment extends Fragment {

    CustomRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    /**
     * Replaced as a whole by the load result; the adapter reads this field on every bind and
     * count, so reassigning it and notifying is enough.
     */
    List<FolderBean> albums = new ArrayList<>();
    ImageLoader imageLoader;
    ImageSize imageSize;
    View emptyView;

    private Context context;
    /**
     * Null unless the activity implements PhotoClickListener, and cleared again on detach.
     */
    private PhotoClickListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PhotoClickListener)
            listener = (PhotoClickListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_local_photo, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = App.getInstance().getApplicationContext();

        recyclerView = (CustomRecyclerView) view.findViewById(R.id.photo_recycler_view);
        layoutManager = new GridLayoutManager(context.getApplicationContext(), 3);
        recyclerView.setLayoutManager(layoutManager);

        // 10 dp gaps for three columns, matching the layout manager's span count.
        int spacingInPixels = DensityUtils.dpToPx(context, 10.0f);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, spacingInPixels, true));
        recyclerView.setAdapter(adapter);
        emptyView = view.findViewById(R.id.layout_empty_content);

        // Square thumbnail request of 107 dp on each side, converted to pixels.
        imageSize = new ImageSize(DensityUtils.dpToPx(context, 107.0f), DensityUtils.dpToPx(context, 107.0f));
        imageLoader = ImageLoader.getInstance();

        // Cleared on the main thread before the task is queued, so the fetch starts after the
        // cache is empty.
        MediaFileUtils.clearAlbumCache();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                HiddenAssetManager mHiddenAssetManager = (HiddenAssetManager)
                        ManagerFactory.get("mgr_local_privacy");
                // Runs off the main thread; the result replaces albums instead of filling it. The
                // field and views are touched only in the posted main-thread runnable, where a
                // null or empty result shows the empty view and hides the grid.
                final List<FolderBean> result = mHiddenAssetManager.getFolders("check_apart");
                AppLog.verbose("mAlbumList", "size = " + (result != null ? result.size() : 0));
                TaskExecutor.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            albums = result;
                            adapter.notifyDataSetChanged();
                            if (albums.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }
                        } else {
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }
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

    /**
     * Created with the fragment, before onViewCreated attaches it to the grid.
     */
    RecyclerView.Adapter<PhotoViewHolder> adapter = new RecyclerView.Adapter<PhotoViewHolder>() {

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with no parent, so the RecyclerView supplies the item's layout params when
            // it adds the view.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_view, null);
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int i) {

            FolderBean album = albums.get(i);

            holder.titleView.setText(album.getName());
            holder.countView.setText(String.valueOf(album.getImageCount()));

            // The cover is the folder's first image, so every folder in albums must hold at least
            // one image.
            AssetBean image = album.getImages().get(0);

            // The tag is stored on the view and compared in the callbacks, so when a recycled
            // holder has been rebound to another album a late result for the old tag is ignored.
            final String tag = "thumbnailimage://" + image.getTimestamp();
            final ImageView imageView = holder.coverView;

            imageView.setTag(tag);
            imageLoader.loadImage(tag, imageSize, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Shows a stretched placeholder until the thumbnail arrives; a loaded image
                    // switches to center crop.
                    if (imageUri.equals(imageView.getTag())) {
                        // add default image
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
     * Indexes the current albums list, which the "position" sent on a tap refers to.
     */
    public FolderBean getAlbum(int position) {
        return albums.get(position);
    }

    final class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView coverView;
        TextView titleView;
        TextView countView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.ImageView_album_photo);
            titleView = (TextView) itemView.findViewById(R.id.photo_album_name);
            countView = (TextView) itemView.findViewById(R.id.photo_count);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Child index = adapter position − first visible position, e.g. position 5
                    // with first visible 3 is child 2. The cell center is left + width / 2 and top
                    // + height / 2, e.g. left 20 and width 300 give x = 170.
                    int temPos = getPosition() - layoutManager.findFirstVisibleItemPosition();
                    AppLog.verbose("mm", "position = " + getPosition()
                            + "vp = " + layoutManager.findFirstVisibleItemPosition()
                            + "cp = " + getLayoutPosition() + "temPos = " + temPos);
                    View temView = recyclerView.getChildAt(temPos);
                    int width = temView.getWidth();
                    int height = temView.getHeight();
                    int x = (width >> 1) + temView.getLeft();
                    int y = temView.getTop() + (height >> 1);
                    Bundle bundle = new Bundle();
                    bundle.putInt("startX", x);
                    bundle.putInt("startY", y);
                    bundle.putInt("position", getPosition());
                    // Sends status 1 with keys "startX", "startY" and "position"; listener is used
                    // without a null check, so the host must implement PhotoClickListener.
                    listener.onPhotoSelected(1, bundle);
                }
            });


        }
    }

    /**
     * Host contract for cover taps; the bundle carries the tapped cell's center and adapter
     * position.
     */
    public interface PhotoClickListener {
        void onPhotoSelected(int status, Bundle bundle);
    }


}
