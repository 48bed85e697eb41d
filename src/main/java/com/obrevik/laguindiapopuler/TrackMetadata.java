/*
 * Mutable holder with public text fields, each null until assigned.
 */
package com.obrevik.laguindiapopuler;

/**
 * A track's artist, album and year.
 */
public class TrackMetadata {

	public String artist;
	public String album;
	public String year;
}
