package com.leo.imageloader.listener;

import java.util.Deque;

/**
 * A queue of load tasks open at both ends, so tasks can be taken last in first out.
 */
public interface TaskQueue extends Deque
{
}
