// Engine stand-in: the native side of jp.obririx.AndroidUtil's pause and resume callbacks.
package engine;

import jp.obririx.AndroidUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidUtil.class)
public class ShadowAndroidUtil {
    public static int pauseCount;
    public static int resumeCount;

    @Implementation
    public static void OnPauseCallback() {
        pauseCount++;
        System.out.println("engine: OnPauseCallback");
    }

    @Implementation
    public static void OnResumeCallback() {
        resumeCount++;
        System.out.println("engine: OnResumeCallback");
    }
}
