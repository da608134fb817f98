// Engine stand-in: the host's part of android.app.NativeActivity under Robolectric.
// The real onCreate loads the engine's native library through a BaseDexClassLoader, which
// does not exist here; this runs Activity's own onCreate instead.
package engine;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject
    private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        Shadow.directlyOn(real, Activity.class, "onCreate", ClassParameter.from(Bundle.class, savedInstanceState));
    }
}
