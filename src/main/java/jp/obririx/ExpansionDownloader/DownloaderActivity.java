/*
 * Shows the expansion file download's state in a plain text view. When the download fails for lack
 * of a license, it shows that and closes, returning to the activity that launched it.
 */
package jp.obririx.ExpansionDownloader;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderService;

import jp.obririx.pesrtsobt.R;

//
// Google Play から拡張ファイルを取得するアクティビティ（DownloaderManager がリクエストコード 20573 で起動する）
//
public class DownloaderActivity extends Activity implements DownloaderService.Client
{
	private TextView mStatusText;		// ダウンロードの状態

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStatusText = new TextView(this);
		setContentView(mStatusText);
		DownloaderService.start(this);
	}

	//
	// ダウンロードの状態を表示する。失敗したら終了して呼び出し元へ戻る
	//
	@Override
	public void onDownloadStateChanged(int newState) {
		// Any other state leaves both the screen and its text unchanged.
		if (newState == DownloaderService.STATE_FAILED_UNLICENSED) {
			mStatusText.setText(R.string.state_failed_unlicensed);
			finish();
		}
	}
}
