/*
 * Robolectric tests of GameActivity's link to the engine. One checks through the ShadowAndroidUtil
 * counters that resume and pause reach the engine. The other checks that a requested reboot
 * relaunches GameActivity and kills the process once the activity is destroyed.
 */
package com.epicgames.ue4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Process;

import engine.ShadowAndroidUtil;

import jp.obririx.AndroidUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void resumeAndPauseReachTheEngine() {
        // The counters are static, so the checks compare against values read before this test
        // runs.
        int resumes = ShadowAndroidUtil.resumeCount;
        int pauses = ShadowAndroidUtil.pauseCount;
        // setup runs create, start and resume, so one resume and then one pause are expected.
        Robolectric.buildActivity(GameActivity.class).setup().pause();
        assertEquals(resumes + 1, ShadowAndroidUtil.resumeCount);
        assertEquals(pauses + 1, ShadowAndroidUtil.pauseCount);
    }

    @Test
    public void rebootStartsTheGameAgainWhenItsActivityEnds() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        AndroidUtil.PesReboot(game);
        controller.pause().stop().destroy();
        // RebootFlag is static and is reset so that later tests in the same JVM start with no
        // reboot requested.
        ReflectionHelpers.setStaticField(AndroidUtil.class, "RebootFlag", false);
        assertEquals(GameActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
