// Stand-in for the Adjust SDK (attribution service, not reachable here): records what it is sent and gives this install's adid.
package com.adjust.sdk;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Adjust {
    public static volatile AdjustConfig config;
    public static final List<AdjustEvent> events = Collections.synchronizedList(new ArrayList<AdjustEvent>());
    public static final List<Uri> openedUrls = Collections.synchronizedList(new ArrayList<Uri>());
    public static final Map<String, String> sessionCallbackParameters = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public static volatile int resumeCount;
    public static volatile int pauseCount;
    private static volatile String adid;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        SharedPreferences prefs = adjustConfig.context.getSharedPreferences("adjust_stand_in", 0);
        String kept = prefs.getString("adid", null);
        if (kept == null) {
            // The adid is made here as a random dashless UUID kept in preferences, unlike the
            // Adjust SDK, where Adjust's servers assign it after the first session.
            kept = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("adid", kept).commit();
        }
        adid = kept;
    }

    public static void appWillOpenUrl(Uri url) {
        openedUrls.add(url);
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void onResume() {
        resumeCount++;
    }

    public static void onPause() {
        pauseCount++;
    }

    /** null until onCreate has run. */
    public static String getAdid() {
        return adid;
    }

    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }
}
