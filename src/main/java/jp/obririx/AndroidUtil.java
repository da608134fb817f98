/*
 * Static helpers for Android services: manifest meta-data, storage paths, screen density, OS and
 * app version, asset reads, screen-on and task control, restart, clipboard and saving images to
 * the Pictures folder. Most methods take a Context, and those that cast it to Activity need an
 * activity as that context. Restart is a two-step protocol. PesReboot sets a shared static flag
 * and finishes the activity. A later PesRebootCheck call sees the flag, starts the same activity
 * class again and kills the process. Several methods report failure through fallback values ("",
 * 0, false, a one-byte array) rather than exceptions.
 */
package jp.obririx;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AndroidUtil {

    /**
     * Shared between PesReboot, which sets it, and PesRebootCheck, which acts on it. Nothing here
     * resets it, and being static it lives only as long as the process.
     */
    static private boolean RebootFlag = false;

    /**
     * Declared native, so its body comes from a loaded native library, and calling it before that
     * library is loaded throws UnsatisfiedLinkError.
     */
    public static native void OnPauseCallback();

    public static native void OnResumeCallback();

    /**
     * @param context  コンテキスト
     * @param name  読み出す値x名前(string)
     * @return  値x(string)
     */
    public static String getMetaData(Context context, String name) {

        // Reads the app's own manifest entry with GET_META_DATA so that the metaData bundle is
        // filled in.
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup yields an empty string instead of an exception.
            return "";
        }
        // Concatenating with "" turns any bundle value into text. An integer 12 gives "12", and a
        // missing key gives the four-character text "null" rather than an empty string.
        return ai.metaData.get(name) + "";
    }

    /**
     * @param context  コンテキスト
     * @return  ディレクトリパス(string)
     */
    public static String getApplicationDirectory(Context context) {
        return context.getFilesDir().getPath();
    }

    /**
     * @param context  コンテキスト
     * @return  ディレクトリパス(string)
     */
    public static String getCacheDirectory(Context context) {
        return context.getCacheDir().getPath();
    }

    /**
     * @param context  コンテキスト
     * @return  ディレクトリパス(string)
     */
    public static String getExternalFilesDirectory(Context context) {
        // Passing null asks for the root of the app-specific external files folder rather than a
        // typed subfolder.
        return context.getExternalFilesDir(null).getPath();
    }

    /**
     * @param context  コンテキスト
     * @return  ディレクトリパス(string)
     */
    public static String getExternalStorageDirectory(Context context) {
        // Returns the shared external storage root, which does not depend on the app.
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * @param context  コンテキスト
     * @return  ディレクトリパス(string)
     */
    public static String getDebugDirectory(Context context) {
        // Appends the package name to the external storage root, so root /sdcard and package
        // example.app give /sdcard/example.app. The folder itself is not created here.
        return Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName();
    }


    /**
     * Averages the horizontal and vertical physical density of the default display, so xdpi 400
     * and ydpi 402 give 401.0.
     */
    public static float getDisplayDPI(Context context) {
        WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        winMan.getDefaultDisplay().getMetrics(dm);
        return (dm.xdpi + dm.ydpi) / 2;
    }

    /**
     * @return  現在の実行OS
     */
    public static int getOSVersion(){

        // Returns the numeric SDK API level, not a release name.
        return android.os.Build.VERSION.SDK_INT;
    }

    static public int getAppVersionCode(Context context) {
        PackageInfo info = null;

        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }

        // Drops the last two decimal digits of versionCode and keeps at most the next six. For
        // example, 1234567890 becomes 12345678 after /100 and then 345678 after %1000000.
        return ((info.versionCode / 100) % 1000000);
    }

    /**
     *
     * 拡張ファイルpathの取得(MAINファイル)
     *
     * @param context
     *
     * @return String
     */
    static public String getMainExpansionFilePath(Context context){
        // Builds main.<version>.<package>.obb in the OBB folder, taking the version from the
        // VersionObb0 meta-data. Meta-data 5 and package example.app give <obb
        // dir>/main.5.example.app.obb, and a missing key puts "null" into the name.
        return context.getObbDir() + "/main." + AndroidUtil.getMetaData(context, "VersionObb0") + "." + context.getPackageName() +".obb";
    }

    /**
     *
     * 拡張ファイルpathの取得(PATCHファイル)
     *
     * @param context
     *
     * @return String
     */
    static public String getPatchExpansionFilePath(Context context){
        // Same layout as the main file, but with the patch prefix and the VersionObb1 meta-data
        // entry.
        return context.getObbDir() + "/patch." + AndroidUtil.getMetaData(context, "VersionObb1") + "." + context.getPackageName() + ".obb";
    }

    /**
     *
     *
     * assetsディレクトリにあるファイルの存在をチェック
     *
     * @param context
     *
     * @param of
     *
     * @return boolean
     */
    public static boolean isExistAssetFile(Context context, String of) {
        try
        {
            AssetManager as = context.getResources().getAssets();
            // Existence is tested by opening the asset, so any IOException, including not found,
            // gives false. The stream is closed at once because no data is needed.
            InputStream is = as.open(of);
            is.close();
        }
        catch(IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * assetsディレクトリにあるファイルのサイズを取得
     * @param context
     * @param of
     * @return
     */
    public static int AssetFileSize(Context context, String of) {
        int ret = 0;
        try
        {
            AssetManager as = context.getResources().getAssets();
            InputStream is = as.open(of);
            // available() is taken as the file size, so 0 is returned both for an empty asset and
            // for one that cannot be opened.
            ret = is.available();	// ファイルのサイズ
            is.close();
        }
        catch(IOException e)
        {
            ret = 0;
        }
        return ret;
    }

    /**
     * assetsディレクトリからファイルを読み込む
     * @param context
     * @param of
     * @return
     */
    public static byte[] AssetFileRead(Context context, String of) {
        // This starting value is what any IOException returns: a one-element array holding 0, not
        // null, which looks the same as a one-byte asset containing 0.
        byte[] ret = {0};
        try
        {
            AssetManager as = context.getResources().getAssets();
            InputStream is = as.open(of);
            int size = is.available();			// ファイルのサイズ
            byte[] buffer = new byte[size];		// 読み込み領域の確保
            // A single read call fills the buffer whose size came from available().
            is.read(buffer);					// ファイルを読み込む
            is.close();
            ret = buffer;
        }
        catch(IOException e)
        {
        }
        return ret;
    }

    /**
     * スリープ禁止
     */
    static public void KeepScreenON(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() { public void run() {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }});
    }
    /**
     * スリープ禁止解除
     */
    static public void KeepScreenOFF(final Context context) {
        ((Activity) context).runOnUiThread(new Runnable() { public void run() {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }});
    }

    /**
     * バックグラウンドへ移行.
     *
     * @param context
     */
    static public void PesStop(Context context)
    {
        ((Activity)context).moveTaskToBack(true);
    }

    /**
     * 終了
     */
    static public void PesExit(Context context) {
        // Ends the app's own process immediately, so activity callbacks such as onDestroy do not
        // run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    /**
     * リブート
     */
    static public void PesReboot(Context context) {
        // The flag is set before finish() so that a later PesRebootCheck call knows a restart was
        // asked for.
        RebootFlag = true;
        ((Activity)context).finish();
    }

    /**
     * リブートチェック
     */
    static public void PesRebootCheck(Context context) {
        if(RebootFlag){
            Intent intent = new Intent();
            // Targets the class of the given context, so the context must be the activity to
            // relaunch. The context is also cast to Activity for startActivity.
            intent.setClass(context, context.getClass());
            ((Activity) context).startActivity(intent);
            // The process is killed right after the start request, which clears static state such
            // as RebootFlag.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * The work is posted to the UI thread and the method returns true right away, before the
     * clipboard is set. A failure inside the task is only logged.
     */
    static public boolean SetTextOnClipboard(final Context context, final String text) {
        ((Activity) context).runOnUiThread(new Runnable(){ public void run() {
            try {
                ClipData.Item item = new ClipData.Item(text);
                String[] mimeType = new String[1];
                mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
                // The clip is labelled "text_data" and declared as plain text.
                ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setPrimaryClip(cd);
            } catch (Exception ex) {
                // Uses the Throwable overload of Logger.e, which writes to the Android log rather
                // than to the native printer.
                Logger.e("PesApplication", "", ex);
                return;
            }
        }});

        return true;
    }

    /**
     * Decodes the bytes, saves them as a PNG named after the current time in the shared Pictures
     * folder, and asks the media scanner to index the file. Returns false when the folder step or
     * the file step throws.
     */
    static public boolean WriteToPhotosAlbum(Context context, byte[] bytes) {
        // If the bytes do not decode, bit is null and the compress call below throws inside the
        // try, so the file is closed and deleted and the method returns false.
        Bitmap bit = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        // ファイル名の作成
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // Public Pictures folder on shared external storage, not an app-private one.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File albumFile;

        // ディレクトリの作成
        if (!path.exists()) {
            try {
                // mkdir creates only the last level of the path, and only an exception leads to
                // the false return below.
                path.mkdir();
            } catch(Exception e) {
                Logger.e("PesApplication", "", e);
                return false;
            }
        }

        // The name is the local time to the second as 14 digits plus .png. Two saves within one
        // second therefore share a name, and the second write replaces the first file.
        albumFile = new File(path, sdf.format(Calendar.getInstance().getTime()) + ".png");

        // try-with-resources closes the stream before the catch block runs, so delete() acts on a
        // closed file.
        try (FileOutputStream ops = new FileOutputStream(albumFile)) {
            // Quality 100 is passed, but PNG is lossless and the compressor ignores the quality
            // value.
            bit.compress(Bitmap.CompressFormat.PNG, 100, ops);
        } catch(Exception e) {
            // 失敗
            Logger.e("PesApplication", "", e);
            albumFile.delete();
            return false;
        }

        // Scanning adds the file to the media store so gallery apps list it. The null callback
        // means completion is not reported.
        MediaScannerConnection.scanFile(context, new String[]{albumFile.getPath()}, new String[]{"image/png"}, null);

        return true;
    }
}
