/*
 * Stores a device's data as a local file resolved against the working directory, either by pulling
 * a remote path through a SyncService or by writing bytes already in hand, and then logs the
 * absolute path with the caller's title.
 */
package com.baidu.ddmscmd;

import com.android.ddmlib.SyncService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Saves what a device hands over into a file of the working directory. */
abstract class BaseFileHandler {
	private static final String TAG = BaseFileHandler.class.getSimpleName();

	protected abstract String getDialogTitle();

	void promptAndPull(SyncService sync, String localFileName, String remoteFilePath, String title)
			throws Exception {
		File file = new File(localFileName).getAbsoluteFile();
		sync.pullFile(remoteFilePath, file.getPath(), SyncService.getNullProgressMonitor());
		Log.d(TAG, title + ": " + file);
	}

	void promptAndSave(String localFileName, byte[] data, String title) {
		File file = new File(localFileName).getAbsoluteFile();
		try {
			Files.write(file.toPath(), data);
			Log.d(TAG, title + ": " + file);
		} catch (IOException e) {
			Log.e(TAG, e);
		}
	}
}
