/*
 * Runs the runtime storage-permission request as a small step machine that the app advances by
 * calling PermissionRequestCheck repeatedly until it returns true. Step 0 checks the permissions
 * and, if read access is missing, shows an explanation dialog first (step 1) whose OK button moves
 * to step 2; step 2 issues the system request and waits in step 3. onRequestPermissionsResult
 * records the outcome and sets step 4, where a denial that can no longer be prompted opens the app
 * settings (step 5), and onActivityResult from settings returns to step 0.
 */
package jp.obririx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

//
// 許可ダイアログの制御
//
public class PermissionRequest 
{
    //
    // 制御情報
    //
	// Android標準のパーミッションで，必要に応じて変更すること
    private static String[] PermTable = {
		"android.permission.READ_EXTERNAL_STORAGE",
		"android.permission.WRITE_EXTERNAL_STORAGE"
	};
    /**
     * Outcome of the last system request; read only in step 4.
     */
    private static boolean  PermResult    = false;		// パーミッション取得結果
    /**
     * Shared by requestPermissions and both settings intents so each callback can recognise its
     * result.
     */
    private static int      PermRequestCode  = 10573;	// リクエストコード
    /**
     * Steps 1, 3 and 5 are waiting states: PermissionRequestCheck does nothing in them and returns
     * false until a button or callback moves the step on.
     */
    private static int      ShowDialogStep   = 0;

	//
	// コールバック：パーミッションリクエストの結果が返ってくる
	//
	public static void onRequestPermissionsResult(int requestCode, int[] grantResults)
	{
		// リクエストコードが不正
		if (requestCode != PermRequestCode) {
			return;
		}

		// 許可結果を取得
		PermResult = true;
		// Every entry must be granted; an empty array leaves PermResult true, and step 0 later
		// checks the real state again.
		for (int i = 0; i < grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				PermResult = false;
				break;
			}
		}
		
		// 次へ進む
		ShowDialogStep = 4;
	}
	
	public static boolean onActivityResult(int requestCode)
	{
		// リクエストコードが不正
		if (requestCode != PermRequestCode) {
			return false;
		}
		
		// 一段階戻す
		ShowDialogStep = 0;
		return true;
	}

    //
    // 許可ダイアログステップの更新
    //
    // ・すべてのパーミッションが許可済みなら true が返る
    //
    public static boolean PermissionRequestCheck(final Context context)
    {
		// 動的パーミッションではない(if SDKがAndroid6.0以上かを判定)
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

		// Each call advances at most one step.
		switch (ShowDialogStep) {
			case 4: // 許可ダイアログが表示された結果返ってきた
			{
				// ステップを初期化
				ShowDialogStep = 0;
				boolean showAppSetting = false;

				for (int i = 0; i < PermTable.length; i++) {
					// Returns false both for a granted permission and for one denied with no
					// further prompting allowed, so PermResult decides below whether settings are
					// needed.
					boolean ret = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, PermTable[i]);
					if (!ret) {
						showAppSetting = true;
					}
				}

				// 一つでも説明を表示できないパーミッションがあれば
				if (showAppSetting) {
					// 許可が出ていなければ
					if (!PermResult) {
						// アプリの詳細設定を表示する
						ShowSettings(context);
						ShowDialogStep = 5;
						break;
					}
				}
				// Otherwise the step stays 0 and the next call checks again, asking once more if
				// still denied.
				break;
			}

			case 0: // 何もしていない状態
			{
				// すべてのパーミッションが許可されているか
				if (PermissionCheck(context)) {
					return true;
				}

				// ユーザーに許可を促す
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// The explanation dialog appears only when read access is missing; with read
					// granted, the system request is issued on the next call.
					ShowDialogStep = 1;
					ShowDialog(context);
					break;
				}
				ShowDialogStep = 2;
				break;
			}

			case 2: // 許可ダイアログを表示
			{
				// 許可ダイアログを表示
				ActivityCompat.requestPermissions((Activity) context, PermTable, PermRequestCode);
				ShowDialogStep = 3;
				break;
			}
		}

    	return false;
    }

    //
    // すべてのパーミッションの許可有無のチェック
    //
    // ・すべての許可が取れているなら true が返る
    //
    public static boolean PermissionCheck(Context context)
    {
		boolean result = true;
		// No early exit; every table entry is checked.
		for (int i = 0; i < PermTable.length; i++) {
			int ret = ContextCompat.checkSelfPermission(context, PermTable[i]);
			if (ret != PackageManager.PERMISSION_GRANTED) result = false;
		}
        return result;
    }

    //
    // 許可ダイアログの表示
    //
    public static void ShowDialog(final Context context)
    {
		// Resourcesの取得
		Resources res = context.getResources();
        
        // アプリケーションの名前を取得
        String title = res.getString(res.getIdentifier("app_name", "string", context.getPackageName()));
        // Strings are looked up by name at run time; a missing one yields identifier 0 and
        // getString throws Resources.NotFoundException.
        String msg1  = res.getString(res.getIdentifier("PermissionString1", "string", context.getPackageName()));
        String msg2  = res.getString(res.getIdentifier("PermissionString2", "string", context.getPackageName()));
        final String message = msg1 + title + msg2;

        // ダイアログを作成する
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ダイアログを作成する
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                alertBuilder.setMessage(message);
				// Not cancelable, so OK is the only way on to step 2.
				alertBuilder.setCancelable(false);

                // ボタンを設定する
                alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShowDialogStep = 2;
                    }
                });

                // ダイアログを表示する
                alertBuilder.create().show();
            }
        });
    }

    //
    // アプリの詳細設定を開く
    //
    public static void ShowSettings(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens this app's details page, falling back to the general settings screen if no
        // activity handles it; both use PermRequestCode so onActivityResult resets the step.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        try {
            ((Activity) context).startActivityForResult(intent, PermRequestCode);
        }
        catch (ActivityNotFoundException e) {
            intent = new Intent();
            intent.setAction(Settings.ACTION_SETTINGS);
            ((Activity) context).startActivityForResult(intent, PermRequestCode);
        }
    }
}
