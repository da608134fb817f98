/*
 * Makes sure the main and patch expansion (OBB) files are in place before the app goes on, doing
 * one step per call. DownloadCheck is called again and again, and while mObbDownloadStep is 0 it
 * checks the main file and then the patch file through ObbFileDownload. When the ObbDownload.url
 * asset exists, ObbFileDownload checks the file's size and a .sha1 sidecar, and downloads from
 * that URL if the check fails. Without the asset it checks the file with the expansion Helpers and
 * launches DownloaderActivity instead. URL downloads run in the system DownloadManager, while a
 * background thread polls progress into a ProgressDialog and writes the sidecar once the download
 * completes; onPause and onResume remove and re-enqueue the running request.
 */
package jp.obririx.ExpansionDownloader;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import jp.obririx.AndroidUtil;
import jp.obririx.AssertDialog;

public class DownloaderManager
{
	//
	// 制御情報
	//
	private static String LOG_TAG               = "DownloaderManager";		// ログのタグ
	/**
	 * Created on the UI thread in DownloadFromURL, then updated and dismissed by the polling
	 * thread; null while no URL download dialog exists.
	 */
	private static ProgressDialog mProgress     = null;						// プログレスバー
	/**
	 * Zero means no request is queued: onPause sets it to 0 after removing the request, onResume
	 * enqueues again, and the polling thread queries only while it is nonzero. Volatile because
	 * the polling thread reads it while lifecycle callbacks write it.
	 */
	private static volatile long mDownloadID    = 0;                        // ダウンロードリクエストのID
    private static String                   mDownloadUrl;                   // ダウンロードURL
    private static DownloadManager          mDownloadManager;               // DownloadManager
    /**
     * Kept so onResume can enqueue the same request again after onPause removed it.
     */
    private static DownloadManager.Request  mDownloadRequest;               // DownloadManager のリクエスト
	/**
	 * DownloadCheck starts work only while this is 0, so 1 or 2 blocks further checks until the
	 * polling thread finishes (back to 0) or onActivityResult resets it.
	 */
	private static volatile int mObbDownloadStep = 0;							// 0:何もしていない、1:ダウンロード中、2:ダウンロードエラー
	private static boolean  mObb0IsReady     = false;						// Obb0の準備ができているなら true
	private static boolean  mObb1IsReady     = false;						// Obb1の準備ができているなら true
	/**
	 * Must match the code given to startActivityForResult in ObbFileDownload so onActivityResult
	 * can recognise the result.
	 */
	private static int      DownloadRequestCode = 20573;					// リクエストコード

	//
	// コールバック：アクティビティの結果が返ってくる
	//
	public static boolean onActivityResult(int requestCode)
	{
		// リクエストコードが不正
		if (requestCode != DownloadRequestCode) {
			// false tells the caller the result belongs to another request.
			return false;
		}
		
		// 一段階戻す
		mObbDownloadStep = 0;
		// With the step back at 0, the next DownloadCheck call checks the files again instead of
		// waiting.
		return true;
	}

	//
	// Obbファイルのダウンロードチェック
	//
	public static boolean DownloadCheck(Context context) {
		// A declared size of "0" in the metadata means that file is not used, so it counts as
		// ready without any check.
		if (AndroidUtil.getMetaData(context, "FileSizeObb0").equals("0")) mObb0IsReady = true;
		if (AndroidUtil.getMetaData(context, "FileSizeObb1").equals("0")) mObb1IsReady = true;

		// すべてのObbファイルが準備済みなら、trueを返して抜ける
		if (mObb0IsReady && mObb1IsReady) return true;

		// Obb0の準備ができていなければ
		if (!mObb0IsReady && mObbDownloadStep == 0) {
			// If ObbFileDownload starts a download it sets the step to 1, which skips the patch
			// block below, so the patch file is only checked on a later call once the main one is
			// ready.
			String Obb0Path = AndroidUtil.getMainExpansionFilePath(context);
			String Obb0Size = AndroidUtil.getMetaData(context, "FileSizeObb0");
			String Obb0Hash = AndroidUtil.getMetaData(context, "FileHashObb0");
			String Obb0Ver  = AndroidUtil.getMetaData(context, "VersionObb0");
			// Stays false while a download or DownloaderActivity runs; a later call checks the
			// file again and sets it to true.
			mObb0IsReady = ObbFileDownload(context, Obb0Path, Obb0Size, Obb0Hash, Obb0Ver, "Main");
		}

		// Obb1の準備ができていなければ
		if (!mObb1IsReady && mObbDownloadStep == 0) {
			String Obb1Path = AndroidUtil.getPatchExpansionFilePath(context);
			String Obb1Size = AndroidUtil.getMetaData(context, "FileSizeObb1");
			String Obb1Hash = AndroidUtil.getMetaData(context, "FileHashObb1");
			String Obb1Ver  = AndroidUtil.getMetaData(context, "VersionObb1");
			mObb1IsReady = ObbFileDownload(context, Obb1Path, Obb1Size, Obb1Hash, Obb1Ver, "Patch");
		}
		
		// Returns false even if both flags became true during this call; the caller gets true on
		// its next call.
		return false;
	}

	//
	// ダウンロード
	//
	public static boolean ObbFileDownload(Context context, String ObbPath, String ObbSize, String ObbHash, String ObbVer, String BaseName) {

        // ダウンロードURLが格納されたファイルを読んでダウンロードの準備
        if (AndroidUtil.isExistAssetFile(context, "ObbDownload.url")) {
        	
			// URL path: the file counts as present only if it and its .sha1 sidecar exist, its
			// length equals ObbSize and the sidecar starts with ObbHash.
			File ObbFile  = new File(ObbPath);
			File Sha1File = new File(ObbPath + ".sha1");

			// Obbファイルが正常に存在するか確認
			if (!CheckObbFile(context, ObbFile, Sha1File, ObbSize, ObbHash)) {
				mObbDownloadStep = 1;
				// Partial or mismatching files and their sidecar are removed so the new download
				// writes a fresh file and an old sidecar cannot validate it.
				ObbFile.delete();
				Sha1File.delete();
				// Returns at once; the transfer goes on in the DownloadManager and the polling
				// thread.
				DownloadFromURL(context, ObbPath, ObbSize, ObbHash, BaseName);	
				return false;
			}
			return true;
        }

        // URLファイルが無い場合は Google Play のダウンロードを利用する
        else {
			// Helpers takes a boolean for main versus patch, so any BaseName other than "Main"
			// selects the patch file.
			boolean MainPatch = BaseName.equals("Main");
			String ExpCpkName = Helpers.getExpansionAPKFileName(context, MainPatch, ObbVer, "");

			// ObbSize must be a decimal int string or parseInt throws NumberFormatException; the
			// same holds in CheckObbFile and DownloadFromURL.
			if (!Helpers.doesFileExist(context, ExpCpkName, Integer.parseInt(ObbSize), false)) {
				mObbDownloadStep = 1;
				// The Context must be an Activity; the result returns through onActivityResult
				// with DownloadRequestCode.
				Intent i = new Intent(context, DownloaderActivity.class);
				((Activity)context).startActivityForResult(i, DownloadRequestCode);
				return false;
			}
			return true;
        }
	}

	//
	// Obbファイルのチェック
	//
	private static boolean CheckObbFile(Context context, File ObbFile, File Sha1File, String ObbSize, String ObbHash)
	{
		// ファイルの存在チェック
		if (!ObbFile.exists()) return false;
		// The sidecar is written only by the polling thread after a finished download, so its
		// absence marks a download that never completed.
		if (!Sha1File.exists()) return false;

		// ファイルサイズのチェック
		if (Integer.parseInt(ObbSize) != ObbFile.length()) return false;

		// ハッシュのチェック
		String ReadHash = "--------------------------------";
		// Read errors are swallowed and ReadHash keeps its placeholder.
		try {
			BufferedReader Reader = new BufferedReader(new FileReader(Sha1File));
			String Line = Reader.readLine();
			// Only the first 40 characters of the first line are used, the length of a hex SHA-1
			// digest; a shorter or missing line leaves the placeholder.
			if (Line != null && Line.length() >= 40) ReadHash = Line.substring(0, 40);
			Reader.close();
		}
		catch (IOException e) {}

		// Exact, case-sensitive comparison with the metadata hash.
		if (!ObbHash.equals(ReadHash)) {
			return false;
		}
		
		return true;
	}	

	//
	// URLからダウンロード
	//
	private static void DownloadFromURL(final Context context, final String ObbPath, String ObbSize, final String ObbHash, final String BaseName) {
		
		// 進捗度を決める
		final int ObbSizeInt = Integer.parseInt(ObbSize);
		
		// ダウンロードURL
		final String SrcUriStr = new String(AndroidUtil.AssetFileRead(context, "ObbDownload.url")) + "/" + BaseName + "_" + ObbHash + ".obb";
		// Saved for the error dialog text. Example: asset text <base>, BaseName "Main" and hash
		// <h> give <base>/Main_<h>.obb.
		mDownloadUrl = SrcUriStr;
		
        // ダウンロード進捗用のプログレスダイアログ
        ((Activity)context).runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // Runs later on the UI thread, so mProgress may still be null when polling starts;
                // the polling thread checks for null before each use.
                mProgress = new ProgressDialog(context);
                mProgress.setMessage("Download " + BaseName + ".obb " + SrcUriStr);
                mProgress.setIndeterminate(false);
                mProgress.setMax(ObbSizeInt);
                mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Not cancelable, so it stays open until the polling thread dismisses it after
                // success.
                mProgress.setCancelable(false);
                mProgress.show();
            }
        });

        // ダウンロード元と保存先
        Uri     SrcUri  = Uri.parse(SrcUriStr);
        // The destination is the expansion file path itself, so the finished download lands where
        // CheckObbFile looks.
        Uri     DstUri  = Uri.parse("file://" + ObbPath);

        // DownloadManagerの開始
        mDownloadRequest = new DownloadManager.Request(SrcUri);
        mDownloadRequest.setTitle(BaseName + ".obb ファイルダウンロード");
        mDownloadRequest.setDestinationUri(DstUri);
        mDownloadRequest.setVisibleInDownloadsUi(false);
        mDownloadRequest.setShowRunningNotification(true);
        mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned ID is what the polling thread, onPause and onResume act on.
        mDownloadID = mDownloadManager.enqueue(mDownloadRequest);

		// Obbファイルのダウンロードをフラグ設定する
		mObbDownloadStep = 1;

		// ダウンロード進捗度更新スレッド
    	ProgressDialogUpdate(context, ObbPath, ObbSizeInt, ObbHash);
    }

    //
    // ダウンロード進捗ダイアログの更新
    //
	private static void ProgressDialogUpdate(final Context context, final String ObbPath, final int ObbSizeInt, final String ObbHash) {

    	// Polls the DownloadManager about once a second until the downloaded bytes equal the
    	// total, then writes the sidecar that marks the file as complete.
    	new Thread(new Runnable() {
			public void run() {
		        // Counts polls that returned a row, not seconds; used for the connection timeout.
		        int             DownloadTime  = 0;
		        int             DownloadedSize  = 0;
		        int             TotalSize       = ObbSizeInt;
		        String      ErrorMessage    = "unknown";

		        // 問い合わせるカラム名
		        String  StrDownloaded   = "bytes_so_far";                           // ダウンロードサイズ
		        String  StrTotal        = "total_size";                             // トータルサイズ
		        String  StrStatus       = "status";                                 // ステイタス
		        String  StrReason       = "reason";                                 // 状態

		        DownloadManager.Query q = new DownloadManager.Query();

		        // While paused (mDownloadID is 0) the loop only sleeps and waits for onResume.
		        while (DownloadedSize != TotalSize) {
			        if (mDownloadID != 0) {
				        q.setFilterById(mDownloadID);

		                Cursor cursor = mDownloadManager.query(q);
		                // onPause may have removed the download meanwhile: wait for onResume to enqueue it again
		                if (!cursor.moveToFirst()) {
		                    cursor.close();
		                    try {Thread.sleep(1000);} catch (InterruptedException e) {}
		                    continue;
		                }

		                DownloadedSize = cursor.getInt(cursor.getColumnIndex(StrDownloaded));
		                TotalSize = cursor.getInt(cursor.getColumnIndex(StrTotal));

		                int Status = cursor.getInt(cursor.getColumnIndex(StrStatus));
		                int reason = cursor.getInt(cursor.getColumnIndex(StrReason));

		                // Before the size is known the total may be reported as zero or negative,
		                // so the expected size stands in.
		                if (TotalSize <= 0) TotalSize = ObbSizeInt;
		                cursor.close();

		                if (mProgress != null) {
		                    mProgress.setMax(TotalSize);
		                    mProgress.setProgress(DownloadedSize);
		                }

		                // Any of these replaces the "unknown" sentinel, which is what marks an
		                // error below; a later check overrides an earlier one, so a failed status
		                // wins over a size mismatch.
		                if (TotalSize != ObbSizeInt)            ErrorMessage = "File Size Illegal : " + TotalSize;
		                if (Status == DownloadManager.STATUS_FAILED)    ErrorMessage = "Status Failed : " + reason;
		                // Example: no byte after 11 polls with a row (DownloadTime > 10), about
		                // eleven seconds, counts as a timeout.
		                if (DownloadedSize == 0 && DownloadTime > 10)   ErrorMessage = "Connection Timeout";

		                if (!ErrorMessage.equals("unknown")) {
		                    DownloadedSize = 0;
		                    if (mProgress != null) {
		                        mProgress.setMax(ObbSizeInt);
		                        mProgress.setProgress(0);
		                    }

		                    // ダウンロードのキャンセル
		                    mDownloadManager.remove(mDownloadID);
		                    // Clearing the ID leaves onPause nothing to remove.
		                    mDownloadID = 0;
		                    
		                    // ダイアログ表示
		                    mObbDownloadStep = 2;
		                    // Returns without writing the sidecar; step 2 keeps DownloadCheck from
		                    // starting anything until the step is reset.
		                    AssertDialog.show(context, "Download Error!" + mDownloadUrl, ErrorMessage);
		                    return;
		                }

		                ++DownloadTime;
			        }
			        try {Thread.sleep(1000);} catch (InterruptedException e) {}
		        }
		        // Reached only once the downloaded size equals the total.
		        mDownloadID = 0;

		        // 完了
				if (mProgress != null) {
					mProgress.dismiss();
					mProgress = null;
				}

				// SHA1ファイルの作成
				File Sha1File = new File(ObbPath + ".sha1");
				try {
					FileWriter Writer = new FileWriter(Sha1File, false);
					// The expected hash from metadata is written, not one computed from the file,
					// so CheckObbFile later accepts the file when its size matches.
					Writer.write(ObbHash);
					Writer.close();
				}
				catch (IOException e) {}
				// Step 0 lets the next DownloadCheck check this file again and go on to the patch
				// file.
				mObbDownloadStep = 0;
			}
		}).start();
    }
	
	//
	// pause
	//
    public static void onPause(Context context) {
    	// Only a URL download has an ID; removing it stops the transfer while the activity is
    	// paused, and the polling thread waits while the ID is 0.
    	if (mObbDownloadStep == 1 && mDownloadID != 0) {
    		mDownloadManager.remove(mDownloadID);
    		mDownloadID = 0;
    	}
	}

	//
	// resume
	//
    public static void onResume(Context context) {
    	if (mObbDownloadStep == 1 && mDownloadID == 0) {
            // Enqueues the stored request again under a new ID, which the polling thread picks up
            // through the volatile field.
            mDownloadID = mDownloadManager.enqueue(mDownloadRequest);
    	}
	}    
}
