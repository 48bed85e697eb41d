/*
 * Counts up from one shared atomic integer, so concurrent callers never get the same code.
 */
package com.obrevik.laguindiapopuler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		// The first call returns 1.
		return last.incrementAndGet();
	}
}
