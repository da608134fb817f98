// Stand-in for the expansion downloader library's Helpers (the engine's fork), with the two members called: expansion-file name and presence check.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers
{
	// main|patch.<version>.<package>.obb
	public static String getExpansionAPKFileName(Context c, boolean mainFile, String versionCode, String appType) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + appType + ".obb";
	}

	// True when the file is in the app's OBB folder with the given size
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(c.getObbDir(), fileName);
		if (!file.exists()) return false;
		if (file.length() == fileSize) return true;
		if (deleteFileOnMismatch) file.delete();
		return false;
	}
}
