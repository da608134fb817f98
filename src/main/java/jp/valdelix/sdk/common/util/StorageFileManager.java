/*
 * Downloads files over HTTP into a cache directory under the app's data folder and records each
 * one in an index file, one line per entry holding url, relative path, expiry in epoch seconds,
 * byte size and CRC32. Initialize sets the directory and loads the index into a shared in-memory
 * list. getFile then serves a cached copy when it is unexpired and its size and checksum still
 * match, or downloads and records it otherwise. Every change to an entry rewrites the whole index
 * file. Reads and writes of that file lock on the index file name, and edits to the list lock on
 * the list.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler;

/**
 * Caches downloaded files under an "ValdelixCacheDir" folder beside the app's files dir. It keeps
 * an index file, cacheindex.txt, with one line per entry: url, relative path, expiry in epoch
 * seconds, size and CRC32.
 */
public class StorageFileManager {
	private final static boolean _debug = false;
	private static boolean _isInitialized = false;
	/**
	 * Added to the current time in seconds each time an entry is stored or served, so expiry
	 * slides forward on every hit: for example, now 1000000 gives 1864000 with the 864000 default.
	 */
	private static long _cacheExpireTerm = 864000;		// cache expire offset time (sec). default: 10days = 24*10*60*60sec
	private static String _cacheDirPath = null;
	private static final String _cachePath = "/ValdelixCacheDir/";
	private static final String _cacheControlFile = "cacheindex.txt";
	
	/**
	 * The shared index: entries returned by cacheFileExists are the list's own objects, so
	 * getFile_main changes them in place before persisting.
	 */
	private static List<CacheFileInfo> cacheFileInfoList = new ArrayList<CacheFileInfo>();

	// シングルトン
	private static final StorageFileManager instance = new StorageFileManager();

	public interface StorageManagerHandler{
		void onFinished(String targetfile, String cachepath);
		void onFailed(String targetfile, Exception error);
	}
	public static boolean isInitialized(){
		return _isInitialized;
	}
	public static void setCacheExpireTerm(long second){
		_cacheExpireTerm = second;
	}
	public static String getCacheDirPath() {
		return _cacheDirPath;
	}
	/**
	 * An inner, non-static class, so instances are made through the singleton as getInstance().new
	 * CacheFileInfo(). An expirationTime of -1 makes getFile_main wait and retry, and 0 forces a
	 * fresh download.
	 */
	public class CacheFileInfo{
		public String cacheFilePath;	// relative path from cacheDir
		public String originalUrl;
		public long expirationTime;
		public long filesize;
		public String checksum;
		public CacheFileInfo(){
			cacheFilePath = "path";
			originalUrl = "url";
			expirationTime = 0;
			filesize = 0;
			checksum = "sum";
		}
		public CacheFileInfo(String path, String orgpath, String url, long expire, long size, String sum){
			cacheFilePath = path;
			originalUrl = url;
			expirationTime = expire;
			filesize = size;
			checksum = sum;
		}
	}
	public static boolean IsDebug() {
		return _debug;
	}

	public static StorageFileManager getInstance() {
		return instance;
	}

	private StorageFileManager() {
	}

	/**
	 * Does nothing once initialized or while no context is set. The flag is raised before the
	 * index is loaded because getCacheFileInfo returns null until it is set.
	 */
	public static void Initialize() {
		if ( _isInitialized) {
			return;
		}
		
		Context _context = ValdelixSettings.getContext();
		if ( _context == null || _context.equals("")) {
			return;
		}
		File dir = new File(_context.getFilesDir().getParent()+_cachePath);
		LogUtils.debug("StorageFileManager path:" + _context.getFilesDir().getParent()+_cachePath);
		_cacheDirPath = dir.getPath();
		if( !dir.exists() ){
			dir.mkdirs();
			LogUtils.debug("########## StorageFileManager Dir Create. ##########");
		}
		_isInitialized = true;
		cacheFileInfoList = getCacheFileInfo();
	}
	public static String getCacheDir() {
		return _cacheDirPath;
	}
	/**
	 * Replaces "::" inside the url and the path with an escape so that "::" can separate the five
	 * fields; for example, the url "a::b" is stored as "a%_:_:_%b".
	 */
	private static String formatting(CacheFileInfo cinfo){
		return  cinfo.originalUrl.replaceAll("::", "%_:_:_%") + "::" +
				cinfo.cacheFilePath.replaceAll("::", "%_:_:_%") + "::" +
				cinfo.expirationTime + "::" + 
				cinfo.filesize + "::" +
				cinfo.checksum;
	}
	private static CacheFileInfo deformatting(String formatted_string){
		// Lines whose split does not give exactly five fields yield null and are skipped by the
		// loader. The third and fourth fields must parse as longs.
		String []args = formatted_string.split("::");
		if ( args.length != 5)
			return null;
		args[0] = args[0].replaceAll("%_:_:_%", "::");
		args[1] = args[1].replaceAll("%_:_:_%", "::");
		CacheFileInfo cinfo = getInstance().new CacheFileInfo();
		cinfo.originalUrl = args[0];
		cinfo.cacheFilePath = args[1];
		cinfo.expirationTime = Long.parseLong(args[2]);
		cinfo.filesize = Long.parseLong(args[3]);
		cinfo.checksum = args[4];
		return cinfo;
	}
	/**
	 * Builds a fresh list from the index file. Entries that have a positive expiry already in the
	 * past are dropped from the result. An unreadable or missing file gives an empty list, and I/O
	 * errors are swallowed.
	 */
	public static List<CacheFileInfo> getCacheFileInfo() {
		if ( !isInitialized())
			return null;
		List<CacheFileInfo> cacheFileInfoList = new ArrayList<CacheFileInfo>();
		
		synchronized (_cacheControlFile) {
			// Load cache index into cacheFileInfoList
			File f = new File(getCacheDirPath() + "/" + _cacheControlFile);
			if (f.canRead()){
				try{
					BufferedReader rb = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					String buf = null;
					while ( (buf = rb.readLine()) != null ){
						CacheFileInfo cinfo = deformatting (buf);
						if ( cinfo == null) continue;
						if (cinfo.expirationTime > 0 && cinfo.expirationTime < new Date().getTime()/1000){
							File cf = new File(getCacheDirPath() + "/" + cinfo.cacheFilePath);
							if ( f.exists())
								cf.delete();
							continue;
						}
						cacheFileInfoList.add(cinfo);
					}
					rb.close();
				} catch ( FileNotFoundException e) {
					
				} catch ( IOException e) {
					
				}
			}
		}
		return cacheFileInfoList;
	}
	
	/**
	 * Rewrites the whole index file from the list. Entries whose file is missing on disk are left
	 * out, and expired ones have their files deleted and are left out. Entries with an expiry of 0
	 * or less are written unchanged. An empty list returns false and leaves the old file as it is.
	 */
	private static boolean saveCacheFileInfo(List<CacheFileInfo> cacheFileInfoList) {
		boolean result = false;
		if ( !isInitialized())
			return result;
		// With no entries the file is not truncated, so the last saved index survives.
		if ( cacheFileInfoList.size() <= 0)
			return result;
		
		synchronized (_cacheControlFile) {
			try {
				File f = new File(getCacheDirPath() + "/" + _cacheControlFile);
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f)));
				
				for (CacheFileInfo cacheFileInfo: cacheFileInfoList) {
					if ( !checkStoragefile("/" + cacheFileInfo.cacheFilePath)) {
						LogUtils.debug("########## cacheFile not exists : " + getCacheDirPath() + "/" + cacheFileInfo.cacheFilePath);
						continue;
					}
					long time = new Date().getTime()/1000;
					if ( cacheFileInfo.expirationTime > 0 ){
						if ( cacheFileInfo.expirationTime < time ){
							LogUtils.debug("########## cacheFile expired : " + getCacheDirPath() + "/" + cacheFileInfo.cacheFilePath);
							if ( checkStoragefile("/" + cacheFileInfo.cacheFilePath)){
								File file = new File(getCacheDirPath() + "/" +cacheFileInfo.cacheFilePath );
								if (file.delete()) {
									LogUtils.debug("########## cacheFile expired file deleted : " + getCacheDirPath() + "/" + cacheFileInfo.cacheFilePath);
								}else {
									LogUtils.debug("########## cacheFile expired file delete unknown error : " + getCacheDirPath() + "/" + cacheFileInfo.cacheFilePath);
								}
							}
							continue;
						}
					}
					bw.write(formatting(cacheFileInfo));	// cacheindex control
					bw.newLine();
				}
				bw.close();
				result = true;
			} catch ( FileNotFoundException e) {
				
			} catch ( IOException e) {
				
			}
		}
		return result;
	}
	
	/**
	 * Replaces the entry with the same url, or adds it when there is none.
	 */
	private static boolean updateCacheFileInfo(CacheFileInfo cacheFileInfo){
		boolean result = false;
		if ( !isInitialized())
			return false;
		
		// Every entry with the same url is replaced, not only the first. The result is that of the
		// save, so it is false when nothing could be written.
		synchronized (cacheFileInfoList) {
			// find an existing entry for the url
			for (int i = 0; i < cacheFileInfoList.size(); i++){
				if (cacheFileInfo.originalUrl.equals(cacheFileInfoList.get(i).originalUrl)){
					cacheFileInfoList.set(i, cacheFileInfo);
					result = true;
				}
			}
			// add if not listed yet.
			if (!result)
				cacheFileInfoList.add(cacheFileInfo);
			return saveCacheFileInfo(cacheFileInfoList);
		}
	}
	
	/**
	 * Runs each request on its own new thread, so the handler is not called on the caller's
	 * thread.
	 */
	public static void getFile(final String url, final String path, final StorageManagerHandler handler){
		new Thread(new Runnable() {            
            @Override
            public void run() {
            	getFile_main(url, path, handler);
            }
        }).start();
	}
	
	private static void getFile_main(final String url, final String path, final StorageManagerHandler handler){
		if ( !isInitialized()){
			if ( handler != null){
				handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return;
		}
		
		CacheFileInfo cinfo = cacheFileExists(url);
		// Uses the cached copy only while its expiry lies in the future. Note that the bytes
		// checked are those at the given path, while the path reported to the handler comes from
		// the entry.
		if ( cinfo != null && cinfo.expirationTime > new Date().getTime()/1000){	// and also check broken or not.
			LogUtils.debug("########## CACHEPATH : " + getCacheDirPath() + "/" + path);
			File f = new File(getCacheDirPath() + "/" + path);
			byte []b = new byte [1024];
			if ( f.exists() && f.canRead()){
				try (FileInputStream fis = new FileInputStream(getCacheDirPath() + "/" + path)) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int size = 0;
					while ( ( size = fis.read(b)) > 0){
						baos.write(b, 0, size);
					}
					baos.close();
					fis.close();
					b = baos.toByteArray();
				} catch ( FileNotFoundException e) {
					e.printStackTrace();
				} catch ( IOException e) {
					e.printStackTrace();
				}
				// The CRC32 value in decimal and the file length must both equal the values in the
				// index, or the copy counts as broken.
				CRC32 crc = new CRC32();
				crc.update(b, 0, b.length);
				String sum = String.valueOf(crc.getValue());
				long size = f.length();
				if (size != cinfo.filesize || !sum.equals(cinfo.checksum)){
					LogUtils.debug("########## cache file broken : " + getCacheDirPath() + "/" + path);
					// Setting expiry 0 and saving makes the recursive call fall through to the
					// download branch, because 0 is neither in the future nor -1.
					cinfo.expirationTime = 0;
					updateCacheFileInfo(cinfo);
					getFile_main(url, path, handler);
				}else {
					cinfo.expirationTime = new Date().getTime()/1000 + _cacheExpireTerm;
					updateCacheFileInfo(cinfo);
					if ( handler != null){
						handler.onFinished(cinfo.originalUrl, getCacheDirPath() +"/"+ cinfo.cacheFilePath);
					}
				}
			}else{
				LogUtils.debug("########## cache file not exists : " + getCacheDirPath() + "/" + path);
				cinfo.expirationTime = 0;
				updateCacheFileInfo(cinfo);
				getFile_main(url, path, handler);
			}
		}else if ( cinfo != null && cinfo.expirationTime == -1){			// wait for finish caching download.
			try {
				Thread.sleep(3);
				getFile_main(url, path, handler);
			} catch (InterruptedException e) {
				if ( handler != null){
					handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
				}
			} catch ( Exception e) {
				if ( handler != null){
					handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
				}
			}
		}else{		// 0 || no exist
			ValdelixHttpResponseHandler getHandler = new ValdelixHttpResponseHandler(){
				@Override
				protected void onSuccess(String response){
					LogUtils.debug("########## Error: successed response not equals byte");
				}
				
				@Override
				protected void onFailure(Throwable err, String response){
					if ( handler != null){
						handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
					}
				}
				
				@Override
				protected void onSuccessBin(byte[] response){
					// The checksum is taken from the received bytes before they are written, and
					// it is what later cache hits are compared with.
					CRC32 crc = new CRC32();
					crc.update(response, 0, response.length);
					File file = new File(StorageFileManager.getCacheDirPath() + "/" + path);
					// try to make parent dir
					File dir = file.getParentFile();
					if ( !dir.exists()){
						dir.mkdirs();
					}
					try (FileOutputStream outStream= new FileOutputStream(file)) {
						outStream.write(response);
						outStream.flush();
						outStream.close();
					} catch (FileNotFoundException e){
						// On a write failure the handler receives the raw exception and no index
						// entry is created.
						if ( handler != null){
							handler.onFailed(url, e);
						}
						return;
					} catch (IOException e){
						if ( handler != null){
							handler.onFailed(url, e);
						}
						return;
					}
					boolean result = true;
					if ( result ){
						// A new entry replaces any older entry for the url, including a broken or
						// expired one.
						CacheFileInfo cinfo = StorageFileManager.getInstance().new CacheFileInfo();
						cinfo.originalUrl = url;
						cinfo.cacheFilePath = path;
						cinfo.expirationTime = new Date().getTime()/1000 + _cacheExpireTerm;
						cinfo.filesize = file.length();
						cinfo.checksum = String.valueOf(crc.getValue());
						StorageFileManager.updateCacheFileInfo(cinfo);
						if ( handler != null){
							handler.onFinished(cinfo.originalUrl, StorageFileManager.getCacheDirPath()+"/"+cinfo.cacheFilePath);
						}
					}else{
						if ( handler != null){
							handler.onFinished(url, url);
						}
					}
				}
			};
			ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
			httpClient.get(url, null, false, getHandler, true);
		}
	}
	/**
	 * Linear search by exact url match. It returns the shared entry itself, not a copy, or null
	 * when none matches or before initialization.
	 */
	public static CacheFileInfo cacheFileExists(String url){
		if ( !isInitialized())
			return null;
		synchronized (cacheFileInfoList) {
			for ( CacheFileInfo cacheFileInfo : cacheFileInfoList ){
				if( cacheFileInfo.originalUrl.equals(url)){
					return cacheFileInfo ;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns the canonical path of the app's files directory, not the cache dir. It gives null
	 * when no context is set or the path cannot be resolved.
	 */
	public String getStoragePath() {
		Context _context = ValdelixSettings.getContext();
		if ( _context == null){
			return null;
		}
		String path = null;
		try {
			path = ValdelixSettings.getContext().getFilesDir().getCanonicalPath();
		} catch (IOException e) {
			LogUtils.printStackTrace(e);
		}
		return path;
	}
	
	/**
	 * The name is appended straight after the cache dir path, so callers pass it with a leading
	 * "/".
	 */
	public static boolean checkStoragefile(String name) {
		File file = new File(getCacheDirPath() + name);
		return file.exists();
	}
}
