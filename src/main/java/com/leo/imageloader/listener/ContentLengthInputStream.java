package com.leo.imageloader.listener;

import java.io.InputStream;

/**
 * A stream that knows how many bytes it holds, so available() answers the full length.
 */
public class ContentLengthInputStream
  extends com.nostra13.universalimageloader.core.assist.ContentLengthInputStream
{
  public ContentLengthInputStream(InputStream stream, int length)
  {
    super(stream, length);
  }
}
