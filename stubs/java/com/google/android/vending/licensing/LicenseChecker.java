// Stand-in for Google Play's licence check (can't be had here): it always refuses.
package com.google.android.vending.licensing;

public class LicenseChecker
{
	public interface Callback {
		void dontAllow();
	}

	public void checkAccess(Callback callback) {
		callback.dontAllow();
	}
}
