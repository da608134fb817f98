package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.epicgames.ue4.GameActivity;

import engine.ShadowKWebDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KWebDialogTest {
    /**
     * Each test gets its own activity, since JUnit creates a fresh instance for each test method.
     */
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth-first for the first WebView and returns null when there is
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void dialogLoadsTheUrlAndReportsLinksAndPageEnds() {
        // isOpened is already true before the looper runs the posted work.
        KWebDialog.open(activity, "caption", "http://news.test/", 10, 20, 300, 200);
        assertTrue(KWebDialog.isOpened());
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KWebDialog && dialog.isShowing());
        WebView web = findWebView(dialog.getWindow().getDecorView());
        assertEquals("http://news.test/", shadowOf(web).getLastLoadedUrl());
        // The first two numbers become the left and top padding of the WebView's container.
        assertEquals(10, ((View) web.getParent()).getPaddingLeft());
        assertEquals(20, ((View) web.getParent()).getPaddingTop());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // An ordinary link is left to the WebView (false) and recorded as the last clicked URL.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://news.test/page2"));
        assertEquals("http://news.test/page2", ShadowKWebDialog.lastClickedUrl);
        assertTrue(client.shouldOverrideUrlLoading(web, "browser://shop.test/item?from=browser"));
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.test/item?from=browser", view.getDataString());

        // finishNavigationCount is static, so the test counts from its current value.
        int finished = ShadowKWebDialog.finishNavigationCount;
        client.onPageStarted(web, "http://news.test/page2", null);
        assertTrue(KWebDialog.isNavigating());
        client.onPageFinished(web, "http://news.test/page2");
        assertFalse(KWebDialog.isNavigating());
        client.onPageStarted(web, "http://news.test/gone", null);
        // A load error also ends navigation and counts as the second finish, after the
        // onPageFinished call.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://news.test/gone");
        assertFalse(KWebDialog.isNavigating());
        assertEquals(finished + 2, ShadowKWebDialog.finishNavigationCount);

        // Canceling the dialog clears isOpened once the looper has run.
        dialog.cancel();
        idle();
        assertFalse(KWebDialog.isOpened());
    }

    @Test
    public void bareWebViewIsPlacedShownAndClosed() {
        // Here 100 and 80 become the popup's width and height. The final false leaves the content
        // INVISIBLE until setVisiblity is called.
        KWebDialog.openWebView(activity, "http://news.test/", 5, 6, 100, 80, 300, false);
        idle();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(100, popup.getWidth());
        assertEquals(80, popup.getHeight());
        assertEquals("http://news.test/", shadowOf((WebView) popup.getContentView()).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, popup.getContentView().getVisibility());
        KWebDialog.setVisiblity(activity, true);
        assertEquals(View.VISIBLE, popup.getContentView().getVisibility());
        // a second web view takes the place of the first
        KWebDialog.openWebView(activity, "http://news.test/b", 5, 6, 100, 80, 300, true);
        idle();
        // Opening the second web view has dismissed the first popup.
        assertFalse(popup.isShowing());
        popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // close dismisses the current popup.
        KWebDialog.close(activity);
        assertFalse(popup.isShowing());
    }

    @Test
    public void openInBrowserStartsAView() {
        KWebDialog.openInBrowser(activity, "https://news.test/");
        // The browser intent is started from the activity itself, so it is read through the
        // activity's shadow rather than the application's.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.test/", view.getDataString());
    }
}
