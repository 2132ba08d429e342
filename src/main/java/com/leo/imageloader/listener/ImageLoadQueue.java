/*
 * Combines BlockingQueue with TaskQueue and adds no members of its own.
 */
package com.leo.imageloader.listener;

import java.util.concurrent.BlockingQueue;

public abstract interface ImageLoadQueue extends BlockingQueue, TaskQueue
{
}
