/*
 * Shows an interstitial ad over the current activity, either in the content view or in a
 * screen-sized popup. open and openNative run Utils.initCheck, report a null activity through
 * callBackOnFailedOpen and post the work to the UI thread. openMain adds a dimmed full-size
 * background to the content view. openMainNative wraps that background in a LinearLayout shown
 * through a PopupWindow stored in _popup. Both paths record and then lock the activity
 * orientation, work out a margin Rect for the ad area, and pass it to the inherited openAdArea or
 * openAdAreaNative. A click or a Back release dismisses _popup if it is set, then calls close.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.lang.reflect.Method;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * To display the valdelix-ad of intersital style in the activity.<br>
 *
 */
public class ValdelixAdViewInterstitial extends ValdelixAdViewCore {
  
  /**
   * Design sizes used only as aspect ratios: portrait is 608x844 with side margins of 24 and 8,
   * and landscape is 784x632 with top and bottom margins of 4. The ad is scaled to fit the real
   * screen with these proportions.
   */
  private static final int INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN = 608;
  private static final int INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN = 844;    // 画面サイズ
  private static final int INTERSTITIAL_P_WINDOW_MARGIN_LEFT = 24;
  private static final int INTERSTITIAL_P_WINDOW_MARGIN_RIGHT = 8;
  private static final int INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN = 784;
  private static final int INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN = 632;    // 画面サイズ
  private static final int INTERSTITIAL_L_WINDOW_MARGIN_TOP = 4;
  private static final int INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM = 4;
  
  /*
   * インスタンス作成用関数はApplilinkAdViewCoreのをそのまま共用する
   */

  public ValdelixAdViewInterstitial(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer conttainer) {
    // Closing on Back and full-screen mode are set here, before any open call can read them.
    super(activity,sdkType,conttainer);
    this.setCloseOnBackKey(true);    // バックキーでクローズする
    this.setIsFullScreen(true);      // 全画面化をする
  }
  
  /**
   * 画面の領域を指定して広告を表示する（HTML広告表示）
   * 画面中央にポップアップで表示する／縦横対応／背景透過あり
   * @param alpha				... background's alpha (0-100(%) :use for phone version)
   * @param adLocation			... adLocation string-key
   */
  public void open(final int alpha, final String adLocation) {
    // If initCheck fails, open returns with no callback; only a missing activity is reported, as a
    // parameter error.
    if( Utils.initCheck(_conttainer) == false ) return;
    if( _activity == null ){
      callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
      return;
    }
    // openMain creates and attaches views, so it is posted to the UI thread.
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        openMain(alpha,adLocation);
      }
    });
  }
  
  /** openMain */
  public void openMain(int alpha, String adLocation){
    // Public, but it touches views directly, so a caller must already be on the UI thread.
    ViewGroup parent = _activity.findViewById(android.R.id.content);
    
    // 背景の透過率選択
    if( alpha<0 ) alpha = 0;
    // alpha is the background's transparency in percent, clamped to 0..100. The overlay's opacity
    // is its complement scaled to 0..255: 30 gives (70*255)/100 = 178.5, truncated to 178; 0 gives
    // opaque black and 100 gives no dimming.
    if( alpha>100 ) alpha = 100;
    int darkBgAlpha = (int)((100.0-alpha)*255/100);
    
    // 広告表示用Viewを作成して追加
    final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    RelativeLayout bg = new RelativeLayout(_activity);
    bg.setBackgroundColor(Color.argb(darkBgAlpha,0,0,0));
    // A tap anywhere on the dimmed background closes the ad. dismiss can throw
    // IllegalArgumentException when the popup's window is already gone; that is ignored. _popup is
    // cleared so that later closes skip it.
    bg.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            LogUtils.debug("### Interstitial: closed by click");
            if( _popup!=null ){
                try{
                    _popup.dismiss();
                }catch(IllegalArgumentException e){}
                _popup = null;
            }
            _thisInstance.close();
        }});
    bg.setOnKeyListener(new View.OnKeyListener(){
      public boolean onKey(View v, int keyCode, KeyEvent event){
        // Back closes on ACTION_UP only, when close-on-back-key is set. Returning true for every key
        // means all keys are consumed while the background has focus.
        if(_closeOnBackKey && (KeyEvent.KEYCODE_BACK == keyCode) && ((event.getAction()==KeyEvent.ACTION_UP))) {
          LogUtils.debug("### Interstitial: closed by back-key");
          if( _popup!=null ){
              try{
                  _popup.dismiss();
              }catch(IllegalArgumentException e){}
              _popup = null;
          }
          _thisInstance.close();
          return true;
        }
        return true;
      }}
      );
    // The background is made focusable, including in touch mode, so it can take key focus and
    // receive the Back key. requestFocusFromTouch is the fallback when a plain requestFocus is
    // refused.
    parent.addView(bg, new RelativeLayout.LayoutParams(MP,MP));
    bg.setVisibility(View.VISIBLE);
    bg.setFocusable(true);
    bg.setFocusableInTouchMode(true);
    if( bg.requestFocus() == false ) bg.requestFocusFromTouch();

    // スクリーンの向きを変える
    final Configuration config = _activity.getResources().getConfiguration();
    final int direction = _activity.getWindowManager().getDefaultDisplay().getRotation();
    // A display turned 180 or 270 degrees is locked to the reverse orientation, as in openMainNative.
    final boolean useReverse = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && (direction==Surface.ROTATION_180||direction==Surface.ROTATION_270));
    int rotate;
    int reqw;
    int reqh;
    Rect reqm;
    // Any configuration that is not portrait, including an undefined one, takes the landscape
    // design size and margins.
    if( config.orientation == Configuration.ORIENTATION_PORTRAIT ){
      rotate = useReverse? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      reqw = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
      reqh = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
      reqm = new Rect(INTERSTITIAL_P_WINDOW_MARGIN_LEFT,0,INTERSTITIAL_P_WINDOW_MARGIN_RIGHT,0);
    }else{
      rotate = useReverse?ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
      reqw = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
      reqh = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
      reqm = new Rect(0,INTERSTITIAL_L_WINDOW_MARGIN_TOP,0,INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);
    }
    // The activity's previous requested orientation is recorded before it is overwritten, so it
    // can be restored later.
    saveOrientation(_activity.getRequestedOrientation());
    _activity.setRequestedOrientation(rotate);
    
    // Viewを作成する
    int Rwidth  = parent.getWidth()  - (reqm.left+reqm.right);
    int Rheight = parent.getHeight() - (reqm.top+reqm.bottom);
    double rw = Rwidth/(reqw*1.0);
    double rh = Rheight/(reqh*1.0);
    double rr = (rw<rh)?rw:rh;
    int w = Rwidth - (int)(reqw*rr);
    int h = Rheight - (int)(reqh*rr);
    Rect r = new Rect( reqm.left+w/2, reqm.top+h/2, reqm.right+w/2, reqm.bottom+h/2 );
    
    // 広告を表示させる
    this.openAdArea( bg,
                     r,
                     ValdelixConsts.AdModel.INTERSTITIAL,
                     adLocation,
                     ValdelixConsts.AdVerticalAlign.TOP );
    
  }
  
    /**
     * 画面の領域を指定して広告を表示する（ネイティブ広告表示）
     * 画面中央にポップアップで表示する／縦横対応／背景透過あり
     * @param alpha				... background's alpha (0-100(%) :use for phone version)
     * @param adLocation			... adLocation string-key
     * @param url					... URL for ad-view-data
     * @param pos					... for smartphone's point
     * @param length				... for smartphone's length
     * @param vAlign				... adview vertical align (TOP/BOTTOM)
     */
    public void openNative(final int alpha, final String adLocation, final String url, final Point pos, final int length, final ValdelixConsts.AdVerticalAlign vAlign) {
        // Same guards as open: initCheck fails silently, and a null activity is reported as a
        // parameter error.
        if( Utils.initCheck(_conttainer) == false ) return;
        if( _activity == null ){
            callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openMainNative(alpha,adLocation,url,pos,length,vAlign);
            }
        });
    }
    
    /** openMainNative */
    public void openMainNative(int alpha, String adLocation, String url, Point pos, int length, ValdelixConsts.AdVerticalAlign vAlign){
        LogUtils.debug("########## openMainNative test ##########");
        LogUtils.debug("check getSystemUiVisibility:"+_activity.getWindow().getDecorView().getSystemUiVisibility());
        // The decor view's system-UI flags are decoded here only for debug logging; nothing after
        // this block branches on these checks.
        int sys_flag =_activity.getWindow().getDecorView().getSystemUiVisibility();
        if ((sys_flag & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0)
            LogUtils.debug("check SYSTEM_UI_FLAG_FULLSCREEN");
        if ((sys_flag & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0)
            LogUtils.debug("check SYSTEM_UI_FLAG_IMMERSIVE_STICKY");
        if ((sys_flag & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0)
            LogUtils.debug("check SYSTEM_UI_FLAG_HIDE_NAVIGATION");
        if ((sys_flag & View.SYSTEM_UI_FLAG_LAYOUT_STABLE) != 0)
            LogUtils.debug("check SYSTEM_UI_FLAG_LAYOUT_STABLE");
        if ((sys_flag & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0)
            LogUtils.debug("check SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION");
        if ((sys_flag & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0)
            LogUtils.debug("check SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN");
        final int view_flag = (
                         View.SYSTEM_UI_FLAG_LAYOUT_STABLE        |
                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN    |
                         View.SYSTEM_UI_FLAG_HIDE_NAVIGATION      |
                         View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY     |
                         View.SYSTEM_UI_FLAG_FULLSCREEN           |
                         View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                         );
        LogUtils.debug("check view_flag:"+view_flag);
        // openMain always aligns to TOP; here vAlign may override that, and a null value falls
        // back to TOP.
        ValdelixConsts.AdVerticalAlign avr = ValdelixConsts.AdVerticalAlign.TOP;
        if( vAlign!=null ) avr = vAlign;
        
        // 親ViewGroup設定
        final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
        
        // The popup content copies the activity's current system-UI visibility flags, so it uses
        // the same fullscreen and navigation settings.
        LinearLayout vg = new LinearLayout(_activity);
        vg.setLayoutParams(new FrameLayout.LayoutParams(MP, MP));
        vg.setSystemUiVisibility(_activity.getWindow().getDecorView().getSystemUiVisibility());
        
        // 親サイズの取得
        final WindowManager wm = (WindowManager)_activity.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The width always comes from the metrics. On API 13+ the height is replaced by the
        // real (raw) display height, which includes system bars.
        int ww = metrics.widthPixels;
        int hh = metrics.heightPixels;
        Point size = new Point(0,0);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            display.getRealSize(size);
            hh = size.y;
            LogUtils.debug("check hh:"+hh);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            //android 3.2
            try {
                // Display's getRawWidth and getRawHeight are looked up by reflection on API 13 to
                // 16. If that throws, the stack trace is printed and hh keeps the metrics height.
                // Below API 13, getSize fills size, but ww and hh stay at the metrics values.
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                int width = (Integer)getRawWidth.invoke(display);
                int height = (Integer)getRawHeight.invoke(display);
                size.set(width, height);
                hh = size.y;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            display.getSize(size);
        }
        // 広告表示用Popupを作成して追加
        _popup = new PopupWindow(_activity);
        // Both colours have alpha 0, so vg stays fully transparent whether or not pos is given.
        if( pos != null ){
            vg.setBackgroundColor(Color.argb(0,0,255,0));
        }else{
            vg.setBackgroundColor(Color.argb(0,0,0,0));
        }
        _popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        _popup.setContentView(vg);
        _popup.setWidth(ww);
        _popup.setHeight(hh);
        _popup.showAsDropDown(_activity.getWindow().getDecorView(),0,-hh);
        
        // 背景の透過率選択
        if( alpha<0 ) alpha = 0;
        if( alpha>100 ) alpha = 100;
        // Same percentage-to-opacity conversion as openMain; 0 gives opaque black and 100 gives no
        // dimming.
        int darkBgAlpha = (int)((100.0-alpha)*255/100);
        
        // 広告表示用Viewを作成して追加
        RelativeLayout bg = new RelativeLayout(_activity);
        bg.setBackgroundColor(Color.argb(darkBgAlpha,0,0,0));
        
        // Here the close handlers sit on the popup content vg; the dimmed bg inside it is the view
        // that takes focus.
        vg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                LogUtils.debug("### vgInterstitial: closed by click");
                if( _popup!=null ){
                    try{
                        _popup.dismiss();
                    }catch(IllegalArgumentException e){}
                    _popup = null;
                }
                _thisInstance.close();
            }});
        vg.setOnKeyListener(new View.OnKeyListener(){
            public boolean onKey(View v, int keyCode, KeyEvent event){
                if(_closeOnBackKey && (KeyEvent.KEYCODE_BACK == keyCode) && ((event.getAction()==KeyEvent.ACTION_UP))) {
                    LogUtils.debug("### Interstitial: closed by back-key");
                    if( _popup!=null ){
                        try{
                            _popup.dismiss();
                        }catch(IllegalArgumentException e){}
                        _popup = null;
                    }
                    _thisInstance.close();
                    return true;
                }
                return true;
            }}
            );
        
        // bg fills vg and is made focusable, with the touch-mode fallback used in openMain.
        vg.addView(bg, new RelativeLayout.LayoutParams(MP, MP));
        bg.setVisibility(View.VISIBLE);
        bg.setFocusable(true);
        bg.setFocusableInTouchMode(true);
        if( bg.requestFocus() == false ) bg.requestFocusFromTouch();

        // スクリーンの向きを変える
        final Configuration config = _activity.getResources().getConfiguration();
        final int direction = _activity.getWindowManager().getDefaultDisplay().getRotation();
        final boolean useReverse = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && (direction==Surface.ROTATION_180||direction==Surface.ROTATION_270));
        int rotate;
        int reqw;
        int reqh;
        Rect reqm;
        if( config.orientation == Configuration.ORIENTATION_PORTRAIT ){
            rotate = useReverse? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            reqw = INTERSTITIAL_P_WINDOW_WIDTH_ORIGIN;
            reqh = INTERSTITIAL_P_WINDOW_HEIGHT_ORIGIN;
            reqm = new Rect(INTERSTITIAL_P_WINDOW_MARGIN_LEFT,0,INTERSTITIAL_P_WINDOW_MARGIN_RIGHT,0);
        }else{
            rotate = useReverse?ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            reqw = INTERSTITIAL_L_WINDOW_WIDTH_ORIGIN;
            reqh = INTERSTITIAL_L_WINDOW_HEIGHT_ORIGIN;
            reqm = new Rect(0,INTERSTITIAL_L_WINDOW_MARGIN_TOP,0,INTERSTITIAL_L_WINDOW_MARGIN_BOTTOM);
        }
        // The orientation is recorded, then locked, in the same order as in openMain.
        saveOrientation(_activity.getRequestedOrientation());
        _activity.setRequestedOrientation(rotate);
        
        // Viewを作成する
        Rect r;
        // With pos given, the ad is a length-wide box at pos, and the Rect holds margins: right =
        // ww-length-pos.x, bottom = hh-length-pos.y+60, top = pos.y+1. For ww=1080, hh=2340,
        // pos=(100,300) and length=880, the margins are (100, 301, 100, 1220), which leaves an
        // area 880 wide and 819 tall.
        if( pos!=null ){
            int length_right = (ww - length - pos.x);
            int length_bot = (hh - length - pos.y);
            r = new Rect( pos.x ,pos.y+1, length_right, (length_bot+60) );
        }else{
            // Without pos, the same fit-and-center scaling as openMain is used, measured on the
            // popup (ww x hh), as vg is not laid out yet.
            int Rwidth  = ww - (reqm.left+reqm.right);
            int Rheight = hh - (reqm.top+reqm.bottom);
            double rw = Rwidth/(reqw*1.0);
            double rh = Rheight/(reqh*1.0);
            double rr = (rw<rh)?rw:rh;
            int w = Rwidth - (int)(reqw*rr);
            int h = Rheight - (int)(reqh*rr);
            r = new Rect( reqm.left+w/2, reqm.top+h/2, reqm.right+w/2, reqm.bottom+h/2 );
            LogUtils.debug("#### IST: "+Rwidth+","+Rheight+" , "+rr+" : "+rw+"/"+rh);
            LogUtils.debug("#### IST:P: "+reqw+","+reqh+" / "+reqw*rr+","+reqh*rr);
            LogUtils.debug("#### IST:P: "+r.left+","+r.top+","+r.right+","+r.bottom);
        }
        
        // 広告を表示させる
        this.openAdAreaNative( bg,
                              r,
                              ValdelixConsts.AdModel.INTERSTITIAL,
                              adLocation,
                              avr,
                              url );
        
    }
  
    
    
}
