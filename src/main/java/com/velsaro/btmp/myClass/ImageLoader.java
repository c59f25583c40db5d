/*
 * Creates the ImageLoader folder in the app's cache directory and can empty it.
 */
package com.velsaro.btmp.myClass;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Keeps loaded images in a cache folder of the app.
 */
public class ImageLoader {

	private File cacheDir;

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "ImageLoader");
		cacheDir.mkdirs();
	}

	/**
	 * Deletes every file in the cache folder.
	 */
	public void clearCache() throws IOException {
		File[] files = cacheDir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			// Stops at the first file that cannot be deleted, such as a non-empty subfolder, and
			// leaves the files after it.
			if (!f.delete())
				throw new IOException("Cannot delete " + f);
		}
	}
}
