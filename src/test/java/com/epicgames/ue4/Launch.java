package com.epicgames.ue4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.InAppBillingStandIn;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the manifest's launcher activity under Robolectric, as Android would, with the
 * engine's log on standard output. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** The host's part: the Play Store's billing service, unpaid, answers the billing bind. */
    public static InAppBillingStandIn registerBillingService() {
        return registerBillingService(new InAppBillingStandIn(RuntimeEnvironment.getApplication()));
    }

    public static <T extends InAppBillingStandIn> T registerBillingService(T service) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
        return service;
    }

    @Test
    public void start() throws Exception {
        registerBillingService();
        Application app = RuntimeEnvironment.getApplication();
        // The host's device has Play services installed, and an ANDROID_ID as every device has.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("host: starting " + activity.getName());
        ActivityController<? extends Activity> game = Robolectric.buildActivity(activity, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        game.pause().stop().destroy();
        System.out.println("host: " + activity.getSimpleName() + " finished");
    }
}
