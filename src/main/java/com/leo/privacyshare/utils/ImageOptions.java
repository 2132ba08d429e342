/*
 * Builds option sets for the imageloader library. Every set shows img_default_list while loading,
 * for an empty URI and on failure, decodes to RGB_565 and honours EXIF data. Each call returns a
 * new instance, and the sets differ only in caching, display and scaling.
 */
package com.leo.privacyshare.utils;

import android.graphics.Bitmap;

import com.leo.imageloader.listener.FadeInDisplayer;
import com.leo.imageloader.listener.ImageScaleType;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

public final class ImageOptions {


    /**
     * Caches in memory only, not on disk.
     */
    public static com.leo.imageloader.ImageOptions defaultOptions(){
        return new com.leo.imageloader.ImageOptions.Builder().showImageOnLoading( R.drawable.img_default_list).showImageForEmptyUri(R.drawable.img_default_list).showImageOnFail(R.drawable.img_default_list).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Like defaultOptions, but with skipCache set as well.
     */
    public static com.leo.imageloader.ImageOptions noCacheOptions(){
        return new com.leo.imageloader.ImageOptions.Builder().showImageOnLoading( R.drawable.img_default_list).showImageForEmptyUri(R.drawable.img_default_list).showImageOnFail(R.drawable.img_default_list).cacheInMemory(true).cacheOnDisk(false).skipCache(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * The only set that also caches on disk, and the only one that fades images in through
     * FadeInDisplayer.
     */
    public static com.leo.imageloader.ImageOptions fadeOptions(){
        return new com.leo.imageloader.ImageOptions.Builder().showImageOnLoading( R.drawable.img_default_list).showImageForEmptyUri(R.drawable.img_default_list).showImageOnFail(R.drawable.img_default_list).cacheInMemory(true).cacheOnDisk(true).displayer(new FadeInDisplayer(500)).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Same as defaultOptions, decoded as a thumbnail.
     */
    public static com.leo.imageloader.ImageOptions getThumbOptions(){
        return new com.leo.imageloader.ImageOptions.Builder().showImageOnLoading( R.drawable.img_default_list).showImageForEmptyUri(R.drawable.img_default_list).showImageOnFail(R.drawable.img_default_list).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.THUMBNAIL).build();
    }

    /**
     * Returns a square whose side is the user_avatar_size dimension converted to pixels for the
     * current screen density.
     */
    public static ImageSize avatarImageSize(){
        int imgWidth =  App.getInstance().getResources().getDimensionPixelSize(R.dimen.user_avatar_size);
        return new ImageSize(imgWidth, imgWidth);
    }

}
