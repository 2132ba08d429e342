/*
 * Turns an image URI into an InputStream of image bytes, choosing the source from the URI's
 * scheme. Network schemes go through openHttpStream, which uses OkHttp with 5 s connect and 20 s
 * read timeouts after ServerSetting.rewrite; the encrypted schemes wrap their streams in
 * DecryptingInputStream. Video files, MediaStore ids and video content URIs become thumbnails that
 * are rendered in memory and returned as PNG or JPEG bytes in a ByteArrayInputStream. The BLUR
 * scheme downloads an image, blurs it and composes a new screen-wide picture. The caller owns the
 * returned stream, which some paths return as null.
 */
package com.leo.imageloader.listener;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.leo.privacyshare.App;
import com.leo.privacyshare.crypto.DecryptingInputStream;
import com.leo.privacyshare.utils.AppLog;
import com.leo.privacyshare.utils.BitmapBlurUtils;
import com.leo.privacyshare.utils.FileTypeUtils;
import com.leo.privacyshare.utils.NumberFormatUtils;
import com.leo.privacyshare.utils.VideoUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;
import com.leo.network.ServerSetting;

public final class BaseImageDownloader
  implements ImageDownloader
{
  protected final Context context;
  /**
   * Milliseconds, passed to OkHttpClient.setConnectTimeout for every request; the constructor
   * always stores 5000.
   */
  protected final int connectTimeout;
  /**
   * Milliseconds, passed to OkHttpClient.setReadTimeout for every request; the constructor always
   * stores 20000.
   */
  protected final int readTimeout;

  public BaseImageDownloader(Context context)
  {
    this(context, 5000, 20000);
  }

  // The passed timeouts are ignored; the defaults are always used.
  private BaseImageDownloader(Context context, int connectTimeout, int readTimeout)
  {
    // Holding the application context keeps a short-lived Activity from being retained by a
    // long-lived downloader.
    this.context = context.getApplicationContext();
    this.connectTimeout = 5000;
    this.readTimeout = 20000;
  }

  /**
   * Each switch branch assigns stream or throws, and the CONTENT and THUMBNAIL branches leave
   * early with break once they have a result; extra is not used.
   */
  public final InputStream getStream(String imageUri, Object extra)
    throws IOException
  {
    InputStream stream;
    switch (ImageDownloader.Scheme.ofUri(imageUri))
    {
    case HTTP:
    case HTTPS:
      stream = openHttpStream(imageUri);
      break;
    case FILE:
      String filePath = ImageDownloader.Scheme.FILE.cropUri(imageUri);
      AppLog.debug("StoneTime", "[getStreamFromFile] filePath -> " + filePath);
      // The MIME type is guessed from the extension of the whole URI, for example "mp4" gives
      // "video/mp4" and the thumbnail path; an unknown extension gives null and the file is read
      // as an image.
      String extension = MimeTypeMap.getFileExtensionFromUrl(imageUri);
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      boolean isVideo = false;
      if (mimeType != null)
      {
        isVideo = mimeType.startsWith("video/");
      }
      if (isVideo)
      {
        // createVideoThumbnailStream returns null when no frame could be taken, so stream may be
        // null here.
        stream = createVideoThumbnailStream(filePath);
      }
      else
      {
        BufferedInputStream fileStream = new BufferedInputStream(new FileInputStream(filePath), 32768);
        // The file size, cast to int, is passed as the stream's content length.
        ContentLengthInputStream lengthStream = new ContentLengthInputStream(fileStream, (int)new File(filePath).length());
        stream = lengthStream;
      }
      break;
    case CONTENT:
      ContentResolver resolver = this.context.getContentResolver();
      Uri contentUri = Uri.parse(imageUri);
      // The provider's declared type decides the branch; a null type is treated as not a video.
      String contentType = this.context.getContentResolver().getType(contentUri);
      boolean isVideoContent = false;
      if (contentType != null)
      {
        isVideoContent = contentType.startsWith("video/");
      }
      if (isVideoContent)
      {
        // A last path segment that is not a numeric id leaves no thumbnail, so the stream is
        // opened below. Kind 1 is the mini thumbnail.
        Bitmap videoFrame = null;
        try
        {
          videoFrame = MediaStore.Video.Thumbnails.getThumbnail(resolver, Long.valueOf(contentUri.getLastPathSegment()).longValue(), 1, null);
        }
        catch (NumberFormatException e)
        {
        }
        if (videoFrame != null)
        {
          ByteArrayOutputStream frameBytes = new ByteArrayOutputStream();
          // PNG is lossless, so the quality argument 0 has no effect on the output.
          videoFrame.compress(Bitmap.CompressFormat.PNG, 0, frameBytes);
          stream = new ByteArrayInputStream(frameBytes.toByteArray());
          break;
        }
      }
      else if (imageUri.startsWith("content://com.android.contacts/"))
      {
        // Contacts URIs are read as contact photos instead of through openInputStream.
        stream = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contentUri);
        break;
      }
      // no video thumbnail available, or a plain content uri
      stream = resolver.openInputStream(contentUri);
      break;
    case ASSETS:
      String assetPath = ImageDownloader.Scheme.ASSETS.cropUri(imageUri);
      stream = this.context.getAssets().open(assetPath);
      break;
    case DRAWABLE:
      // The remainder of the URI must be a numeric resource id, otherwise parseInt throws
      // NumberFormatException.
      int drawableId = Integer.parseInt(ImageDownloader.Scheme.DRAWABLE.cropUri(imageUri));
      stream = this.context.getResources().openRawResource(drawableId);
      break;
    case VIDEOFILE:
      stream = openVideoThumbnailStream(imageUri);
      break;
    case CRYPTO:
      stream = openCryptoStream(imageUri);
      break;
    case NETWORKCRYPTO:
      String cryptoUrl = "http" + imageUri.substring(imageUri.indexOf(':'));
      stream = new DecryptingInputStream(openHttpStream(cryptoUrl));
      break;
    case THUMBNAIL:
      long videoId = Long.parseLong(imageUri.substring(3 + imageUri.indexOf(':')));
      Bitmap videoThumbnail = MediaStore.Video.Thumbnails.getThumbnail(this.context.getContentResolver(), videoId, 1, null);
      if (videoThumbnail != null)
      {
        ByteArrayOutputStream videoThumbnailBytes = new ByteArrayOutputStream();
        videoThumbnail.compress(Bitmap.CompressFormat.PNG, 0, videoThumbnailBytes);
        stream = new ByteArrayInputStream(videoThumbnailBytes.toByteArray());
        // Recycling is possible here because the pixels were already copied into the byte array.
        videoThumbnail.recycle();
        break;
      }
      // falls through when there is no video thumbnail
    case THUMBNAILIMAGE:
      long imageId = Long.parseLong(imageUri.substring(3 + imageUri.indexOf(':')));
      Bitmap imageThumbnail = MediaStore.Images.Thumbnails.getThumbnail(this.context.getContentResolver(), imageId, 1, null);
      if (imageThumbnail != null)
      {
        ByteArrayOutputStream imageThumbnailBytes = new ByteArrayOutputStream();
        imageThumbnail.compress(Bitmap.CompressFormat.PNG, 0, imageThumbnailBytes);
        stream = new ByteArrayInputStream(imageThumbnailBytes.toByteArray());
        imageThumbnail.recycle();
        break;
      }
      throw new FileNotFoundException("No thumbnail for " + imageUri);
    case BLUR:
      // Blurred, cropped background with a sharp masked window cut from the original image
      String blurUrl = "http" + imageUri.substring(imageUri.indexOf(':'));
      boolean isGif;
      // The first download is used only to detect a GIF and is closed, because sniffing consumes
      // bytes; a second download at the next step supplies the bytes that are decoded.
      DecryptingInputStream gifCheck = new DecryptingInputStream(openHttpStream(blurUrl));
      try
      {
        isGif = FileTypeUtils.isGifStream(gifCheck);
      }
      finally
      {
        gifCheck.close();
      }
      DecryptingInputStream blurSource = new DecryptingInputStream(openHttpStream(blurUrl));
      Bitmap original;
      try
      {
        if (isGif)
        {
          // A GIF is decoded as a Movie and one frame is drawn into an ARGB_8888 bitmap, because
          // BitmapFactory would not use the Movie path.
          Movie movie = Movie.decodeStream(blurSource);
          original = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
          Canvas movieCanvas = new Canvas(original);
          movie.draw(movieCanvas, 0.0F, 0.0F);
          movieCanvas.setBitmap(null);
        }
        else
        {
          original = BitmapFactory.decodeStream(blurSource);
        }
      }
      finally
      {
        blurSource.close();
      }
      // The background is blurred from a half-size copy, for example 1000x1000 becomes 500x500,
      // which reduces the blur work; later crops use the blurred bitmap's own size.
      Bitmap blurred = BitmapBlurUtils.blurBitmap(Bitmap.createScaledBitmap(original, original.getWidth() / 2, original.getHeight() / 2, false), 50, true);
      // The mask's alpha gives the shape of the sharp window drawn at windowX, windowY.
      Bitmap mask = BitmapFactory.decodeResource(this.context.getResources(), 2130837652);
      int targetWidth = NumberFormatUtils.getScreenWidth();
      int targetHeight = App.getInstance().getResources().getDimensionPixelSize(2131165360);
      float targetRatio = (float)targetWidth / targetHeight;
      float originalRatio = (float)original.getWidth() / original.getHeight();
      int windowSize = App.getInstance().getResources().getDimensionPixelSize(2131165380);
      // The window's top-left is random, with x in [0, targetWidth - windowSize) and y in [0,
      // targetHeight - 2 * windowSize); for example a width of 1080 and a window of 300 give x in
      // [0, 780).
      int windowX = (int)((targetWidth - windowSize) * Math.random());
      int windowY = (int)((targetHeight - windowSize * 2) * Math.random());
      Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, original.getConfig());
      Canvas canvas = new Canvas(result);
      // Flag 1 is Paint.ANTI_ALIAS_FLAG.
      Paint paint = new Paint(1);
      // When the target is wider than the original, the top and bottom are cropped and the crop is
      // centred vertically. For example, a 1080x540 target (ratio 2.0) and a 1000x1000 original
      // give a crop height of 500 starting at 250, and the 500x500 blurred copy gives a crop
      // height of 250 starting at 125.
      if (targetRatio > originalRatio)
      {
        float blurredCropHeight = blurred.getWidth() / targetRatio;
        float blurredCropTop = (blurred.getHeight() - blurredCropHeight) / 2.0F;
        canvas.drawBitmap(blurred, new Rect(0, (int)blurredCropTop, blurred.getWidth(), (int)(blurredCropTop + blurredCropHeight)), new Rect(0, 0, targetWidth, targetHeight), paint);
        // Converts target pixels to original pixels; with 1000/1080 ≈ 0.926, a 300 px window reads
        // about 278 px of the original.
        float scale = (float)original.getWidth() / targetWidth;
        float originalCropHeight = original.getWidth() / targetRatio;
        float originalCropTop = (original.getHeight() - originalCropHeight) / 2.0F;
        float sourceLeft = windowX * scale;
        float sourceTop = originalCropTop + windowY * scale;
        float sourceSize = windowSize * scale;
        // 31 is Canvas.ALL_SAVE_FLAG. The offscreen layer keeps the DST_IN mask from erasing the
        // blurred background outside the window.
        canvas.saveLayer(0.0F, 0.0F, targetWidth, targetHeight, paint, 31);
        canvas.drawBitmap(original, new Rect((int)sourceLeft, (int)sourceTop, (int)(sourceLeft + sourceSize), (int)(sourceTop + sourceSize)), new Rect(windowX, windowY, windowX + windowSize, windowY + windowSize), paint);
        Xfermode savedXfermode = paint.getXfermode();
        // DST_IN keeps the sharp window pixels only where the mask is opaque, scaled by the mask's
        // alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, windowX, windowY, paint);
        paint.setXfermode(savedXfermode);
        // restore composites the masked window onto the blurred background.
        canvas.restore();
        canvas.setBitmap(null);
      }
      else
      {
        // When the original is at least as wide as the target, the left and right are cropped and
        // the crop is centred horizontally. For example, a 2000x500 original and a target ratio of
        // 2.0 give a crop width of 1000 starting at 500.
        float blurredCropWidth = blurred.getHeight() * targetRatio;
        float blurredCropLeft = (blurred.getWidth() - blurredCropWidth) / 2.0F;
        canvas.drawBitmap(blurred, new Rect((int)blurredCropLeft, 0, (int)(blurredCropLeft + blurredCropWidth), blurred.getHeight()), new Rect(0, 0, targetWidth, targetHeight), paint);
        float scale = (float)original.getHeight() / targetHeight;
        float originalCropWidth = targetRatio * original.getHeight();
        float originalCropLeft = (original.getWidth() - originalCropWidth) / 2.0F;
        float sourceLeft = originalCropLeft + windowX * scale;
        float sourceTop = windowY * scale;
        float sourceSize = windowSize * scale;
        canvas.saveLayer(0.0F, 0.0F, targetWidth, targetHeight, paint, 31);
        canvas.drawBitmap(original, new Rect((int)sourceLeft, (int)sourceTop, (int)(sourceLeft + sourceSize), (int)(sourceTop + sourceSize)), new Rect(windowX, windowY, windowX + windowSize, windowY + windowSize), paint);
        Xfermode savedXfermode = paint.getXfermode();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, windowX, windowY, paint);
        paint.setXfermode(savedXfermode);
        canvas.restore();
      }
      ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
      // The composed bitmap is encoded as PNG before the three bitmaps are recycled, so the
      // returned bytes stay valid.
      result.compress(Bitmap.CompressFormat.PNG, 0, resultBytes);
      stream = new ByteArrayInputStream(resultBytes.toByteArray());
      result.recycle();
      original.recycle();
      blurred.recycle();
      break;
    default:
      throw new UnsupportedOperationException(String.format("UIL doesn't support scheme(protocol) by default [%s]. You should implement this support yourself (BaseImageDownloader.getStreamFromOtherSource(...))", new Object[] { imageUri }));
    }
    return stream;
  }

  /**
   * A new client is built for every call. Any exception or non-success response is reported as an
   * IOException.
   */
  private InputStream openHttpStream(String url)
    throws IOException
  {
    InputStream stream = null;
    try
    {
      OkHttpClient client = new OkHttpClient();
      client.setConnectTimeout(this.connectTimeout, TimeUnit.MILLISECONDS);
      client.setReadTimeout(this.readTimeout, TimeUnit.MILLISECONDS);
      // The URL passes through ServerSetting.rewrite before the request is built, and execute
      // blocks the calling thread.
      Response response = client.newCall(new Request.Builder().url(ServerSetting.rewrite(url)).build()).execute();
      if (response.isSuccessful())
        stream = response.body().byteStream();
      else
      {
        // Closing the failed body releases the connection; the IOException thrown here is caught
        // below and wrapped again.
        response.body().close();
        throw new IOException("HTTP " + response.code());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // Every exception, including runtime ones, leaves as an IOException with the original as its
      // cause.
      throw new IOException(e);
    }
    return stream;
  }

  private InputStream openVideoThumbnailStream(String videoUri)
  {
    InputStream thumbnailStream = null;
    String videoPath = null;
    int thumbnailLength = 0;
    if (videoUri != null)
    {
      boolean isVideoFile = "voidefile://".equals(videoUri.substring(0, 12));
      if (isVideoFile)
        videoPath = videoUri.substring(12);
    }
    if (videoPath != null)
      try
      {
        AppLog.debug("StoneTime", "[getStreamFromVideoThumbnailStream] videoUri -> " + videoUri);
        InputStream thumbnail = createVideoThumbnailStream(videoPath);
        thumbnailStream = thumbnail;
        if (thumbnail != null)
          thumbnailLength = thumbnail.available();
      }
      catch (Exception e)
      {
      }
    BufferedInputStream bufferedStream = new BufferedInputStream(thumbnailStream, 32768);
    return new ContentLengthInputStream(bufferedStream, thumbnailLength);
  }

  /**
   * Opens the file at the cropped path through DecryptingInputStream with a 32 KB buffer; a
   * missing file is logged and gives null.
   */
  private static InputStream openCryptoStream(String imageUri)
  {
    String path = ImageDownloader.Scheme.CRYPTO.cropUri(imageUri);
    BufferedInputStream bufferedStream = null;
    try
    {
      bufferedStream = new BufferedInputStream(new DecryptingInputStream(path), 32768);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    return bufferedStream;
  }

  /**
   * Produces a JPEG at quality 70 from VideoUtils.createVideoThumbnail, logging its size and how
   * long it took. Returns null below API 8 or when no frame is produced.
   */
  private static InputStream createVideoThumbnailStream(String videoPath)
    throws IOException
  {
    if (Build.VERSION.SDK_INT >= 8)
    {
      long startTime = System.currentTimeMillis();
      Bitmap thumbnail = VideoUtils.createVideoThumbnail(videoPath);
      if (thumbnail != null)
        AppLog.debug("StoneTime", "thumb_size: " + thumbnail.getByteCount() + "; resolution: " + thumbnail.getWidth() + " x " + thumbnail.getHeight());
      AppLog.debug("StoneTime", "thumb_cost: " + (System.currentTimeMillis() - startTime) + "; for ->" + videoPath);
      if (thumbnail != null)
      {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, output);
        return new ByteArrayInputStream(output.toByteArray());
      }
    }
    return null;
  }
}
