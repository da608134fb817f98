/*
 * A full-screen activity that plays one video ad in a ValdelixVideoView. open keeps the opener in
 * a weak reference, registers the listener container under a fresh request code with
 * ValdelixNetwork, and starts this activity for result with the query, code and interstitial flag
 * as extras. onCreate reads them back and starts playback. finish(false) clears the registered
 * container before finishing, while a normal close leaves it. An interstitial instance is kept in
 * a static field so closeInterstitial can close it.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

/**
 * <p>
 * 動画広告を全画面で再生するActivityです。startActivityForResult で開き、閉じたことは
 * ValdelixNetwork.handleActivityResult からリスナーに知らせます(失敗したときは、失敗だけを知らせます)。
 * </p>
 */
public class ValdelixVideoActivity extends Activity {

	private static final String EXTRA_QUERY = "videoQuery";
	private static final String EXTRA_REQUEST_CODE = "requestCode";
	private static final String EXTRA_INTERSTITIAL = "isInterstitial";

	// the interstitial movie shown now, closed by closeInterstitial
	private static ValdelixVideoActivity s_interstitial = null;
	// the activity that opened the movie: the player's download opens the ad's page in it
	static WeakReference<Activity> s_opener = new WeakReference<Activity>(null);

	private ValdelixVideoView _view;

	/** 動画をこのActivityで開く */
	public static void open(Activity activity, String videoQuery, boolean isInterstitial, ValdelixListenerContainer conttainer) {
		int requestCode = ValdelixWorks.getRequestCode();
		// Held weakly; once the opener is gone, download finds null and only closes the player.
		s_opener = new WeakReference<Activity>(activity);
		ValdelixNetwork.putActivityResultListener(requestCode, conttainer);
		activity.startActivityForResult(new Intent(activity, ValdelixVideoActivity.class).putExtra(EXTRA_QUERY, videoQuery)
				.putExtra(EXTRA_REQUEST_CODE, requestCode).putExtra(EXTRA_INTERSTITIAL, isInterstitial), requestCode);
	}

	/** 表示中のインタースティシャル動画を閉じる */
	public static void closeInterstitial() {
		if (s_interstitial != null) {
			s_interstitial._view.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An unknown or missing code falls back to a container made with null listeners, so the
		// view always has one to call.
		ValdelixListenerContainer conttainer = ValdelixNetwork.getActivityResultListener(getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
		if (conttainer == null) {
			conttainer = new ValdelixListenerContainer(null, null, null, (ValdelixWebViewListener2) null);
		}
		_view = new ValdelixVideoView(this, conttainer);
		setContentView(_view.inLayer());
		if (getIntent().getBooleanExtra(EXTRA_INTERSTITIAL, false)) {
			// Only interstitial movies can be closed from outside through closeInterstitial.
			s_interstitial = this;
		}
		_view.open(getIntent().getStringExtra(EXTRA_QUERY));
	}

	/** 閉じる。失敗したときは、もう知らせたので閉じたことは知らせない */
	void finish(boolean closed) {
		if (!closed) {
			ValdelixNetwork.putActivityResultListener(getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0), null);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		_view.close();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points here, so a newer interstitial stays reachable.
		if (s_interstitial == this) {
			s_interstitial = null;
		}
		super.onDestroy();
	}
}
