package com.leo.imageloader.listener;

/**
 * The order queued load tasks run in: first in first out, or last in first out.
 */
public enum ProcessingType
{
  FIFO, LIFO
}
