// Engine stand-in: the native side of jp.obririx.android.common.KWebDialog's callbacks.
package engine;

import jp.obririx.android.common.KWebDialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@Implements(KWebDialog.class)
public class ShadowKWebDialog extends ShadowDialog {
    public static String lastClickedUrl;
    public static int finishNavigationCount;

    @Implementation
    protected static void callbackOnClickingUrl(String url) {
        lastClickedUrl = url;
        System.out.println("engine: callbackOnClickingUrl " + url);
    }

    @Implementation
    protected static void callbackOnFinishNavigation() {
        finishNavigationCount++;
        System.out.println("engine: callbackOnFinishNavigation");
    }
}
