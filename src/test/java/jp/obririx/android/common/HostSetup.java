package jp.obririx.android.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The host's part in tests: installed packages, the manifest's MasterBuild, static state of the parts. */
final class HostSetup {
    static void install(String packageName, boolean installed) {
        if (installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        } else {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(packageName);
        }
    }

    static void setMasterBuild(int value) {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(name).applicationInfo.metaData.putInt("MasterBuild", value);
    }

    /** A part's static state lasts for the whole run; each test starts it as a fresh process would. */
    @SuppressWarnings("unchecked")
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object held = field.get(null);
        if (held instanceof AtomicBoolean) {
            ((AtomicBoolean) held).set((Boolean) value);
        } else if (held instanceof AtomicReference) {
            ((AtomicReference<Object>) held).set(value);
        } else {
            field.set(null, value);
        }
    }

    /** Waits for work on a part's own thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
