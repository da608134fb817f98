/*
 * Drives DownloaderManager.DownloadCheck against a Robolectric GameActivity in five cases: no
 * expansion file is needed, the files are already in place, the app downloads through
 * DownloadManager from a local HttpServer, the app hands over to DownloaderActivity, and a
 * download fails. setUp resets DownloaderManager's statics by reflection, empties the OBB folder
 * and uses up download id 0. tearDown stops the server and restores the asset list. A test
 * declares the main file with mainObb and publishes the server URL as an asset with serverRoute.
 * It then acts as the download service with deviceDownload and polls DownloadCheck until the check
 * reports ready.
 */
package jp.obririx.ExpansionDownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.widget.TextView;

import com.epicgames.ue4.GameActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.obririx.AndroidUtil;
import jp.obririx.pesrtsobt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

// The engine polls DownloadCheck; the game's server is a stand-in on 127.0.0.1, and the test plays the device's download service.
// Names sort the failed download last: its assert's OK ends the app.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloaderManagerTest.DeviceDownloadManager.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloaderManagerTest {
	/**
	 * Forty hex characters used both as FileHashObb0 and in the only path serverRoute serves. A
	 * test that declares another hash therefore points the download at a path the server answers
	 * with 404.
	 */
	static final String HASH = "0123456789abcdef0123456789abcdef01234567";
	/**
	 * Body of the main expansion file. Its length becomes FileSizeObb0, so a file written with
	 * these bytes matches the declared size.
	 */
	static final byte[] OBB = "expansion file".getBytes();

	// Robolectric's DownloadManager answers getInt for the status alone; a device's answers the sizes too
	@Implements(DownloadManager.class)
	public static class DeviceDownloadManager extends ShadowDownloadManager {
		@Implementation
		@Override
		protected Cursor query(DownloadManager.Query query) {
			// Wraps the parent's cursor so that every column except the status is answered through
			// getLong.
			return new CursorWrapper(super.query(query)) {
				@Override
				public int getInt(int column) {
					// The status keeps the parent's getInt. A size column returns its long
					// narrowed to int, e.g. 14 for the bytes of OBB.
					return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
				}
			};
		}
	}

	/**
	 * Kept so that a test can pause and resume the same activity.
	 */
	private ActivityController<GameActivity> controller;
	private GameActivity game;
	private DownloadManager downloads;
	private HttpServer server;
	/**
	 * Asset list captured before any test adds a route, so that tearDown can put it back.
	 */
	private Object[] assets;

	@Before
	public void setUp() throws Exception {
		// DownloaderManager keeps its state in statics, which outlive a test in Robolectric's sandbox
		field("mObb0IsReady").set(null, false);
		field("mObb1IsReady").set(null, false);
		// Step 0, with id 0 on the next line, are the starting values. A leftover id would make
		// request() look up a download from another test.
		field("mObbDownloadStep").set(null, 0);
		field("mDownloadID").set(null, 0L);
		ShadowEnvironment.addExternalDir("external");	// gives the app an OBB folder; Robolectric keeps the first one
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		game = controller.get();
		// Files a previous test wrote here would otherwise make the check find the expansion file
		// already present.
		for (File file : game.getObbDir().listFiles()) file.delete();
		downloads = (DownloadManager) game.getSystemService(Context.DOWNLOAD_SERVICE);
		// A device's download ids start at 1; Robolectric's at 0, which the code reads as none
		downloads.remove(downloads.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
		// Snapshot taken through reflection, after setup and before serverRoute can add a path.
		assets = (Object[]) AssetManager.class.getMethod("getApkAssets").invoke(game.getAssets());
	}

	@After
	public void tearDown() throws Exception {
		// Only tests that called serverRoute have a server. A delay of 0 stops it at once and
		// frees its port.
		if (server != null) server.stop(0);
		// The asset route added by a test leaves the app's shared AssetManager
		AssetManager.class.getMethod("setApkAssets", assets.getClass(), boolean.class).invoke(game.getAssets(), assets, true);
	}

	/**
	 * Returns a private field of DownloaderManager made accessible. Callers pass null as the
	 * instance because the fields are static.
	 */
	private static Field field(String name) throws Exception {
		Field field = DownloaderManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	// The main expansion file's meta-data; the patch file stays absent (size "0")
	private void mainObb(String hash) {
		// Robolectric's mutable package info for this app, so values put here show up in later
		// package manager lookups.
		Bundle meta = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
		// Stored as text, e.g. "14" for the fourteen bytes of "expansion file".
		meta.putString("FileSizeObb0", "" + OBB.length);
		meta.putString("FileHashObb0", hash);
	}

	// The route to the game's server: a stand-in serving the main file, named by the asset ObbDownload.url
	private String serverRoute() throws Exception {
		// Port 0 lets the system pick a free port, which the URL below reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this exact file name gets a 200 with the OBB bytes; any other path under /obb gets
		// no handler.
		server.createContext("/obb/Main_" + HASH + ".obb", exchange -> {
			exchange.sendResponseHeaders(200, OBB.length);
			exchange.getResponseBody().write(OBB);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/obb";
		// A temporary zip laid out like an APK, holding only the ObbDownload.url asset whose
		// content is the server URL.
		File apk = File.createTempFile("route", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			out.putNextEntry(new ZipEntry("assets/ObbDownload.url"));
			out.write(url.getBytes());
		}
		// Adds the zip as another asset path on the resources' AssetManager, so that the app can
		// open the asset while the test runs.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(game.getResources().getAssets(), apk.getPath());
		return url;
	}

	private ShadowDownloadManager.ShadowRequest request() throws Exception {
		// Finds the shadow request by the id DownloaderManager stored in mDownloadID. The cast
		// unboxes the field's Long.
		return shadowOf(shadowOf(downloads).getRequest((long) field("mDownloadID").get(null)));
	}

	// The device's download service: fetches the request's URI into its destination
	private void deviceDownload() throws Exception {
		ShadowDownloadManager.ShadowRequest request = request();
		// Fetches exactly the URI on the request, so a wrong URL turns into a non-200 code here.
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
		if (connection.getResponseCode() != 200) {
			// Marked failed with no sizes set.
			request.setStatus(DownloadManager.STATUS_FAILED);
			return;
		}
		byte[] body = connection.getInputStream().readAllBytes();
		// The body goes to the destination the app set on the request.
		Files.write(Paths.get(request.getDestination().getPath()), body);
		// Total and current size both equal the body length. DeviceDownloadManager's getInt
		// reports these values to the app.
		request.setTotalSize(body.length);
		request.setBytesSoFar(body.length);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
	}

	/**
	 * Up to 100 rounds of 50 ms, about five seconds. Each round runs the main looper's pending
	 * tasks before asking DownloadCheck again. Returns false if the check never passes.
	 */
	private boolean pollUntilReady() throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(getMainLooper()).idle();
			if (DownloaderManager.DownloadCheck(game)) return true;
			Thread.sleep(50);
		}
		return false;
	}

	/**
	 * Scans every live thread's stack for a frame of a nested or anonymous DownloaderManager class
	 * (a name after "$"). This is how the test sees the polling thread.
	 */
	private static boolean pollingThreadAlive() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith(DownloaderManager.class.getName() + "$")) return true;
			}
		}
		return false;
	}

	@Test
	public void noExpansionFilesNeededIsReadyAtOnce() {
		// Without mainObb no FileSizeObb0 is set, so the check passes on the first call and starts
		// no activity.
		assertTrue(DownloaderManager.DownloadCheck(game));
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void filesInPlaceWithSizeAndHashAreReady() throws Exception {
		mainObb(HASH);
		serverRoute();
		String path = AndroidUtil.getMainExpansionFilePath(game);
		Files.write(Paths.get(path), OBB);
		// The .sha1 beside the file holds the expected hash, which marks the file as already
		// verified.
		Files.write(Paths.get(path + ".sha1"), HASH.getBytes());
		assertTrue(pollUntilReady());
		// No download was enqueued; the one setUp created was already removed.
		assertEquals(0, shadowOf(downloads).getRequestCount());
	}

	@Test
	public void downloadFromTheGameServerWritesTheHash() throws Exception {
		mainObb(HASH);
		String url = serverRoute();
		// A file in place whose .sha1 write was cut short is downloaded again
		String path = AndroidUtil.getMainExpansionFilePath(game);
		Files.write(Paths.get(path), OBB);
		Files.write(Paths.get(path + ".sha1"), new byte[0]);
		assertFalse(DownloaderManager.DownloadCheck(game));
		// The asset's base URL followed by /Main_, the hash and .obb.
		assertEquals(url + "/Main_" + HASH + ".obb", request().getUri().toString());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		deviceDownload();
		assertTrue(pollUntilReady());
		// After the download the .sha1 holds the full hash, so the next check passes without
		// downloading again.
		assertEquals(HASH, new String(Files.readAllBytes(Paths.get(path + ".sha1"))));
		assertTrue(DownloaderManager.DownloadCheck(game));
	}

	@Test
	public void downloadThroughGooglePlayEndsOnTheRefusedLicence() throws Exception {
		mainObb(HASH);
		// With no ObbDownload.url asset, the check starts DownloaderActivity for a result instead
		// of enqueuing a download.
		assertFalse(DownloaderManager.DownloadCheck(game));
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(DownloaderActivity.class.getName(), started.intent.getComponent().getClassName());
		// The same request code is asserted again after the result comes back.
		assertEquals(20573, started.requestCode);
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, started.intent).setup().get();
		// In this sandbox the licence is refused, so the activity shows the unlicensed text and
		// finishes itself.
		assertEquals(game.getString(R.string.state_failed_unlicensed), ((TextView) shadowOf(downloader).getContentView()).getText().toString());
		assertTrue(downloader.isFinishing());
		assertFalse(DownloaderManager.DownloadCheck(game));
		// While that result is still pending, a further check starts nothing new.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		// Feeding the refused result back makes the next check start DownloaderActivity again.
		shadowOf(game).receiveResult(started.intent, shadowOf(downloader).getResultCode(), shadowOf(downloader).getResultIntent());
		assertFalse(DownloaderManager.DownloadCheck(game));
		started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(20573, started.requestCode);
		// Once the file is in the OBB folder with its size, the check passes
		shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, null);
		// The standard expansion name main.<version>.<package>.obb, here with 1 in the version
		// place.
		Files.write(Paths.get(game.getObbDir().getPath(), "main.1." + game.getPackageName() + ".obb"), OBB);
		assertTrue(pollUntilReady());
	}

	@Test
	public void pauseRemovesTheDownloadAndResumeEnqueuesItAgain() throws Exception {
		mainObb(HASH);
		serverRoute();
		assertFalse(DownloaderManager.DownloadCheck(game));
		// Id of the first enqueued download, kept to show that pausing removed it.
		long first = (long) field("mDownloadID").get(null);
		controller.pause();
		assertNull(shadowOf(downloads).getRequest(first));
		controller.resume();
		// Resuming enqueues a fresh download, and it is the only request. request() then finds it
		// through the updated mDownloadID.
		assertEquals(1, shadowOf(downloads).getRequestCount());
		deviceDownload();
		assertTrue(pollUntilReady());
	}

	@Test
	public void z_failedDownloadShowsTheAssertDialogWhoseOkEndsTheApp() throws Exception {
		// Every 0 becomes f. The declared hash then no longer matches the served path, and
		// deviceDownload records STATUS_FAILED.
		String other = HASH.replace('0', 'f');
		mainObb(other);
		String url = serverRoute();
		assertFalse(DownloaderManager.DownloadCheck(game));
		deviceDownload();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Waits up to 60 rounds of 50 ms until the latest alert is no longer the progress dialog.
		for (int i = 0; i < 60 && alert instanceof ProgressDialog; i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
			alert = ShadowAlertDialog.getLatestAlertDialog();
		}
		// The title is the error text followed directly by the URL that failed.
		assertEquals("Download Error!" + url + "/Main_" + other + ".obb", shadowOf(alert).getTitle().toString());
		assertEquals("Status Failed : 0", shadowOf(alert).getMessage().toString());
		// The failed download was removed from DownloadManager.
		assertEquals(0, shadowOf(downloads).getRequestCount());
		assertFalse(DownloaderManager.DownloadCheck(game));
		// The polling thread ends with the error
		for (int i = 0; i < 60 && pollingThreadAlive(); i++) Thread.sleep(50);
		assertFalse(pollingThreadAlive());
		// Pressing OK makes ShadowProcess record a kill of this process id.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
