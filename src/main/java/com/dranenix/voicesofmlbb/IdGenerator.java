/*
 * A process-wide counter whose atomic increment keeps ids distinct across threads, starting at 1.
 * It starts over in a new process, so ids repeat after a restart.
 */
package com.dranenix.voicesofmlbb;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that each PendingIntent the app creates is a distinct one.
 */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger(0);

	private IdGenerator() {
	}

	/**
	 * Returns a new id, one higher than the last one handed out in this process.
	 */
	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
