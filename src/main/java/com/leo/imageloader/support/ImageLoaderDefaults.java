package com.leo.imageloader.support;

import android.content.Context;

import com.leo.imageloader.ImageOptions;
import com.leo.imageloader.listener.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * The parts a loader uses when its builder was given none.
 */
public class ImageLoaderDefaults
{
  /** The app's own downloader, which serves every scheme the app uses, in the form the engine takes. */
  public ImageDownloader createImageDownloader(Context context)
  {
    final BaseImageDownloader downloader = new BaseImageDownloader(context);
    return new ImageDownloader()
    {
      public InputStream getStream(String imageUri, Object extra) throws IOException
      {
        return downloader.getStream(imageUri, extra);
      }
    };
  }

  public ImageOptions createDefaultOptions()
  {
    return new ImageOptions.Builder().build();
  }
}
