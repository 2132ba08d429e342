package com.leo.imageloader.cache;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

/**
 * Names each disk-cache file by the MD5 of its image URI.
 */
public class CacheFileNameGenerator
  extends Md5FileNameGenerator
{
}
