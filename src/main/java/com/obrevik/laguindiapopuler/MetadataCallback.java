/*
 * Single-method callback that delivers a track's metadata, or null.
 */
package com.obrevik.laguindiapopuler;

/**
 * Receives a track's metadata; metadata is null when there is none.
 */
public interface MetadataCallback {

	void onMetadata(TrackMetadata metadata);
}
