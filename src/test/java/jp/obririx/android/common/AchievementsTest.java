/*
 * Checks that Achievements ignores calls while the player is signed out and keeps points once
 * GameHelperManager has signed in. Increments add up, an achievement that is not incremental
 * reports -1, and showing the achievements starts an activity for a result.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.epicgames.ue4.GameActivity;

import jp.obririx.GameHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    @Test
    public void achievementsChangeOnlyWhileSignedIn() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameHelperManager.signOut();
        Achievements.increment("steps", 1);
        Achievements.unlock("goal");
        Achievements.displayAcquiredAchievement(activity);
        // Signed out, showing achievements starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // -1 is the answer when no points are known for the name.
        assertEquals(-1, Achievements.getCurrentPoint("steps"));

        GameHelperManager.authenticate(activity, false);
        Achievements.increment("goal", 1); // the unlock above was dropped, so this is an incremental one
        Achievements.unlock("first-goal");
        Achievements.increment("first-goal", 1); // not incremental: ignored
        Achievements.increment("steps", 2);
        Achievements.increment("steps", 3);
        // 2 + 3 = 5: increments to the same achievement accumulate.
        assertEquals(5, Achievements.getCurrentPoint("steps"));
        assertEquals(1, Achievements.getCurrentPoint("goal"));
        assertEquals(-1, Achievements.getCurrentPoint("first-goal"));
        assertEquals(-1, Achievements.getCurrentPoint("unknown"));
        Achievements.displayAcquiredAchievement(activity);
        // Signed in, the achievements screen is started with request code 4000.
        assertEquals(4000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
