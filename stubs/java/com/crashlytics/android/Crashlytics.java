// Stand-in for Crashlytics (crash reporting): records the keys and log lines it is given; crash() throws.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Crashlytics extends Kit {
    public static final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());

    public static Crashlytics getInstance() {
        Crashlytics crashlytics = Fabric.getKit(Crashlytics.class);
        if (crashlytics == null) {
            throw new IllegalStateException("Crashlytics must be set up with Fabric.with first");
        }
        return crashlytics;
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }

    /**
     * This stub only keeps the key in the keys map, while the real Crashlytics attaches custom
     * keys to the crash reports it sends.
     */
    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static void log(String message) {
        logs.add(message);
    }
}
