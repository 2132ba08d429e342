/*
 * Shows one shared image full screen and closes on any tap. onCreate reads "extra_from" to choose
 * the source: 0 takes a MyBaseBean and BaseItem from the intent extras and loads at once; any
 * other value shows the progress view, fetches the file by id through MessageApi, and loads from
 * the success callback. loadImage builds an ImageLoader URI from the item's file path. It then
 * shows the result in one of two PhotoViews, chosen by aspect ratio, or in a GifImageView for
 * DOCUMENT items, switching the loading, error and container views as the loader callbacks arrive.
 */
package com.leo.privacyshare.base;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.FailReason;
import com.leo.imageloader.listener.ImageLoadingListener;
import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.R;
import com.leo.privacyshare.TaskExecutor;
import com.leo.privacyshare.account.protocol.AccountClient;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.chat.message.MessageApi;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.GifUtils;
import com.leo.privacyshare.utils.NumberFormatUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import uk.co.senab.photoview.PhotoView;

public class ContentDetailActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ContentDetailActivity.class.getSimpleName();
    private MyBaseBean shareBean;
    /**
     * The item on screen. loadImage reads its file, width, height and type, so it must be set
     * before loadImage runs.
     */
    BaseItem resource;
    private PhotoView photoView, secondPhotoView;
    View imageContainer;
    private View loadingView;
    View errorView;
    private GifImageView gifView;

    /**
     * 0 when the item comes in the extras; any other value when only a file id is passed.
     */
    private int fromType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_detail_layout);
        photoView = (PhotoView) findViewById(R.id.pv_img);
        secondPhotoView = (PhotoView) findViewById(R.id.pv_img_second);
        imageContainer = findViewById(R.id.rl_image_container);
        loadingView = findViewById(R.id.ll_progress);
        errorView = findViewById(R.id.ll_error);
        gifView = (GifImageView) findViewById(R.id.gif_img);
        gifView.setOnClickListener(this);

        // Tapping the picture or the space around it closes the screen. The second view gets the
        // same listener because either view may end up showing the image.
        photoView.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }

            @Override
            public void onOutsidePhotoTap() {
                finish();
            }
        });

        secondPhotoView.setOnPhotoTapListener(new uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }

            @Override
            public void onOutsidePhotoTap() {
                finish();
            }
        });
        // Every other visible part of the layout also closes the screen, through onClick.
        findViewById(R.id.ll_progress).setOnClickListener(this);
        findViewById(R.id.rl_image_container).setOnClickListener(this);
        findViewById(R.id.ll_error).setOnClickListener(this);
        findViewById(R.id.progressBar).setOnClickListener(this);


        Intent intent = getIntent();
        fromType = intent.getIntExtra("extra_from", 0);
        if (fromType == 0) {
            shareBean = (MyBaseBean) intent.getSerializableExtra("extra_share_base");
            resource = (BaseItem) intent.getSerializableExtra("extra_base_resource");
            loadImage();
        } else {
            // The fetch is asynchronous: until onNext or onError arrives, only the progress view
            // is shown and resource is still unset.
            String fileId = intent.getStringExtra("extra_file_id");
            loadingView.setVisibility(View.VISIBLE);
            MessageApi.Instance.getFile2(fileId, new XbaseSubscriber() {
                @Override
                public void onNext(final Object json) {
                    OkJson okJson = (OkJson) json;
                    super.onNext(okJson);
                    // Proceeds when the ok flag is set and data is present.
                    if (okJson.ok && okJson.data != null) {
                        // The payload is cast to BaseResourceModel and wrapped in a BaseItem. Its
                        // avatar comes from the signed-in account before loadImage is called.
                        BaseResourceModel raw = (BaseResourceModel) okJson.data;
                        BaseItem file = new BaseItem(raw);
                        file.avatar = AccountClient.getInstance().getAccount().getAvatar();
                        resource = file;
                        loadImage();
                    } else {
                        // A response without ok or data ends in the error state: progress hidden,
                        // error shown, image container hidden.
                        BaseItem file = new BaseItem();
                        file.downloadable = true;
                        file.file = "";
                        loadingView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                        imageContainer.setVisibility(View.GONE);

                    }
                }

                @Override
                public void onError(final Throwable throwable) {
                    super.onError(throwable);
                    loadingView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    imageContainer.setVisibility(View.GONE);
                }
            });
        }

        // Sizes the image container to the item's aspect ratio at full screen width. This runs
        // once, right after the intent branch, so it applies only if resource is set by then.
        if (resource != null && resource.width != 0) {
            int width = NumberFormatUtils.getScreenWidth();
            int height = resource.width;
            // height holds resource.width, so this is screenWidth * resource.height /
            // resource.width. For example, 1080 * 1200 / 800 gives 1620. Integer division applies,
            // and a width of 0 is excluded by the check above.
            int realHeight = width * resource.height / height;

            ViewGroup.LayoutParams params = imageContainer.getLayoutParams();
            params.height = realHeight;
            imageContainer.setLayoutParams(params);
        }
    }

    /**
     * Every close path in this screen goes through here, so all of them play zoom_out_exit with no
     * enter animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.zoom_out_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Darkens the background 300 ms after each resume. runOnUiThread makes sure the view
        // change happens on the UI thread, whatever thread TaskExecutor runs the task on.
        TaskExecutor.runDelayed(new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The colour is ARGB black with alpha e5 out of ff, so it is mostly
                        // opaque.
                        findViewById(R.id.rl_content_detail_root).setBackgroundColor(Color.parseColor("#e5000000"));
                    }
                });
            }
        }, 300);
    }

    @Override
    public void onClick(final View v) {
        // Each of the five listed ids closes the screen; any other id falls through and does
        // nothing.
        switch (v.getId()) {
            case R.id.rl_image_container:
            case R.id.ll_progress:
            case R.id.ll_error:
            case R.id.gif_img:
            case R.id.progressBar:
                finish();
                break;
        }
    }

    void loadImage() {
        // An item whose width/height is below 0.75 counts as tall. For example, 600x1000 gives
        // 0.6, so true, and 800x600 gives 1.33, so false. Float division by a height of 0 gives
        // infinity or NaN, and both compare false.
        boolean isBignimg = false;
        if ((float) resource.width / resource.height < 0.75) {
            isBignimg = true;
        } else {
            isBignimg = false;
        }
        String path = resource.file;
        String encodePath;
        // Keeps the file path from its first character with code 58 onward and puts
        // "networkcrypto" in front, forming the URI given to ImageLoader. If that character is
        // absent, indexOf returns -1 and substring throws.
        encodePath = "networkcrypto" + path.substring(path.indexOf(58));

        // Copied into an effectively final local so the anonymous listener below can read it.
        boolean finalIsBignimg = isBignimg;
        ImageLoader.getInstance().loadImage(encodePath, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(final String imageUri, final View view) {
                loadingView.setVisibility(View.VISIBLE);
                imageContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(final String imageUri, final View view, final FailReason failReason) {
                loadingView.setVisibility(View.GONE);
                if (failReason.getCause() instanceof FileNotFoundException) {
                    errorView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoadingComplete(final String imageUri, final View view, final Bitmap loadedBitmap) {
                loadingView.setVisibility(View.GONE);
                // DOCUMENT items are drawn as a GIF decoded from the disk-cache file for this URI.
                // When the cache holds no file, the decoded bitmap goes to the first PhotoView
                // instead.
                if (resource.type == BaseItem.ItemType.DOCUMENT) {
                    File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                    if (file != null) {
                        GifDrawable drawable = GifUtils.loadGifDrawable(file);
                        if (drawable != null) {
                            // get() returns the drawable here because the local variable still
                            // holds it strongly.
                            SoftReference<GifDrawable> imageDrawable = new SoftReference<>(drawable);
                            gifView.setImageDrawable(imageDrawable.get());
                        }
                        gifView.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);
                    } else {
                        photoView.setImageBitmap(loadedBitmap);
                    }
                } else {
                    // Tall images go to photoView and the second view is hidden. Other images go
                    // to secondPhotoView, and the progress bar is hidden instead.
                    if (finalIsBignimg) {
                        photoView.setImageBitmap(loadedBitmap);
                        secondPhotoView.setVisibility(View.GONE);
                    } else {
                        secondPhotoView.setImageBitmap(loadedBitmap);
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                }
                // Reached after every branch above, so the container is hidden once any load
                // completes.
                imageContainer.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingCancelled(final String imageUri, final View view) {
                loadingView.setVisibility(View.GONE);
            }
        });
    }

}
