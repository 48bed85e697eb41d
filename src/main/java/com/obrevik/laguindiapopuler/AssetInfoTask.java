/*
 * Background task that parses track info from a bundled asset: doInBackground opens the
 * descriptor's stream for the inherited readInfo, and onPostExecute passes the item given at
 * construction, with the result, to the listener.
 */
package com.obrevik.laguindiapopuler;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads a bundled track from the AssetFileDescriptor it is run with and reports its FileInfo, or
 * null when the asset cannot be read.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor, FileInfo> {

	private final OnFileInfoListener listener;

	public AssetInfoTask(OnFileInfoListener listener, AudioItem item) {
		super(item);
		this.listener = listener;
	}

	@Override
	protected FileInfo doInBackground(AssetFileDescriptor... descriptors) {
		try {
			return readInfo(descriptors[0].createInputStream());
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(FileInfo info) {
		listener.onFileInfoReady(item, info);
	}
}
