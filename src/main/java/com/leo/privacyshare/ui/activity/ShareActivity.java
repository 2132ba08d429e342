/*
 * Lets the user add a description to one local media file and publish it. onCreate reads the
 * asset, the target id and origin flags from the intent. It then shows a preview through the image
 * loader, or through a GifDrawable for animated files, along with a 140-character text box with a
 * live remaining count and the file's size. Tapping the title bar option queues an UploadItem with
 * ConfigSyncer and starts it, then posts a Tracker on RxBus and finishes. SystemGalleryActivity
 * subscribes to that Tracker and closes as well.
 */
package com.leo.privacyshare.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.listener.BitmapDisplayer;
import com.leo.imageloader.listener.FadeInDisplayer;
import com.leo.imageloader.listener.ImageAware;
import com.leo.imageloader.listener.ImageDownloader;
import com.leo.imageloader.listener.ImageScaleType;
import com.leo.imageloader.listener.ImageViewAware;
import com.leo.imageloader.listener.LoadedFrom;
import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.appmaster.cloud.crypto.ImageCryptor;
import com.leo.privacyshare.ConfigSyncer;
import com.leo.privacyshare.R;
import com.leo.privacyshare.asset.AssetBean;
import com.leo.privacyshare.manager.upload.UploadItem;
import com.leo.privacyshare.sdk.SdkWrapper;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.utils.GifUtils;
import com.leo.privacyshare.utils.NetworkUtil;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.utils.VideoUtils;
import com.leo.privacyshare.widget.CommonTitleBar;
import com.leo.rx.RxBus;
import com.leo.rx.model.Tracker;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ShareActivity extends BaseActivity implements TextWatcher {

    private static final String TAG = ShareActivity.class.getSimpleName();
    AssetBean asset;
    String baseId;
    /**
     * Read from "extra_from". Only the value 1 makes the publish action set RESULT_OK before
     * finishing.
     */
    int fromSource = 0;
    private CommonTitleBar titleBar;
    private TextView counterText;
    EditText editText;
    private TextView sizeText;
    /**
     * Read from the "extra_share_isfromlocal" extra and copied onto the UploadItem.
     */
    boolean fromLocal = false;
    /**
     * Set only for index 3 assets whose file is a GIF, and recycled in onDestroy.
     */
    private GifDrawable gifDrawable;
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_activity);

        asset = (AssetBean) getIntent().getSerializableExtra("share_activity_assetbean");
        baseId = getIntent().getStringExtra("extra_base_id");
        fromLocal = getIntent().getBooleanExtra("extra_share_isfromlocal", false);
        loaded = false;
        fromSource = getIntent().getIntExtra("extra_from", 0);

        SdkWrapper.onEvent("shr_shw");

        titleBar = (CommonTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.publish_share_xapk);

        titleBar.setOptionImage(R.drawable.share_icon_selector);
        titleBar.setOptionImageVisibility(View.VISIBLE);
        titleBar.setOptionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a network connection, the tap only shows a toast and the screen stays
                // open.
                if(!NetworkUtil.isNetworkConnected()) {
                    ToastUtils.showToast(R.string.network_not_connect);
                    return;
                }

                File file = new File(asset.getPath());
                // If the file is missing, the upload is skipped, but the steps below still run, so
                // the screen still closes and the Tracker is still posted.
                if (file.exists()) {
                    UploadItem item = new UploadItem();
                    item.setAssetType(asset.getIndex());
                    // Index 1 assets also record their duration from VideoUtils; other types leave
                    // the video length unset.
                    if (asset.getIndex() == 1) {
                        item.setVideoLength(VideoUtils.getVideoDuration(asset.getPath()));
                    }
                    item.setPath(asset.getPath());
                    item.setFromLocal(fromLocal);
                    item.setBaseId(baseId);
                    item.setTotalBytes(file.length());
                    item.setDesc(editText.getText().toString());
                    // The item is registered with ConfigSyncer and then started. Its description
                    // is whatever the text box held at tap time, at most 140 characters.
                    ConfigSyncer.Instance.addUploadItem(item);
                    item.start();
                }

                if (fromSource == 1) {
                    setResult(RESULT_OK);
                }

                // Any RxBus subscriber to Tracker sees this post, including SystemGalleryActivity,
                // which finishes on it.
                Tracker tracker = new Tracker();
                RxBus.getInstance().post(tracker);

                finish();

                SdkWrapper.onEvent("shrP_finish");

            }
        });
        titleBar.setBackViewListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        GifImageView shareImageView = (GifImageView) findViewById(R.id.share_img);

        ImageOptions options = new ImageOptions.Builder()
                .showImageOnLoading(R.drawable.place_holder)
                .showImageForEmptyUri(R.drawable.place_holder)
                .showImageOnFail(R.drawable.place_holder)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInDisplayer(500))
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .displayer(new BitmapDisplayer() {
                    @Override
                    public final void display(Bitmap bitmap, final ImageAware imageAware, LoadedFrom options) {
                        if (imageAware instanceof ImageViewAware) {
                            ImageView imageView = (ImageView) imageAware.getWrappedView();
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                        imageAware.setImageBitmap(bitmap);
                    }
                })
                .build();

        String path = asset.getPath();

        AppLog.verbose(TAG, "isEncrypted: " + ImageCryptor.isEncrypted(path) + "; path = " + path);
        if (asset.getIndex() == 0) {
            String suffix = "";
            if (path != null
                    && (path.endsWith(".leotmi") || path.endsWith(".xtmi"))) {
                suffix = ImageDownloader.Scheme.CRYPTO.wrap(path);
            } else {
                suffix = ImageDownloader.Scheme.FILE.wrap(path);
            }
            ImageLoader.getInstance().displayImage(suffix, shareImageView, options);
        } else if (asset.getIndex() == 1) {
            String suffix = "voidefile://" + path;
            ImageLoader.getInstance().displayImage(suffix, shareImageView, options);
        } else if (asset.getIndex() == 3) {
            String suffix = "";
            if (path != null
                    && (path.endsWith(".leotmi") || path.endsWith(".xtmi"))) {
                suffix = ImageDownloader.Scheme.CRYPTO.wrap(path);
            } else {
                suffix = ImageDownloader.Scheme.FILE.wrap(path);
            }

            // prefer the cached copy, fall back to the original file
            File file = ImageLoader.getInstance().getDiskCache().get(suffix);
            if (file == null) {
                file = new File(path);
            }
            // GIFs skip the image loader and play through a GifDrawable; if loading returns null,
            // no image is set.
            if (FileTypeUtils.isGif(file.getAbsolutePath())) {
                gifDrawable = GifUtils.loadGifDrawable(file);
                if (gifDrawable != null) {
                    shareImageView.setImageDrawable(gifDrawable);
                }
            } else {
                ImageLoader.getInstance().displayImage(suffix, shareImageView, options);
            }

        }


        counterText = (TextView) findViewById(R.id.tv_text_count);
        editText = (EditText) findViewById(R.id.share_textedit);
        editText.addTextChangedListener(this);
        // Caps input at 140 characters, so the counter in afterTextChanged never drops below 0.
        InputFilter[] filters = {new InputFilter.LengthFilter(140)};
        editText.setFilters(filters);

        sizeText = (TextView) findViewById(R.id.share_img_size);
        File file = new File(asset.getPath());
        long size = file.length();
        // Sizes above 1 MiB show in megabytes with one decimal, and others in kilobytes. For
        // example, 1,572,864 bytes gives "1.5M" and 512,000 bytes gives "500.0K". Exactly
        // 1,048,576 bytes gives "1024.0K", because the test is strictly greater.
        sizeText.setText(size > 1024 * 1024 ?
                getResources().getString(R.string.share_size) + " " + String.format("%.1fM", size / (1024 * 1024f)) :
                getResources().getString(R.string.share_size) + " " + String.format("%.1fK", size / 1024f));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the GIF's native memory when the screen is destroyed; the isRecycled check avoids
        // recycling it twice.
        if (gifDrawable != null && !gifDrawable.isRecycled()) {
            gifDrawable.recycle();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AppLog.debug(TAG, "onBackPressed");
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the characters left: for example, 30 typed characters gives "110".
        counterText.setText(140 - s.length() + "");
    }


}
