/*
 * Gates all Android logging on the environment: release builds log nothing, develop and sandbox
 * always log, and other environments follow the debug setting. debug() adds a timestamp and tags
 * each message with the caller's simple class and method name, found by walking the current
 * thread's stack. The level methods all pass through log(). printStackTrace(Throwable) writes one
 * debug line per frame instead of printing to standard error.
 */
package jp.valdelix.sdk.common.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.PrintStream;
import java.io.PrintWriter;

import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixSettings;

/**
 * ログユーティリティ。 on/offやスタックトレースなどが出来る。
 */
public class LogUtils {
	/**
	 * logLabel(int) の shortcut関数
	 */
	public static String logLabel(){
		// Depth 5 counts from the top of the array returned by getStackTrace. When reached through
		// debug(), the frames for logLabel(int), logLabel() and debug() all sit above the caller's
		// frame.
		return logLabel(5);
	}
	/**
	 * ログタグをつける埋め込み用。 デバッグ環境でないといけない。
	 * 
	 * @param stack スタックトレースレベル
	 */
	public static String logLabel(int stack) {
		if(!isDebugEnvironment()){
			return "";
		}
		StackTraceElement e = null;
		StackTraceElement[] es = Thread.currentThread().getStackTrace();
		if(es.length==0){
			//nothing to do
		}else if (es.length<=stack) {
			// A shorter stack falls back to its last, outermost frame instead of indexing past the
			// end.
			e = es[es.length-1];
		}else{
			e = es[stack];
		}
		if (e == null) {
			return "";
		} else {
			// Strips the package: class a.b.Foo with method bar gives "Foo.bar". A class name
			// without a dot gives lastIndexOf -1, and +1 turns that into 0, so the whole name is
			// kept.
			return (e.getClassName().substring(e.getClassName().lastIndexOf(".") + 1) + "." + e.getMethodName());
		}
	}

	/**
	 * タイムスタンプ付きのメッセージをデバッグレベルで記録する。 タグは自動で付く。
	 * 
	 * @param message (String)
	 */
	public static void debug(String message) {
		String s = "[" + Utils.getTimeString() + "] " + message;
		d(logLabel(), s);
	}

	/**
	 * デバッグ環境かどうかを判定する。 RELEASEではfalse、DEVELOPとSANDBOXではtrue、
	 * それ以外はisDebug()に従う。
	 */
	protected static boolean isDebugEnvironment() {
		// The checks run in order, so RELEASE turns logging off even when isDebug() is true.
		if(ValdelixSettings.getEnvironment()==ValdelixConsts.Environment.RELEASE){
			return false;
		}else if(ValdelixSettings.getEnvironment()==ValdelixConsts.Environment.DEVELOP){
			return true;
		}else if(ValdelixSettings.getEnvironment()==ValdelixConsts.Environment.SANDBOX){
			return true;
		}else if (ValdelixSettings.isDebug()) {
			return true;
		}else{
			return false;
		}
	}

	protected enum LogLevel {
		v, d, i, w, e;
	}

	public static int v(String tag, String msg) {
		return (log(LogLevel.v, tag, msg, null));
	}

	public static int v(String tag, String msg, Throwable tr) {
		return (log(LogLevel.v, tag, msg, tr));
	}

	public static int d(String tag, String msg) {
		return (log(LogLevel.d, tag, msg, null));
	}

	public static int d(String tag, String msg, Throwable tr) {
		return (log(LogLevel.d, tag, msg, tr));
	}

	public static int i(String tag, String msg) {
		return (log(LogLevel.i, tag, msg, null));
	}

	public static int i(String tag, String msg, Throwable tr) {
		return (log(LogLevel.i, tag, msg, tr));
	}

	public static int w(String tag, String msg) {
		return (log(LogLevel.w, tag, msg, null));
	}

	public static int w(String tag, String msg, Throwable tr) {
		return (log(LogLevel.w, tag, msg, tr));
	}

	public static int e(String tag, String msg) {
		return (log(LogLevel.e, tag, msg, null));
	}

	public static int e(String tag, String msg, Throwable tr) {
		return (log(LogLevel.e, tag, msg, tr));
	}

	/**
	 * Returns what android.util.Log returns, or 0 when logging is off or the message is
	 * suppressed.
	 */
	protected static int log(LogLevel ll, String tag, String msg, Throwable tr) {
		if(!isDebugEnvironment()){
			return 0;
		}
		switch (ll) {
		case v:
			return tr == null ? Log.v(tag, msg) : Log.v(tag, msg, tr);
		case d:
			return tr == null ? Log.d(tag, msg) : Log.d(tag, msg, tr);
		case i:
			// Only info messages are dropped in SANDBOX, and only when isDebug() is unset; the
			// break reaches the final return 0.
			if ((!ValdelixSettings.isDebug() && ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.SANDBOX)) {
				break;
			}
			if (tr == null) {
				return Log.i(tag, msg);
			} else {
				return Log.i(tag, msg, tr);
			}
		case w:
			if (tr == null) {
				return Log.w(tag, msg);
			} else {
				return Log.w(tag, msg, tr);
			}
		case e:
			if (tr == null) {
				return Log.e(tag, msg);
			} else {
				return Log.e(tag, msg, tr);
			}
		}
		return 0;
	}

	public static void printStackTrace(Throwable e) {
		ps(e);
	}

	public static void printStackTrace(Throwable e, PrintStream s) {
		printStackTrace(e,s,null);
	}

	public static void printStackTrace(Throwable e, PrintWriter w) {
		printStackTrace(e,null,w);
	}

	/**
	 * Each line goes through debug(), so every frame gets its own timestamp and tag. A frame
	 * prints as "   at Class.method(File:line)", or as "(unknown source)" when there is no file
	 * name.
	 */
	protected static void ps(Throwable e) {
		if(!isDebugEnvironment()){
			return;
		}
		StackTraceElement[] stackTraceElements = e.getStackTrace();
		debug(e.getClass().getName()+": "+e.getMessage());
		for (StackTraceElement stackTrace : stackTraceElements) {
			String orgClass = stackTrace.getClassName();
			String orgMethod = stackTrace.getMethodName();
			String orgSource = stackTrace.getFileName();
			int orgLine = stackTrace.getLineNumber();
			StringBuilder sb = new StringBuilder();
			sb.append("   at ");
			sb.append(orgClass);
			if (!TextUtils.isEmpty(orgMethod)) {
				sb.append(".");
				sb.append(orgMethod);
			}
			sb.append("(");
			if (!TextUtils.isEmpty(orgSource)) {
				sb.append(orgSource);
				sb.append(":");
				sb.append(orgLine);
			} else {
				sb.append("unknown source");
			}
			sb.append(")");
			debug(sb.toString());
		}
	}

	protected static void printStackTrace(Throwable e, PrintStream s,PrintWriter w) {
		if(!isDebugEnvironment()){
			return;
		}
		// A PrintStream takes precedence over a PrintWriter; with neither,
		// Throwable.printStackTrace writes to standard error.
		if (s != null) {
			e.printStackTrace(s);
		} else if (w != null) {
			e.printStackTrace(w);
		} else {
			e.printStackTrace();
		}
	}
}
