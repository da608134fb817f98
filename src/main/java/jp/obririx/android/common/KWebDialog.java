/*
 * Shows web pages over the game in two separate ways. A KWebDialog instance fills the screen with
 * a translucent window and pads its WebView into a given rectangle. The static openWebView,
 * setVisiblity and close methods work on one shared PopupWindow instead. Static flags record
 * whether a dialog is open and whether a page is loading, and these are read through isOpened and
 * isNavigating. MyWebViewClient reports clicked URLs and finished loads through native callbacks.
 * The static methods cast their Context to Activity, so callers must pass an Activity.
 */
package jp.obririx.android.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class KWebDialog extends Dialog {
    static final String TAG = "KWebDialog";
    /**
     * A translucent theme with no title bar lets the activity show around the web rectangle.
     */
    private static final int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;



    private String mDefaultUrl = "http://www.portal.example";
    /**
     * Default rectangle in pixels: left and top offsets, then width and height. The seven-argument
     * constructor replaces it.
     */
    private int mLeft = 100;
    private int mTop = 50;
    private int mWidth = 1000;
    private int mHeight = 480;
    private FrameLayout mContentFrameLayout;
    private LinearLayout mWebViewContainer;
    private WebView mWebView;
    /**
     * These flags are static, so every dialog and popup shares them.
     */
    private static boolean sIsOpened = false;
    private static boolean sIsNavigating = false;
    /**
     * The only popup: openWebView replaces it, and setVisiblity and close act on whichever one is
     * current.
     */
    private static PopupWindow sPopup = null;

    // テンポラリコンストラクタ
    public KWebDialog(Context context) {
        super(context, DEFAULT_THEME);
        return;
    }

    /**
     * x and y give the top-left corner of the web area on screen in pixels, and w and h give its
     * size.
     */
    public KWebDialog(Context context, String caption, String url, int x, int y, int w, int h) {
        super(context, DEFAULT_THEME);
        mDefaultUrl = url;
        mLeft = x;
        mTop = y;
        mWidth = w;
        mHeight = h;
        return;
    }

    /**
     * Neither the URL nor the rectangle is set here, so the default values above are used.
     */
    public KWebDialog(Context context, boolean cancelable, final OnCancelListener cancelListener) {
        super(context, DEFAULT_THEME);
        setCancelable(cancelable);
        setOnCancelListener(cancelListener);
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        mWebViewContainer = new LinearLayout(getContext());
        mWebViewContainer.setOrientation(LinearLayout.VERTICAL);


        // Any NullPointerException thrown by the base focus handler is caught and ignored.
        mWebView = new WebView(getContext()) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                try {
                    super.onWindowFocusChanged(hasWindowFocus);
                } catch (NullPointerException e)
                {
                }
            }
        };
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loadUrl, so the first page already triggers its callbacks.
        mWebView.loadUrl(mDefaultUrl);
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));

        // inhibit storing passwords and form data
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(false);


        // The rectangle becomes padding, so the container can fill the screen. For example, on a
        // 1920x1080 screen with the defaults (100, 50, 1000, 480), the padding is right = 1920 −
        // 1100 = 820 and bottom = 1080 − 530 = 550.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int w = metrics.widthPixels;
        int h = metrics.heightPixels;
        int right = w - (mLeft + mWidth);
        int bottom = h - (mTop + mHeight);
        mWebViewContainer.setPadding(mLeft, mTop, right, bottom);
        mWebViewContainer.addView(mWebView);
        mWebViewContainer.setBackgroundColor(Color.TRANSPARENT);

        // Taps that land in the padding outside the web view reach the container and cancel the
        // dialog.
        mWebViewContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        mContentFrameLayout.addView(mWebViewContainer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Cleared before any page starts, because onPageStarted sets it again.
        sIsNavigating = false;
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The window feature is requested before setContentView below, which is the order Android
        // requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This must exist before setUpWebView, which adds the container into it.
        mContentFrameLayout = new FrameLayout(getContext());
        setCanceledOnTouchOutside(true);
        setUpWebView();
        setContentView(mContentFrameLayout);
    }

    @Override
    public void dismiss() {
        // mWebView stays null if the dialog is dismissed before onCreate has run.
        if (mWebView != null)
            mWebView.stopLoading();
        super.dismiss();
    }

    @Override
    protected void onStop() {
        // sIsOpened is cleared here, on stop, rather than in dismiss.
        sIsOpened = false;
        super.onStop();
    }

    /**
     * WebViewが開いているかどうかを返す。
     *
     * @return 開いていたらtrue、閉まっていたらfalse
     */
    public static boolean isOpened() {
        return sIsOpened;
    }

    /**
     * WebViewがナビゲーションで読み込み中かどうかを調べる。
     *
     * @return 読み込み中ならtrue、していないならfalse
     */
    public static boolean isNavigating() {
        return sIsNavigating;
    }

    public static void open(final Context context, final String caption, final String url, final int x, final int y, final int w, final int h) {
        // Set before the UI thread runs, so isOpened returns true even before the dialog appears.
        sIsOpened = true;
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = new KWebDialog(context, caption, url, x, y, w, h);
                // The listener does nothing; cancelling dismisses the dialog, and its stop then
                // clears sIsOpened.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d)
                    {
                    }
                });
                dialog.show();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static WebView createWebView(Activity activity, String url) {
        WebView webview = new WebView(activity) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                try {
                    super.onWindowFocusChanged(hasWindowFocus);
                } catch (NullPointerException e) {
                }
            }
        };
        webview.setWebViewClient(new MyWebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);
        webview.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT));
        // inhibit storing passwords and form data
        webview.getSettings().setSavePassword(false);
        webview.getSettings().setSaveFormData(false);
        return webview;
    }

    /**
     * duration is the fade-in time in milliseconds. When visibility is false the popup is still
     * shown, only its content is hidden until setVisiblity reveals it.
     */
    public static void openWebView(final Context context, final String url, final int x, final int y, final int w, final int h, final int duration, final boolean visibility) {
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final WebView web = createWebView(activity, url);

                // showAsDropDown places the popup below the bottom of its anchor, so subtracting
                // decorHeight moves it up to the top of the window. For example, with decorHeight
                // 1080 and y 100, the offset is −980, which puts the popup 100 px below the top.
                final int decorHeight = activity.getWindow().getDecorView().getHeight();
                // Each call replaces sPopup, so an earlier popup is closed first (this is the UI
                // thread, so close runs at once) and close and setVisiblity act on the new one.
                close(context);
                sPopup = new PopupWindow(context);
                // An accelerate factor of 3 keeps the fade faint at first and puts most of the
                // change near the end.
                Animation fadein = new AlphaAnimation(0.0f, 1.0f);
                fadein.setDuration(duration);
                fadein.setInterpolator(new AccelerateInterpolator(3));

                web.startAnimation(fadein);
                web.setBackgroundColor(Color.TRANSPARENT);
                // Together with the transparent WebView background, this transparent drawable lets
                // the page show with no frame around it.
                sPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                sPopup.setContentView(web);
                sPopup.setWidth(w);
                sPopup.setHeight(h);
                sPopup.showAsDropDown(activity.getWindow().getDecorView(), x, -decorHeight+y);
                // Hides only the content view; the popup window itself stays shown.
                if(!visibility)sPopup.getContentView().setVisibility(View.INVISIBLE);
            }
        });
    }

    public static void setVisiblity(Context context, final boolean visibility){
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // If there is no popup, this does nothing.
                if(sPopup != null)
                    sPopup.getContentView().setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    public static void close(Context context) {
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(sPopup != null) {
                    // An IllegalArgumentException from dismiss is ignored, and sPopup is cleared
                    // either way, so the next open starts fresh.
                    try {
                        sPopup.dismiss();
                    } catch (IllegalArgumentException e) {
                    }
                    sPopup = null;
                }
            }
        });
    }


    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it.
     */
    public static void openInBrowser(Context context, String url) {
        Uri intent_uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, intent_uri);
        context.startActivity(intent);
    }

    /**
     * Native methods; the library that registers them must be loaded before any page loads, or the
     * call throws UnsatisfiedLinkError.
     */
    static native void callbackOnClickingUrl(String url);

    static native void callbackOnFinishNavigation();

    /**
     * Both the dialog's WebView and the popup's WebView use this client, so they share the static
     * sIsNavigating.
     */
    private static class MyWebViewClient extends WebViewClient	{
        public MyWebViewClient() {
            super();
            return;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)       {
            // Every URL is passed to native code before this method decides how to load it.
            KWebDialog.callbackOnClickingUrl(url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme.indexOf("browser") == 0) {
                String newUrl = url.replaceFirst("browser", "https");
                Uri intent_uri = Uri.parse(newUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, intent_uri);
                Context context = view.getContext();
                context.startActivity(intent);
                return true;
            }
            // All other URLs get the default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Becomes true at each page start; onPageFinished and onReceivedError clear it.
            sIsNavigating = true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This js script inhibits the touch callout and text selection on the web view.
            String javascript = "(function(){" +
                    "var e=document.getElementsByTagName('body')[0];" +
                    "e.style.setProperty('-webkit-touch-callout','none');" +
                    "e.style.setProperty('-webkit-user-select','none');" +
                    "})();";
            // Runs after each load, with a null result callback because nothing is returned.
            view.evaluateJavascript(javascript, null);

            // Native code is told first, and then the flag is cleared.
            KWebDialog.callbackOnFinishNavigation();
            sIsNavigating = false;
        }

        @Override
        public void onReceivedError(android.webkit.WebView view,
                                    int errorCode,
                                    String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // An error also counts as the end of navigation, so sIsNavigating does not stay true
            // after a failed load.
            KWebDialog.callbackOnFinishNavigation();
            sIsNavigating = false;
        }
    }



}
