/*
 * Keeps the given Runnable in a private final field that is fixed at construction.
 */
package com.dranenix.voicesofmlbb;

/**
 * Holds the task a screen runs to blink its current time text.
 */
public class BlinkTimer {
	private final Runnable task;

	public BlinkTimer(Runnable task) {
		this.task = task;
	}
}
