/*
 * Plays the video named by the movie_url item of a query string and reports its course to a
 * listener container. open decodes that URL and plays the cached file when the own-ad data marks
 * it as downloaded, otherwise it streams it; onPrepared starts playback with sound on. inLayer
 * puts the player on a black layer with control buttons, each placed only when both of its images
 * are cached, and onClick routes them. close and failed both end in closeMain, which sets _closed,
 * stops playback and either finishes a hosting ValdelixVideoActivity or removes the layer; _closed
 * stops later events from reporting again.
 */
package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;

/**
 * <p>
 * 動画広告のプレイヤーです。動画リンク(valdelix://ext-app:80/movie?...)の問い合わせ文字列にある movie_url を再生し、
 * 開いた・音の使用の開始と終了・閉じた・失敗をリスナーに知らせます。再生が終わるか戻るキーで閉じます。
 * </p>
 * <p>
 * 動画の上には、キャッシュにある操作画像(ValdelixAdViewOwn.getVideoParts)のボタンを置きます。戻る・再生と停止・音を消すと出す・
 * ダウンロード(動画の広告のクリック)です。画像のないボタンは置きません。
 * </p>
 * ValdelixVideoActivity の中ではそのActivityを閉じ、それ以外では Activity の上に重ねたレイヤーごと外れます。
 */
public class ValdelixVideoView extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, View.OnClickListener {

	private final ValdelixListenerContainer _conttainer;
	/**
	 * Set in onPrepared; failed then reports OnFailed instead of OnFailedOpen.
	 */
	private boolean _opened = false;
	private boolean _soundUse = false;
	private boolean _closed = false;
	/**
	 * Kept because download needs the movie URL and the click items from it.
	 */
	private String _query = null;
	/**
	 * Null until prepared, so until then the sound button does nothing.
	 */
	private MediaPlayer _player = null;
	private ImageView _back = null;
	private ImageView _download = null;
	private ImageView _playStop = null;
	private ImageView _sound = null;

	public ValdelixVideoView(Context context, ValdelixListenerContainer conttainer) {
		super(context);
		_conttainer = conttainer;
		setOnPreparedListener(this);
		setOnCompletionListener(this);
		setOnErrorListener(this);
		setFocusableInTouchMode(true);
		setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					close();
					return true;
				}
				// The back key press is consumed too, so only its release closes the player; other
				// keys pass on.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
	}

	/** Activity の上に黒いレイヤーを重ね、その中で再生する */
	public static ValdelixVideoView show(Activity activity, String videoQuery, ValdelixListenerContainer conttainer) {
		ValdelixVideoView view = new ValdelixVideoView(activity, conttainer);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view.inLayer(),
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view.open(videoQuery);
		return view;
	}

	/** 黒いレイヤーの中央に置き、操作ボタンを重ねる */
	FrameLayout inLayer() {
		FrameLayout layer = new FrameLayout(getContext());
		layer.setBackgroundColor(Color.BLACK);
		layer.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// Each button starts with its first image: PLAY for play/stop and SOUND_ON for sound,
		// until showActions redraws them.
		_back = button(layer, Gravity.TOP | Gravity.LEFT, ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK, ValdelixAdViewOwn.VIDEO_AD_UI_URL_BACK);
		_download = button(layer, Gravity.TOP | Gravity.RIGHT, ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL, ValdelixAdViewOwn.VIDEO_AD_UI_URL_DL);
		_playStop = button(layer, Gravity.BOTTOM | Gravity.LEFT, ValdelixAdViewOwn.VIDEO_AD_UI_URL_PLAY, ValdelixAdViewOwn.VIDEO_AD_UI_URL_STOP);
		_sound = button(layer, Gravity.BOTTOM | Gravity.RIGHT, ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_ON, ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_OFF);
		return layer;
	}

	/** 操作画像(キャッシュの getVideoParts のファイル名)のボタンをレイヤーに置く。画像がひとつでもないときは置かず null を返す */
	private ImageView button(FrameLayout layer, int gravity, String image, String other) {
		// Both images must be cached; e.g. with the stop image missing, no play/stop button is
		// placed and _playStop stays null, which onClick never matches and show skips.
		if (!StorageFileManager.checkStoragefile("/" + image) || !StorageFileManager.checkStoragefile("/" + other)) {
			return null;
		}
		ImageView button = new ImageView(getContext());
		show(button, image);
		button.setOnClickListener(this);
		layer.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		return button;
	}

	/** ボタンにキャッシュの操作画像を出す */
	private static void show(ImageView button, String image) {
		if (button != null) {
			button.setImageBitmap(BitmapFactory.decodeFile(StorageFileManager.getCacheDirPath() + "/" + image));
		}
	}

	/** 再生と停止・音のボタンに、押したときにすることの画像を出す */
	private void showActions() {
		// Each button shows what pressing it will do: STOP while playing, SOUND_OFF while sound is
		// on.
		show(_playStop, isPlaying() ? ValdelixAdViewOwn.VIDEO_AD_UI_URL_STOP : ValdelixAdViewOwn.VIDEO_AD_UI_URL_PLAY);
		show(_sound, _soundUse ? ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_OFF : ValdelixAdViewOwn.VIDEO_AD_UI_URL_SOUND_ON);
	}

	@Override
	public void onClick(View v) {
		if (v == _back) {
			close();
		} else if (v == _download) {
			download();
		} else if (v == _playStop) {
			if (isPlaying()) {
				pause();
			} else {
				start();
			}
			showActions();
		} else if (v == _sound && _player != null) {
			// Volume flips between 0 and 1 on both channels, and the listener hears the matching
			// start or finish.
			_player.setVolume(_soundUse ? 0 : 1, _soundUse ? 0 : 1);
			if (_soundUse) {
				finishSoundUse();
			} else {
				_soundUse = true;
				_conttainer.OnSoundUseStarted();
			}
			showActions();
		}
	}

	/**
	 * 再生中の動画の広告(ValdelixAdViewOwn の動画広告から動画のURLで探す)のクリック。自社広告のタップと同じ送信リンク
	 * (CreateTargetURL: AN-3 のあと広告のページ)を開き、プレイヤーを閉じる
	 */
	private void download() {
		String url = getMovieUrl(_query);
		// Inside ValdelixVideoActivity the opener is used, since this activity finishes; otherwise
		// the view's own context must be an Activity.
		Activity activity = getContext() instanceof ValdelixVideoActivity ? ValdelixVideoActivity.s_opener.get() : (Activity) getContext();
		for (ValdelixAdViewOwn.OwnParseList ad : ValdelixAdViewOwn.OwnList) {
			// The first own ad whose movie URL equals the decoded movie_url is used; with no
			// match, or no activity, nothing opens.
			if (activity != null && ad.checkMovie() && url.equals(ad.getMovieUrl())) {
				String link = ValdelixAdViewOwn.CreateTargetURL(ad, AdModel.INTERSTITIAL.getAdModel(), "", 1, false);
				// 動画の問い合わせ文字列にあるクリックの項目を後ろに足す(送信リンクでは後の値が使われる)
				for (String t : _query.split("&")) {
					// Only these six keys are added; Uri.encode escapes the whole item, so
					// "ad_location=a1" is appended as "%26ad_location%3Da1".
					if (t.matches("(impression_id|ad_model|ad_location|creative_id|display_number|install_flg)=.*")) {
						link += Uri.encode("&" + t);
					}
				}
				// The page opens in a screen whose listeners are all null, so nothing reports its
				// events.
				new ValdelixAdViewScreen(activity, SdkType.SDK_RECOMMEND, new ValdelixListenerContainer(null, null, null, (ValdelixWebViewListener2) null))
						.openOnContentView(AdModel.INTERSTITIAL, null, link);
				break;
			}
		}
		// The player closes whether or not an ad matched.
		close();
	}

	/** 問い合わせ文字列の movie_url(URLエンコード済み)を取り出す。ないときは null */
	public static String getMovieUrl(String videoQuery) {
		// A null query gives no items and so null; e.g. "x=1&movie_url=a%2Fb.mp4" gives "a/b.mp4".
		// A decoding error is logged and later items are still tried.
		for (String t : videoQuery == null ? new String[0] : videoQuery.split("&")) {
			if (t.startsWith("movie_url=")) {
				try {
					return URLDecoder.decode(t.substring("movie_url=".length()), "utf-8");
				} catch (UnsupportedEncodingException e) {
					LogUtils.printStackTrace(e);
				}
			}
		}
		return null;
	}

	/** 再生を始める。ダウンロード済みの動画はキャッシュのファイルから再生する */
	public void open(String videoQuery) {
		_query = videoQuery;
		String url = getMovieUrl(videoQuery);
		LogUtils.debug("### ValdelixVideoView: open " + url);
		if (TextUtils.isEmpty(url)) {
			// Fails before opening, so failed reports OnFailedOpen.
			failed(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}
		if (ValdelixAdViewOwn.isMovieData(url)) {
			// Only the last path segment is kept, slash included: ".../clips/a.mp4" becomes the
			// cache directory plus "/movie/a.mp4".
			setVideoPath(StorageFileManager.getCacheDirPath() + "/movie" + url.substring(url.lastIndexOf("/")));
		} else {
			setVideoURI(Uri.parse(url));
		}
		requestFocus();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A prepare that arrives after close is ignored.
		if (_closed) {
			return;
		}
		_opened = true;
		_player = mp;
		_conttainer.OnOpened();
		start();
		_soundUse = true;
		_conttainer.OnSoundUseStarted();
		showActions();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		close();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtils.debug("### ValdelixVideoView: error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		Toast.makeText(getContext(), ValdelixAdViewOwn.VIDEO_AD_UI_ERROR_TEXT, Toast.LENGTH_LONG).show();
		failed(new ValdelixException(ErrorCode.VALDELIX_NETWORK_ERROR));
		return true;
	}

	private void failed(Throwable e) {
		if (_closed) {
			return;
		}
		// After opening, the sound use is finished first and OnFailed follows; before opening,
		// only OnFailedOpen is reported.
		if (_opened) {
			finishSoundUse();
			_conttainer.OnFailed(e);
		} else {
			_conttainer.OnFailedOpen(e);
		}
		// No OnClosed after a failure; inside the activity, finish(false) also clears the
		// container registered for the result.
		closeMain(false);
	}

	/** 再生をやめて閉じ、OnClosed を呼ぶ */
	public void close() {
		// A second close does nothing, so OnSoundUseFinished and OnClosed fire once.
		if (!_closed) {
			finishSoundUse();
			closeMain(true);
		}
	}

	private void finishSoundUse() {
		if (_soundUse) {
			_soundUse = false;
			_conttainer.OnSoundUseFinished();
		}
	}

	private void closeMain(boolean callback) {
		// Set before stopping, so onPrepared, failed and close all ignore anything that happens
		// afterwards.
		_closed = true;
		stopPlayback();
		// Inside the activity, OnClosed is not called here; finish(callback) decides whether the
		// registered container stays for the result.
		if (getContext() instanceof ValdelixVideoActivity) {
			((ValdelixVideoActivity) getContext()).finish(callback);
			return;
		}
		ViewParent layer = getParent();
		// The layer is the black FrameLayout from inLayer; removing it from the content view takes
		// the buttons with it.
		if (layer != null && layer.getParent() instanceof ViewGroup) {
			((ViewGroup) layer.getParent()).removeView((View) layer);
		}
		if (callback) {
			_conttainer.OnClosed();
		}
	}
}
