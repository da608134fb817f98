package jp.obririx;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class DeviceInfo {

    static public String getLocaleCode() {
        // Returns the Locale.toString form, for example "ja_JP".
        return Locale.getDefault().toString();
    }

    static public int getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is a long in bytes. The engine reads an int, so 2 GiB or more gives the
        // largest int, 2147483647.
        return (int) Math.min(info.totalMem, Integer.MAX_VALUE);
    }

    static public boolean IsDarkMode(Context context)
    {
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDarkMode = false;
        // UI_MODE_NIGHT_UNDEFINED, and any other value, leaves the result false.
        switch (currentNightMode)
        {
            case Configuration.UI_MODE_NIGHT_NO:
                // Night mode is not active, we're using the light theme
                isDarkMode = false;
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                // Night mode is active, we're using dark theme
                isDarkMode = true;
                break;
        }
        return isDarkMode;
    }
}
