/*
 * Static null-safe equality helper; the a == b test handles two nulls before equals is ever
 * called.
 */
package com.obrevik.laguindiapopuler;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
