/*
 * Sends log lines to a native printer as "[Tag]Message", so d("Net","ok") prints "[Net]ok" at
 * priority 3. Priorities fall from 4 for v to 0 for e. The overload taking a Throwable writes to
 * the Android log instead, with the stack trace.
 */
package jp.obririx;

import android.util.Log;

public class Logger {
    public static native void PrintNative(int priority, String msg);

    public static void v(String Tag, String Message) {
        PrintNative(4, "[" + Tag + "]" + Message);
    }

    public static void d(String Tag, String Message) {
        PrintNative(3, "[" + Tag + "]" + Message);
    }

    public static void i(String Tag, String Message) {
        PrintNative(2, "[" + Tag + "]" + Message);
    }

    public static void w(String Tag, String Message) {
        PrintNative(1, "[" + Tag + "]" + Message);
    }

    public static void e(String Tag, String Message) {
        PrintNative(0, "[" + Tag + "]" + Message);
    }

    public static void e(String Tag, String Message, Throwable tr) {
        Log.e(Tag, Message, tr);
    }
}
