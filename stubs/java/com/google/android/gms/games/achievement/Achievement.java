// Stand-in for Play Games' Achievement: one achievement of the local player as load reads it.
package com.google.android.gms.games.achievement;

public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;

    private final String mId;
    private final int mType;
    private final int mCurrentSteps;

    Achievement(String id, int type, int currentSteps) {
        mId = id;
        mType = type;
        mCurrentSteps = currentSteps;
    }

    public String getAchievementId() {
        return mId;
    }

    public int getType() {
        return mType;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }
}
