package com.leo.privacyshare.utils;

import android.graphics.Bitmap;

import com.leo.imageloader.DisplayOptions;
import com.leo.imageloader.listener.FadeInDisplayer;
import com.leo.imageloader.listener.ImageSize;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;

/**
 * Shared image-loader presets. All use one placeholder for loading, empty URI and failure, plus
 * RGB_565, which drops alpha and halves memory per pixel against ARGB_8888.
 */
public final class ImageOptions {


    public static DisplayOptions defaultOptions(){
        return new DisplayOptions.Builder().showImageOnLoading( R.drawable.img_default_list).showImageForEmptyUri(R.drawable.img_default_list).showImageOnFail(R.drawable.img_default_list).cacheInMemory(true).cacheOnDisc(false).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Same as defaultOptions except skipCache(true).
     */
    public static DisplayOptions noCacheOptions(){
        return new DisplayOptions.Builder().showImageOnLoading( R.drawable.img_default_list).showImageForEmptyUri(R.drawable.img_default_list).showImageOnFail(R.drawable.img_default_list).cacheInMemory(true).cacheOnDisc(false).skipCache(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    public static DisplayOptions fadeOptions(){
        // The only preset that caches on disc; it also fades images in.
        return new DisplayOptions.Builder().showImageOnLoading( R.drawable.img_default_list).showImageForEmptyUri(R.drawable.img_default_list).showImageOnFail(R.drawable.img_default_list).cacheInMemory(true).cacheOnDisc(true).displayer(new FadeInDisplayer(500)).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Square: both sides equal the avatar dimension in pixels.
     */
    public static ImageSize avatarImageSize(){
        int imgWidth =  App.getInstance().getResources().getDimensionPixelSize(R.dimen.user_avatar_size);
        return new ImageSize(imgWidth, imgWidth);
    }

}
