package com.leo.imageloader.listener;

/**
 * Why a load failed: its type and the exception that caused it.
 */
public class FailReason
  extends com.nostra13.universalimageloader.core.assist.FailReason
{
  public FailReason(FailType type, Throwable cause)
  {
    super(type, cause);
  }
}
