/*
 * Lets the user crop an image and returns the crop as a JPEG file. onCreate reads the image id and
 * the clip-shape settings from the intent and configures ClipViewLayout. The confirm button calls
 * clip(), writes the result to a new file in the cache directory, and returns that file's Uri with
 * RESULT_OK. The close button finishes the activity without setting a result.
 */
package com.leo.privacyshare.imageCrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.leo.privacyshare.R;
import com.leo.privacyshare.imageCrop.view.ClipViewLayout;
import com.leo.privacyshare.utils.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class ClipImageActivity extends Activity implements View.OnClickListener {
    private final String tag = ClipImageActivity.class.getSimpleName();
    private int clipHeight = 0;
    private int borderWidth = 0, horizontalPadding = 0;
    private int shapeType;

    private ClipViewLayout clipView;
    private RelativeLayout cancelLayout, confirmLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_image);
        // Shape type defaults to 1, which leaves the view's own clip settings untouched. Type 3
        // also gets a clip height, and any type other than 1 gets the border width, padding and
        // type.
        shapeType = getIntent().getIntExtra("extra_shape_type", 1);
        clipHeight = getIntent().getIntExtra("extra_clip_height", 0);
        borderWidth = getIntent().getIntExtra("extra_clipborder_width", 0);
        horizontalPadding = getIntent().getIntExtra("extra_clip_horpadding", 0);
        Log.i("android", "type: " + shapeType);
        clipView = (ClipViewLayout) findViewById(R.id.clipViewLayout1);
        // The "id" extra is handed to the view as its image source.
        String uri = getIntent().getStringExtra("id");
        clipView.setImageSrc(uri);
        if (shapeType == 3) {
            clipView.setClipHeight(clipHeight);
        }
        if (shapeType != 1) {
            clipView.setClipBorderWidth(borderWidth);
            clipView.setHorizontalPadding(horizontalPadding);
            clipView.setClipType(shapeType);
            // Requests a redraw so the new clip settings show.
            clipView.clipPostInvalidate();
        }
        cancelLayout = (RelativeLayout) findViewById(R.id.rl_close);
        confirmLayout = (RelativeLayout) findViewById(R.id.rl_confirm);
        cancelLayout.setOnClickListener(this);
        confirmLayout.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_close:
                finish();
                break;
            case R.id.rl_confirm:

                Bitmap zoomedCropBitmap = clipView.clip();
                // If clip() returns no bitmap, the error is logged and the screen stays open with
                // no result.
                if (zoomedCropBitmap == null) {
                    AppLog.error(tag, "zoomedCropBitmap == null");
                    return;
                }
                AppLog.verbose(tag, "width = " + zoomedCropBitmap.getWidth() + " height = " + zoomedCropBitmap.getHeight());
                // The name carries the current time in milliseconds, so each crop gets its own
                // file in the cache directory.
                Uri out = Uri.fromFile(new File(getCacheDir(), "cropped_" +
                        System.currentTimeMillis() + ".jpg"));
                if (out != null) {
                    OutputStream outputStream = null;
                    try {
                        outputStream = this.getContentResolver().openOutputStream(out);
                        if (outputStream != null) {
                            // JPEG at quality 90. If opening the stream fails, no result is set
                            // and the screen stays open.
                            zoomedCropBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        }
                    } catch (IOException ex) {
                        AppLog.info(tag, "Cannot open file: " + out, ex);
                        // On a write failure the bitmap is freed and no result is returned.
                        zoomedCropBitmap.recycle();
                        return;
                    } finally {
                        // The stream is closed on both the success and failure paths.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // The bitmap is freed once it is written; the caller receives only the file
                    // Uri.
                    if (zoomedCropBitmap != null && !zoomedCropBitmap.isRecycled()) {
                        zoomedCropBitmap.recycle();
                    }
                    Intent resultIntent = new Intent();
                    resultIntent.setData(out);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                break;
        }
    }
}
