package com.epicgames.ue4;

import jp.obririx.AndroidUtil;
import jp.obririx.android.common.iab.KonamiIabBaseNativeActivity;

/**
 * The engine's activity: the launcher, and the one that notifications open. It tells each part
 * of the game about the lifecycle steps that the part asks for.
 */
public class GameActivity extends KonamiIabBaseNativeActivity {
    @Override
    protected void onResume() {
        super.onResume();
        AndroidUtil.OnResumeCallback();
    }

    @Override
    protected void onPause() {
        AndroidUtil.OnPauseCallback();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidUtil.PesRebootCheck(this);
    }
}
