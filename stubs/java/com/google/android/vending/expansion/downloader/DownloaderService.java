// Stand-in for the expansion downloader's service (Google Play's delivery of expansion files, can't be had here): it first asks the licence check.
package com.google.android.vending.expansion.downloader;

import com.google.android.vending.licensing.LicenseChecker;

public class DownloaderService
{
	public static final int STATE_FAILED_UNLICENSED = 1;

	public interface Client {
		void onDownloadStateChanged(int newState);
	}

	public static void start(final Client client) {
		new LicenseChecker().checkAccess(new LicenseChecker.Callback() {
			@Override
			public void dontAllow() {
				client.onDownloadStateChanged(STATE_FAILED_UNLICENSED);
			}
		});
	}
}
