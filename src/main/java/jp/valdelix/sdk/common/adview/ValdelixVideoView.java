package jp.valdelix.sdk.common.adview;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Toast;
import android.widget.VideoView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;

/**
 * <p>
 * 動画広告のプレイヤーです。動画リンク(valdelix://ext-app:80/movie?...)の問い合わせ文字列にある movie_url を再生し、
 * 開いた・音の使用の開始と終了・閉じた・失敗をリスナーに知らせます。再生が終わるか戻るキーで閉じます。
 * </p>
 * ValdelixVideoActivity の中ではそのActivityを閉じ、それ以外では Activity の上に重ねたレイヤーごと外れます。
 */
public class ValdelixVideoView extends VideoView implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private final ValdelixListenerContainer _conttainer;
	private boolean _opened = false;
	private boolean _soundUse = false;
	private boolean _closed = false;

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

	/** 黒いレイヤーの中央に置く */
	FrameLayout inLayer() {
		FrameLayout layer = new FrameLayout(getContext());
		layer.setBackgroundColor(Color.BLACK);
		layer.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		return layer;
	}

	/** 問い合わせ文字列の movie_url(URLエンコード済み)を取り出す。ないときは null */
	public static String getMovieUrl(String videoQuery) {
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
		String url = getMovieUrl(videoQuery);
		LogUtils.debug("### ValdelixVideoView: open " + url);
		if (TextUtils.isEmpty(url)) {
			failed(new ValdelixException(ErrorCode.VALDELIX_PARAMETER_ERROR));
			return;
		}
		if (ValdelixAdViewOwn.isMovieData(url)) {
			setVideoPath(StorageFileManager.getCacheDirPath() + "/movie" + url.substring(url.lastIndexOf("/")));
		} else {
			setVideoURI(Uri.parse(url));
		}
		requestFocus();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (_closed) {
			return;
		}
		_opened = true;
		_conttainer.OnOpened();
		start();
		_soundUse = true;
		_conttainer.OnSoundUseStarted();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		close();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtils.debug("### ValdelixVideoView: error " + what + "/" + extra);
		Toast.makeText(getContext(), ValdelixAdViewOwn.VIDEO_AD_UI_ERROR_TEXT, Toast.LENGTH_LONG).show();
		failed(new ValdelixException(ErrorCode.VALDELIX_NETWORK_ERROR));
		return true;
	}

	private void failed(Throwable e) {
		if (_closed) {
			return;
		}
		if (_opened) {
			finishSoundUse();
			_conttainer.OnFailed(e);
		} else {
			_conttainer.OnFailedOpen(e);
		}
		closeMain(false);
	}

	/** 再生をやめて閉じ、OnClosed を呼ぶ */
	public void close() {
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
		_closed = true;
		stopPlayback();
		if (getContext() instanceof ValdelixVideoActivity) {
			((ValdelixVideoActivity) getContext()).finish(callback);
			return;
		}
		ViewParent layer = getParent();
		if (layer != null && layer.getParent() instanceof ViewGroup) {
			((ViewGroup) layer.getParent()).removeView((View) layer);
		}
		if (callback) {
			_conttainer.OnClosed();
		}
	}
}
