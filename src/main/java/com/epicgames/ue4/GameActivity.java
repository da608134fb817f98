/*
 * Passes the activity's lifecycle steps on to the game's static parts, each called with this
 * activity or with the callback's own arguments. Creation sets the parts up once. Start and stop
 * drive the Play Games helper, and resume and pause drive tracking and the expansion downloader.
 * Every activity result and permission result goes to each part that asks for it. The helper calls
 * in onStart, onStop and onActivityResult use the helper that GameHelperManager.create set up in
 * onCreate.
 */
package com.epicgames.ue4;

import android.content.Intent;
import android.os.Bundle;

import jp.obririx.AndroidUtil;
import jp.obririx.GameHelperManager;
import jp.obririx.ExpansionDownloader.DownloaderManager;
import jp.obririx.PermissionRequest;
import jp.obririx.android.common.FirebaseMessagingServiceDerived;
import jp.obririx.android.common.NotificationSender;
import jp.obririx.android.common.Tracking;
import jp.obririx.android.common.Valdelix;
import jp.obririx.android.common.iab.KonamiIabBaseNativeActivity;

/**
 * The engine's activity: the launcher, and the one that notifications open. It tells each part
 * of the game about the lifecycle steps that the part asks for.
 */
public class GameActivity extends KonamiIabBaseNativeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationSender.onCreate(this);
        FirebaseMessagingServiceDerived.onCreate(this);
        Tracking.onCreate(this);
        GameHelperManager.create(this);
        Valdelix.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Passing this activity lets the helper show its sign-in resolution and error screens over
        // the activity that has just started.
        GameHelperManager.getGameHelper().onStart(this);
    }

    @Override
    protected void onStop() {
        GameHelperManager.getGameHelper().onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to every receiver, and each one filters by request code; the Play
        // Games helper acts only on its own RC_RESOLVE.
        GameHelperManager.getGameHelper().onActivityResult(requestCode, resultCode, data);
        DownloaderManager.onActivityResult(requestCode);
        PermissionRequest.onActivityResult(requestCode);
        Valdelix.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidUtil.OnResumeCallback();
        FirebaseMessagingServiceDerived.onResume();
        Tracking.onResume(this, getIntent());
        DownloaderManager.onResume(this);
        Valdelix.onResume();
    }

    @Override
    protected void onPause() {
        AndroidUtil.OnPauseCallback();
        Tracking.onPause();
        DownloaderManager.onPause(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent sent to the already running activity reaches Tracking only through this call.
        Tracking.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidUtil.PesRebootCheck(this);
    }
}
