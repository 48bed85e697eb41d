/*
 * Immutable result of a file info task; length is fixed in the constructor.
 */
package com.obrevik.laguindiapopuler;

/**
 * What the file info tasks found out about a track's file.
 */
public class FileInfo {

	/**
	 * The number of bytes read from the file.
	 */
	public final long length;

	public FileInfo(long length) {
		this.length = length;
	}
}
