// Stand-in for Play Games' achievements API: keeps the local player's unlocked achievements and the steps
// of incremental ones by id, in memory. An id first unlocked is a standard achievement, one first
// incremented an incremental one.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Achievements {
    public static final class LoadAchievementsResult implements Result {
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            mAchievements = achievements;
        }

        @Override
        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public AchievementBuffer getAchievements() {
            return mAchievements;
        }

        public void release() {
            mAchievements.close();
        }
    }

    private final Map<String, Achievement> mById = new LinkedHashMap<>();

    public Achievements() {
    }

    public synchronized void unlock(GoogleApiClient client, String id) {
        mById.putIfAbsent(id, new Achievement(id, Achievement.TYPE_STANDARD, 0));
    }

    /**
     * Steps grow without cap and never unlock; Play Games stops at the total and unlocks.
     */
    public synchronized void increment(GoogleApiClient client, String id, int numSteps) {
        Achievement old = mById.getOrDefault(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, 0));
        if (old.getType() == Achievement.TYPE_INCREMENTAL) {
            mById.put(id, new Achievement(id, Achievement.TYPE_INCREMENTAL, old.getCurrentSteps() + numSteps));
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
    }

    /**
     * Lists only ids touched here, ignoring forceReload; Play Games lists every defined
     * achievement.
     */
    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<>(new LoadAchievementsResult(new AchievementBuffer(mById.values())));
    }
}
