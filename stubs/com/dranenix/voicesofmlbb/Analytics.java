/*
 * Stand-in for the outside analytics service, so the screens run without it: events are kept in
 * memory on the device and sent nowhere.
 */
package com.dranenix.voicesofmlbb;

import java.util.ArrayList;
import java.util.List;

public final class Analytics {

	private static final List<String> events = new ArrayList<>();

	private Analytics() {
	}

	/**
	 * Records the event as "category/action/label".
	 */
	public static synchronized void logEvent(String category, String action, String label) {
		events.add(category + "/" + action + "/" + label);
	}

	/**
	 * Returns the events recorded so far, oldest first.
	 */
	public static synchronized List<String> getEvents() {
		return new ArrayList<>(events);
	}
}
