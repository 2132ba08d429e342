/*
 * Pages through the passed file paths, one ImageView per page, starting at "pos". Each page loads
 * its image by the path's suffix. Every finish, back included, returns the path list with
 * RESULT_OK.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.listener.ImageDownloader;
import com.leo.privacyshare.videoplayer.VideoPlayer;
import com.leo.privacyshare.widget.LeoViewPager;

import java.util.ArrayList;

/**
 * Full-screen viewer of a hidden album's files (extras "list" of paths and "pos"). Swipe between
 * files; a video opens in VideoPlayer when tapped. The shown list is returned as "list".
 */
public class PictureViewPager extends BaseActivity {
    /**
     * Taken from the intent and handed back unchanged in finish.
     */
    private ArrayList<String> paths;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paths = getIntent().getStringArrayListExtra("list");
        LeoViewPager viewPager = new LeoViewPager(this);
        viewPager.setBackgroundColor(Color.BLACK);
        setContentView(viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is its ImageView, as returned from instantiateItem.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final String path = paths.get(position);
                ImageView imageView = new ImageView(PictureViewPager.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                if (isVideo(path)) {
                    ImageLoader.getInstance().displayImage("voidefile://" + path, imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(PictureViewPager.this, VideoPlayer.class);
                            intent.putExtra("filepath", path);
                            startActivity(intent);
                        }
                    });
                } else if (path.endsWith(".leotmi") || path.endsWith(".xtmi")) {
                    ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.CRYPTO.wrap(path), imageView);
                } else {
                    ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView);
                }
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same ImageView that instantiateItem added.
                container.removeView((View) object);
            }
        });
        // Set after the adapter so the position exists; it defaults to the first page.
        viewPager.setCurrentItem(getIntent().getIntExtra("pos", 0));
    }

    private static boolean isVideo(String path) {
        return path.endsWith(".leotmv") || path.endsWith(".xtmv");
    }

    @Override
    public void finish() {
        // The result is set here rather than on back alone, so every way of closing returns the
        // list.
        Intent data = new Intent();
        data.putStringArrayListExtra("list", paths);
        setResult(RESULT_OK, data);
        super.finish();
    }
}
