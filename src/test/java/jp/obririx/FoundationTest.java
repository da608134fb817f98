/*
 * Checks three small helpers against the app's real resources. Logger.d output is captured by
 * ShadowLogger as priority, tag and text. AndroidUtil.getMetaData reads the manifest. String and
 * drawable lookups by name return the generated R ids.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import engine.ShadowLogger;
import jp.obririx.pesrtsobt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loggerReachesEngineLogWithPriorityAndTag() {
        Logger.d("Tag", "hello");
        // 3 is Android's DEBUG priority. The tag appears in brackets, directly followed by the
        // message.
        assertTrue(ShadowLogger.take(line -> line.equals("3 [Tag]hello")));
    }

    @Test
    public void metaDataIsReadFromTheRealManifest() {
        assertEquals("0", AndroidUtil.getMetaData(context, "MasterBuild"));
        // A missing key comes back as the text "null", not as a null reference.
        assertEquals("null", AndroidUtil.getMetaData(context, "NoSuchKey"));
    }

    @Test
    public void stringLookedUpByNameResolvesToItsTextAndRNumber() {
        int id = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
        assertEquals(R.string.app_name, id);
        assertEquals("PES", context.getString(id));
        int icon = context.getResources().getIdentifier("notify_icon", "drawable", context.getPackageName());
        assertEquals(R.drawable.notify_icon, icon);
    }
}
