/*
 * Typed by the service class, so a bound client reads the service from serviceRef without a cast
 * but must check it for null.
 */
package com.obrevik.laguindiapopuler;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services from onBind. It holds the service weakly, so a client
 * that outlives the service gets null from serviceRef.get() instead of keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
