/*
 * Shows a modal error dialog on the UI thread whose only button ends the app through
 * AndroidUtil.PesExit.
 */
package jp.obririx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AssertDialog
{
	//
	// アサートダイアログの表示（どのスレッドからでも呼べる）。OKでアプリを終了する
	//
	public static void show(final Context context, final String title, final String message)
	{
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
				alertBuilder.setTitle(title);
				alertBuilder.setMessage(message);
				// Not cancelable, so back or an outside touch cannot dismiss it and OK is the only
				// way out.
				alertBuilder.setCancelable(false);
				alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AndroidUtil.PesExit(context);
					}
				});
				alertBuilder.create().show();
			}
		});
	}
}
