// Stand-in for the Adjust SDK's deferred deep-link listener (attribution service).
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
