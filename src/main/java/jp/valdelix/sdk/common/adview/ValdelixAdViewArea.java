package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.Utils;

/**
 * To display the valdelix-ad on the area in this activity.<br>
 *
 */
public class ValdelixAdViewArea extends ValdelixAdViewCore {

  /*
   * インスタンス作成用関数はApplilinkAdViewCoreのをそのまま共用する
   */

  public ValdelixAdViewArea(Activity activity, ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer conttainer) {
    // Area ads are embedded in the layout, so the back key does not close them and no full-screen
    // mode is used.
    super(activity,sdkType,conttainer);
    this.setCloseOnBackKey(false);    // バックキーでクローズしない
    this.setIsFullScreen(false);      // 全画面化はしない
  }

  /**
   * 画面の領域を指定して広告を表示する（HTML広告表示）
   * @param parent            ... parent viewgroup (if null, this.contentview)
   * @param r                 ... display size, position(marginLeft,marginTop,marginRight,marginBottom) in global.xy
   * @param admodel           ... advertiser's model
   * @param adLocation        ... adLocation string-key
   * @param vAlign		        ... adview vertical align (TOP/BOTTOM)
   */
  public void open(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel admodel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign ) {
    // A failed init check returns silently. A missing activity is reported through the failure
    // callback instead.
    if( Utils.initCheck(_conttainer) == false ) return;
    if( _activity == null ){
      callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
      return;
    }
    // Views may only be added on the UI thread, so the work is posted and open() returns before
    // the ad is shown.
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        openMain(parent,r,admodel,adLocation,vAlign);
      }});
  }
  
  /** openMain (on UI thread) */
  private void openMain(ViewGroup parent, Rect r, ValdelixConsts.AdModel admodel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign){
    
    // 親ViewGroup設定
    ViewGroup p = parent;
    // A null parent falls back to the activity's content view.
    if( p == null ) p = _activity.findViewById(android.R.id.content);
    
    // 広告表示用Viewを作成して追加
    final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    RelativeLayout bg = new RelativeLayout(_activity);
    // Each call adds a new full-size layer over the parent. openAdArea then places the ad inside
    // it, using r as margins.
    p.addView(bg,new RelativeLayout.LayoutParams(MP,MP));
    
    // 広告オープン処理
    this.openAdArea(bg, r, admodel, adLocation, vAlign);
    
  }
  
  
  /**
   * 画面の領域を指定して広告を表示する（ネイティブ広告表示）
   * @param parent			... parent viewgroup (if null, this.contentview)
   * @param r					... display size, position(marginLeft,marginTop,marginRight,marginBottom) in global.xy
   * @param admodel				... advertiser's model
   * @param adLocation			... adLocation string-key
   * @param vAlign				... adview vertical align (TOP/BOTTOM)
   * @param url					... URL for ad-view-data
   */
  public void openNative(final ViewGroup parent, final Rect r, final ValdelixConsts.AdModel admodel, final String adLocation, final ValdelixConsts.AdVerticalAlign vAlign, final String url ) {
    // Same checks as open(). Only the ad loading differs: the data comes from url.
    if( Utils.initCheck(_conttainer) == false ) return;
    if( _activity == null ){
      callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
      return;
    }
    _activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        openMainNative(parent,r,admodel,adLocation,vAlign,url);
      }});
  }
  
  /** openMainNative (on UI thread) */
  private void openMainNative(ViewGroup parent, Rect r, ValdelixConsts.AdModel admodel, String adLocation, ValdelixConsts.AdVerticalAlign vAlign, String url){
    
    // 親ViewGroup設定
    ViewGroup p = parent;
    if( p == null ) p = _activity.findViewById(android.R.id.content);
    
    // 広告表示用Viewを作成して追加
    final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    RelativeLayout bg = new RelativeLayout(_activity);
    // Same layering as openMain, but the native variant is opened inside the layer.
    p.addView(bg,new RelativeLayout.LayoutParams(MP,MP));
    
    // 広告オープン処理
    this.openAdAreaNative(bg, r, admodel, adLocation, vAlign, url);
    
  }
  
}
