/*
 * Declares the app-side stream source for image URIs and the URI schemes it recognizes by prefix.
 */
package com.leo.imageloader.listener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Opens the stream of an image URI.
 */
public interface ImageDownloader
{
  InputStream getStream(String imageUri, Object extra) throws IOException;

  /**
   * The URI schemes the app loads images from, each known by its prefix.
   */
  enum Scheme
  {
    HTTP("http://"), HTTPS("https://"), FILE("file://"), CONTENT("content://"), ASSETS("assets://"),
    DRAWABLE("drawable://"), VIDEOFILE("voidefile://"), CRYPTO("crypto://"), NETWORKCRYPTO("networkcrypto:"),
    THUMBNAIL("thumbnail://"), THUMBNAILIMAGE("thumbnailimage://"), BLUR("blur:"), UNKNOWN("");

    private final String uriPrefix;

    Scheme(String uriPrefix)
    {
      this.uriPrefix = uriPrefix;
    }

    public static Scheme ofUri(String uri)
    {
      if (uri != null)
        for (Scheme scheme : values())
          if (scheme != UNKNOWN && uri.toLowerCase(Locale.US).startsWith(scheme.uriPrefix))
            return scheme;
      return UNKNOWN;
    }

    public String wrap(String path)
    {
      return this.uriPrefix + path;
    }

    public String cropUri(String uri)
    {
      return uri.substring(this.uriPrefix.length());
    }
  }
}
