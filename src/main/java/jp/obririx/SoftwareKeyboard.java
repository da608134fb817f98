/*
 * Shows a single-line text entry dialog at the bottom of the screen and lets code off the UI
 * thread poll for the result through static state. show stores the initial text in sString, clears
 * sIsDone and builds the dialog on the UI thread; the constructor puts sString into the EditText,
 * and onShow applies input type, character-stripping TextWatchers and a length filter by type,
 * then raises the soft keyboard. The Done key or OK button calls closeDialog, which dismisses and
 * copies the text back into sString, while the dismiss listener sets sIsDone for isDone and
 * getText to report. The nested watchers delete disallowed characters after each edit.
 */
package jp.obririx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////
//                                                                  //
//  ソフトウェアキーボード実装                                         //
//                                                                  //
//////////////////////////////////////////////////////////////////////

public class SoftwareKeyboard extends Dialog
{
	static final String TAG = "OSKDialog";

	// ソフトウェアキーボードで使う identifier です。
	public class id {
		/**
		 * View ID given to the EditText so onShow can find it with findViewById.
		 */
		public static final int EDIT_TEXT = 1; // 編集フィールド
	}

	private Context mContext;

	public SoftwareKeyboard(Context context)
	{
		super(context);

		// Must be set before createOnScreenKeyboardView, which builds its views from it; that view
		// takes its text from the static sString, so show sets sString before constructing the
		// dialog.
		mContext = context;

		// タイトルは表示しない
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 必要なビューを構築する
		View v = createOnScreenKeyboardView(sString);

        // ダイアログをスクリーンの下（底）よりに配置する、ダイアログのポジションの変更
        getWindow().setGravity(Gravity.BOTTOM);

		// ダイアログ背後の背景を暗くしない
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// 必要なビューをセット。
		setContentView(v);
	}

	// ソフトウェアキーボードを構成するビューを作成します。
	View createOnScreenKeyboardView(String text)
	{
        // 画面幅の取得
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Example: a 1080-pixel-wide screen gives the EditText a width of 756 pixels.
        int w = (int)(metrics.widthPixels * 0.7f);

        // 仮想キーボードの背景の色を無色から白に
		ColorDrawable d = new ColorDrawable();
		// Opaque white.
		d.setColor(0xffffffff);
		getWindow().setBackgroundDrawable(d);

        // レイアウト作成
		LinearLayout ll = new LinearLayout(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams( params );

        // エディットテキスト
		mEditText = new EditText(mContext);
		mEditText.setId(id.EDIT_TEXT);

		mEditText.setText(text);	// 初期文字列

		params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT );
		params.weight = 1.0f;
		params.width  = w;
		mEditText.setLayoutParams( params );
		mEditText.setSingleLine(true);	// 1行のみ
		// With all text selected, the first keystroke replaces the initial text.
		mEditText.selectAll();			// 文字列を選択

        // 決定ボタン
		Button btn = new Button(mContext);
		// Looks up the platform's own "ok" string by name.
		int res_id = mContext.getResources().getIdentifier("ok", "string", "android");
		btn.setText( res_id );	// OK ボタン

		ll.addView( mEditText );
		ll.addView( btn );

		// 決定ボタンを押したら
		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			// エディター上で決定キーを押したら
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only Done closes; other actions return false and get default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					closeDialog();
					return true;
				}
				return false;
			}
		});

		// OK ボタンを押したら
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				closeDialog();
			}
		});

		return ll;
	}

	//
	// ダイアログのクローズ処理
	//
	void closeDialog()
	{
		// Text is saved only on this path; closing with Back dismisses without it and sString
		// keeps the initial text.
		dismiss();	// ダイアログを閉じる

		// 入力された文字列を保持する
		sString = mEditText.getEditableText().toString();
	}	

    //
    // ソフトウェアキーボードの表示
    //
    public static void show(final Context context, String initialText, final int type, final int maxlen)
    {
		// Reset before the runnable runs, so a caller polling isDone right after show sees false
		// until the dialog closes.
		sString = new String(initialText);
		sIsDone = false;

		((Activity)context).runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				final Dialog dlg = new SoftwareKeyboard(context);
				dlg.setOnShowListener(new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow(DialogInterface dialog)
					{
						EditText editText = dlg.findViewById(id.EDIT_TEXT);
						// Filters are collected and applied once, because setFilters replaces any
						// filters already set.
						ArrayList<InputFilter> inputFilter = new ArrayList<InputFilter>();

						// 入力フィルター
						switch (type) {
							case TYPE_NORMAL: // サロゲートペア以外
								editText.addTextChangedListener(new BmpOnlyTextWatcher());
								break;

							case TYPE_ALPHABET: // アルファベットのみ
								editText.addTextChangedListener(new AlphabetOnlyFormattingTextWatcher());
								break;

							case TYPE_ALPHABET_CAPS: // アルファベットの大文字
								// The input type only asks the keyboard for capitals; the AllCaps
								// filter uppercases typed letters, and the watcher then removes
								// anything outside A-Z, '.' and space.
								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
								editText.addTextChangedListener(new AlphabetCapsOnlyFormattingTextWatcher());
								inputFilter.add(new InputFilter.AllCaps());
								break;

							case TYPE_PASSWORD: // パスワード
								editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
								break;

							case TYPE_NUMBER: // 数字
								editText.setInputType(InputType.TYPE_CLASS_NUMBER);
								break;
							
							// Other type values get no watcher or input type, only the length
							// limit.
							default:
								break;
						}

						// 入力文字数制限
						if (maxlen > 0) inputFilter.add(new InputFilter.LengthFilter(maxlen));
						// Example: TYPE_ALPHABET_CAPS with maxlen 8 sets AllCaps then an
						// 8-character LengthFilter; TYPE_NORMAL with maxlen 0 sets no filters.
						if (inputFilter.size() > 0) editText.setFilters(inputFilter.toArray(new InputFilter[0]));

						// 表示開始した段階でソフトウェアキーボードを表示させる場合は、以下の通り。
						InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Done in onShow because the EditText must be in a shown window before the
						// keyboard can target it.
						inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					}
				});

				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// A cancel still dismisses the dialog, so the dismiss listener marks input
					// done with sString unchanged.
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// 戻るボタンでは何も処理しない
					}
				});

				dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Runs however the dialog closes: Done, OK or Back.
						sIsDone = true;
					}
				});

				// HUAWEI かつ API 21 の端末では全画面表示を指定する
				if (Build.MANUFACTURER.equals("HUAWEI") && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
					// For one manufacturer on API 21, immersive system UI flags hide the status
					// and navigation bars; any exception from setting them is ignored.
					View decorView = dlg.getWindow().getDecorView();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						try {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
														  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
														  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
														  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
														  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
														  | View.SYSTEM_UI_FLAG_FULLSCREEN);
						} catch (Exception e) {}
					}
				}

				dlg.show();
				return;
			}
		});
        return;
    }

	// 表示文字列を返します。
	public static String getText()
	{
		// null until show is first called.
		return sString;
	}

	// 入力完了か否を返します。(true=完了)
	public static boolean isDone()
	{
		// false from show until the dialog is dismissed.
		return sIsDone;
	}

	private EditText mEditText;
	public static String  sString;		// 入力した文字列
	public static boolean sIsDone;
	public static final int TYPE_NORMAL         = 0;	// サロゲートペア以外
	public static final int TYPE_ALPHABET       = 1;	// アルファベットのみ
	public static final int TYPE_ALPHABET_CAPS  = 2;	// アルファベット大文字
	public static final int TYPE_PASSWORD       = 3;	// パスワード
	public static final int TYPE_NUMBER         = 4;	// 数字のみ

	//
	// サロゲートペア以外の文字のみ入力
	//
	public static class BmpOnlyTextWatcher implements TextWatcher
	{
		/**
		 * Guards against re-entry: each delete below fires afterTextChanged again on this watcher.
		 */
		boolean mFormatting = false;
        public BmpOnlyTextWatcher()
        {
        }

		@Override
		public void afterTextChanged(Editable text)
		{
			if (!mFormatting) {
				mFormatting = true;
				// i advances only when a character is kept, since a delete shifts the next one
				// into position i. Example: "a", a two-char surrogate pair, then "b" loses both
				// halves one at a time and becomes "ab"; control characters go too.
				for (int i = 0; i < text.length();) {
					char uc = text.charAt(i);
					if (Character.isHighSurrogate(uc) || Character.isLowSurrogate(uc) || Character.isISOControl(uc)) {
						text.delete(i, i+1);
					}
					else {
						++i;
					}
				}
				mFormatting = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	//
	// アルファベット大文字のみの入力
	//
	public static class AlphabetCapsOnlyFormattingTextWatcher implements TextWatcher
	{
		boolean mFormatting = false;
        public AlphabetCapsOnlyFormattingTextWatcher()
        {
        }

		@Override
		public void afterTextChanged(Editable text)
		{
			if (!mFormatting) {
				mFormatting = true;
				for (int i = 0; i < text.length();) {
					char uc = text.charAt(i);
					// Example: "ab.C1" becomes ".C"; with the AllCaps filter typed letters arrive
					// uppercase and survive.
					if (String.valueOf(uc).matches("[A-Z\\. ]") == false) text.delete(i, i+1);
					else ++i;
				}
				mFormatting = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}

	//
	// アルファベットのみ入力
	//
	public static class AlphabetOnlyFormattingTextWatcher implements TextWatcher
	{
		boolean mFormatting = false;
        public AlphabetOnlyFormattingTextWatcher()
        {
        }

		@Override
		public void afterTextChanged(Editable text)
		{
			if (!mFormatting) {
				mFormatting = true;
				for (int i = 0; i < text.length();) {
					char uc = text.charAt(i);
					// Digits, apostrophes, periods and spaces also pass; e.g. "it's 2!" becomes
					// "it's 2".
					if (String.valueOf(uc).matches("[0-9a-zA-Z\\. ']") == false) text.delete(i, i+1);
					else ++i;
				}
				mFormatting = false;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
}
