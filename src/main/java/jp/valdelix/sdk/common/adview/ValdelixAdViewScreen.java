package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.Utils;

/**
 * <p>
 * フルスクリーンモードで広告エリアの表示機能を持ちます。<br>
 */

public class ValdelixAdViewScreen extends ValdelixAdViewCore{
	
	/**
	 * コンストラクタ
	 * @param activity Activity
	 * @param sdkType SDKTypeを指定
	 * @param conttainer Listener
	 */
	public ValdelixAdViewScreen(Activity activity,ValdelixConstsForSDK.SdkType sdkType, ValdelixListenerContainer conttainer){
		// The base constructor runs first, so these defaults override whatever it set.
		super(activity,sdkType, conttainer);
		
		// デフォルト設定をセット
        setCloseOnBackKey(true);
        // Marks this view as full screen, so ValdelixAdViewUtils.bringAdViewToFront picks it to
        // raise above other views.
        setIsFullScreen(true);
	}
	

	/**
	 * 広告エリアを表示する
	 * <p>
	 * parentがnullの場合はActivityのコンテンツビューに追加されます。<br>
	 *
	 * @param parent 親ビュー
	 * @param r 矩形
	 * @param adModel 広告のモードを指定
	 * @param adLocation 広告枠のID
	 * @param vAlign 広告の垂直方向表示位置
	 * @param alpha 背景を覆う黒背景の濃さ
	 */
	public void open(final ViewGroup parent,final Rect r,
			final ValdelixConsts.AdModel adModel,
			final String adLocation,
			final ValdelixConsts.AdVerticalAlign vAlign,
			final int alpha)
	{
		// If the init check fails, this returns without calling any failure callback.
		if (!Utils.initCheck(_conttainer)) {
			return;
		}
	    // A null activity is reported through the failure callback, because there is no UI thread
	    // to post to.
	    if (_activity == null) {
	    	this.callBackOnFailedOpen(new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
            return;
        }
	    
	    // View work is posted to the UI thread so open can be called from any thread. openMain
	    // does not switch threads, so direct callers must already be on it.
	    _activity.runOnUiThread(new Runnable(){
	        @Override
	        public void run() {
	        	openMain(parent,r,adModel,adLocation,vAlign,alpha);
	        }
	    });
	}


	public void openMain(ViewGroup parent,final Rect r,
			final ValdelixConsts.AdModel adModel,
			final String adLocation,
			final ValdelixConsts.AdVerticalAlign vAlign,
			final int alpha)
	{
		// A null parent falls back to the activity's content view.
		if (parent == null) {
			parent = _activity.findViewById(android.R.id.content);  // rootView
	    }
		
		// 背景を暗くするViewを作成
		int darkBgAlpha = (alpha>100) ? 100 : alpha;//alphaはパーセンテージ。１００で完全に黒背景を覆う
	    darkBgAlpha = (darkBgAlpha<0) ? 0 : darkBgAlpha;//alphaはパーセンテージ。０で全く黒背景を覆わない
	    // Clamping first keeps the result in 0..255. Example: 50 -> 50*255/100 = 127, since
	    // integer division truncates.
	    darkBgAlpha = darkBgAlpha*255/100;//android.graphics.Color.argbのalphaは0～255
	    final RelativeLayout bg = new RelativeLayout(_activity);
	    bg.setBackgroundColor(Color.argb(darkBgAlpha, 0, 0, 0));
	    // Every key is consumed while the overlay has focus, so none reach views behind it; only
	    // Back on key-up closes, when close-on-back-key is set.
	    bg.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event)
	        {
	        	//BackKey
	            if (_closeOnBackKey && KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
	                LogUtils.debug("### ValdelixAdViewAdScreen: closed by back-key");
	                _thisInstance.close();
	            	return true;
	            }
	            return true;
	        }
	    });

	    // FILL_PARENT makes the dark overlay cover the whole parent.
	    final int MP = RelativeLayout.LayoutParams.FILL_PARENT;
	    parent.addView(bg,new RelativeLayout.LayoutParams(MP, MP));
	    bg.setVisibility(View.VISIBLE);
	    // The overlay must hold focus for the key listener to receive Back. requestFocusFromTouch
	    // is the fallback when plain requestFocus is refused.
	    bg.setFocusable(true);
	    bg.setFocusableInTouchMode(true);
	    if(!bg.requestFocus()){
	    	bg.requestFocusFromTouch();
	    }
	    
	    openAdArea(bg,r,adModel,adLocation,vAlign);
	      
	}

	/**
	 * Activityのコンテンツビューに重ねた背景の上で、指定のURL(自社広告の送信リンクなど)を開く
	 */
	public void openOnContentView(ValdelixConsts.AdModel adModel, String adLocation, String url) {
		RelativeLayout bg = new RelativeLayout(_activity);
		((ViewGroup) _activity.findViewById(android.R.id.content)).addView(bg,
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		openAdAreaNative(bg, null, adModel, adLocation, ValdelixConsts.AdVerticalAlign.MIDDLE, url);
	}

}
