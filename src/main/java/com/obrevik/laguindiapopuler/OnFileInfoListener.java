package com.obrevik.laguindiapopuler;

/**
 * Receives the result of AssetInfoTask or FileInfoTask on the main thread.
 */
public interface OnFileInfoListener {

	/**
	 * info is null when the file could not be read.
	 */
	void onFileInfoReady(AudioItem item, FileInfo info);
}
