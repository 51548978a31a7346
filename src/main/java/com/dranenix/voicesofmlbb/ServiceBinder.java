/*
 * Carries a weak reference to a service to the clients that bind to it.
 */
package com.dranenix.voicesofmlbb;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. A bound client reads the service itself
 * through serviceReference; the reference is weak so a client that keeps the binder doesn't
 * keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		// get() returns null once the service has been collected, so clients must check the result
		// before using it.
		serviceReference = new WeakReference<S>(service);
	}
}
