/*
 * Runs one HTTP request per call on a background thread and keeps its body, status code and a text
 * log for the caller to poll. A caller first configures the object: proxy, User-Agent, read
 * timeout, extra headers, and optionally the target folders and file name. It then calls
 * SendRequest, watches GetState until it reaches S_COMPLETE or an error or cancel state, and reads
 * GetReceiveData. SendRequest looks for a partly downloaded temp file and starts a thread whose
 * run calls SendRequestThread. That method builds the connection, writes any body, then either
 * streams the response into the temp file (resuming with a Range header) or grows an in-memory
 * buffer. The volatile flags mIsCanceled and mIsDownloadStop are how Cancel and close reach a
 * running transfer, and Clear returns the object to S_DORMANT so it can send again.
 */
package jp.obririx.android.common;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.obririx.Logger;

/**
 * HTTP通信を制御するクラス
 *
 */
public final class HttpRequest extends Thread {

	/*-------------------------------*/
	/*        		定数			     */
	/*-------------------------------*/
	/**
	 ***** HTTP種別
	 **/
	static final int GET = 1;
	static final int HEAD = 2;
	static final int PUT = 2;
	static final int POST = 3;
	static final int DELETE = 4;

	/**
	 ***** 状態
	 **/
	static final int S_DORMANT = 0;
	static final int S_CONNECTING = 1;
	static final int S_RECEIVING = 2;
	static final int S_RECEIVED = 3;
	static final int S_COMPLETE = 4;
	static final int S_ERROR = 5;
	static final int S_CANCELED = 6;
	static final int S_IO_ERROR = 7;		//ファイルダウンロード中のIOException

	/**
	 ***** デフォルトのUser-Agent
	 **/
	final static String DEFAULT_USER_AGENT = "PESRTS";

	/**
	 ***** デフォルトのタイムアウト時間
	 **** 接続タイムアウト（mSec）、読み込みタイムアウトの初期値（sec）
	 **/
	static final int TIMEOUT_TIME = 600000;

	/*-------------------------------*/
	/*      Request関連情報        */
	/*-------------------------------*/
	URL mUrl;							// HTTPリクエストのURL
	/**
	 * Verb string passed to setRequestMethod; SendRequest overwrites it for the four known types
	 * and keeps the previous value for any other type.
	 */
	String mRequestType   = "POST";     // 通信種別
	/**
	 * Connection of the current or last request; SendRequest closes a leftover one before
	 * starting, and close drops it.
	 */
	HttpURLConnection mConnection = null;
	Proxy mProxy = null;
	// 受信データ
	BufferedInputStream mIn = null;
	DataInputStream mDataInStream = null;
	DataOutputStream mDataOutStream = null;
	/**
	 * Bytes received so far; in file mode it includes bytes kept from an earlier partial download,
	 * and GetReceiveData sizes its file buffer from it.
	 */
	int mReceiveDataLength = 0;
	int mHttpStatusCode = 0;
	/**
	 * Written by the request thread and read by the caller through GetState, hence volatile;
	 * SendRequest sets S_CONNECTING, headers move it to S_RECEIVING, and the thread ends in
	 * S_COMPLETE, S_CANCELED, S_ERROR or S_IO_ERROR.
	 */
	volatile int mState  = S_DORMANT;
	byte[] mData = null;
	/**
	 * When non-null, a PUT/POST/DELETE body is sent raw with Content-Encoding gzip and this value
	 * as the Cookie header.
	 */
	String mSign = null;
	// ファイル保存用
	String mFilePath = null;
	String mFileName = null;
	/**
	 * Set by RenameDownloadedFile to folder + name + extension; GetReceiveData reads the file back
	 * from it.
	 */
	String mFullFileName = null;
	String mExt = null;
	String mTmpFilePath = null;
	/**
	 * Expected size of the finished file; 0 or less turns off the "already downloaded" check in
	 * SendRequest.
	 */
	long mAssumedFileSize = 0;
	/**
	 * When true, SendRequestThread skips the network and only renames the temp file.
	 */
	boolean mAlreadyDownloaded = false;

	/**
	 * True for every verb but GET; only then is mData written as a request body.
	 */
	boolean mIsHttpVerbPost = false;
	/**
	 * Raised by close while a file download may be running; the download loop throws
	 * IllegalStateException on it after its next read, ending the request as S_ERROR.
	 */
	volatile boolean mIsDownloadStop = false;

	/**
	 * In memory mode the whole buffer, of which only the first mReceiveDataLength bytes hold
	 * response data; in file mode refilled from the saved file by GetReceiveData.
	 */
	byte[] mRecvBuffer = null;
	String mUserAgent = DEFAULT_USER_AGENT;
	/**
	 * Set by Cancel from another thread; both receive loops check it after each read and stop with
	 * S_CANCELED.
	 */
	volatile boolean mIsCanceled = false;
	/**
	 * Read timeout in seconds, multiplied by 1000 before use; 0 or less leaves the connection's
	 * own read timeout in place.
	 */
	int mReadTimeoutSec = TIMEOUT_TIME;

	boolean mAcceptEncodingGzip = false;

	/*-------------------------------*/
	/*        ログ関連			     */
	/*-------------------------------*/
	//ログ用
	SimpleDateFormat mSdf = null;
	static final String TAG="PESRTS_HTTP";
	/**
	 * Collected log text, created on the first AppendLog and thrown away by close.
	 */
	StringBuffer mLog = null;
	/**
	 * 0 turns logging off entirely; any other value logs everything.
	 */
	int 			mLogLevel;

	//追記サイズ
	static final int APPEND_BUFFER_SIZE=1024*100;

	/*-------------------------------*/
	/* 圧縮,分割	     */
	/*-------------------------------*/
	//ぼーだーサイズ（圧縮の場合）
	static final int ZIP_BOARDER_SIZE = 128;

	//ファイルテンポラリ名
	final static String TMP_FILE_SUFFIX = ".downloadtmp";


/**
 * @param loglevel ログ出力するか
 */
public HttpRequest(int loglevel)
{
	// Only the log level is taken here; every other setting keeps its field default until a setter
	// is called.
	mLogLevel = loglevel;
}
/************************** ログ関連ここから ****************************/
/**
 * ログを追記する
 * @param message ログの中身
 */
private void AppendLog(String message)
{

	//ログ取らないようにしている場合は終わる
	if(0 == mLogLevel)
	{
		return;
	}

	// Buffer and formatter are made lazily, so an object with logging off never allocates them.
	if(null == mLog)
	{
		mLog = new StringBuffer();
	}

	if(null == mSdf)
	{
		//タイムゾーンの文字列を海外にも対応するのであれば明記しておけば取得可能
	    mSdf = new SimpleDateFormat("MM/dd HH:mm:ss(z)", Locale.ENGLISH);
	}

	if(null != mLog && null != mSdf)
	{
		// Each line reads "MM/dd HH:mm:ss(zone) | message" and is also sent to Logger for the
		// debug console.
		final String date = mSdf.format (Calendar.getInstance().getTime());
		final String SPLIT = " | ";
		final String line = date + SPLIT + message + "\n";
		mLog.append( line );
		Logger.d( TAG, "[LOG]" + line );
	}
}

private void AppendExceptionLog(Exception e)
{
	AppendLog( e.getMessage() );

	// After the message, one indented "at" line per stack frame, so a deep trace adds many lines
	// to mLog.
	StackTraceElement ele[] = e.getStackTrace();
	for(int k = 0; k < ele.length; k++)
		AppendLog( "  at " + ele[k] );
}

/**
 * ログ出力を取得
 * @return 生成したログ
 */
public String GetLog()
{
	// An object that never logged, or was closed, gives an empty string instead of null.
	if( null == mLog )
		return "";
	return mLog.toString();
}
/**
 * 別スレッドでリクエストを実行する
 */
@Override
public void run() {
	// Runs on the thread SendRequest starts; the int result is dropped, so callers learn the
	// outcome only from GetState.
	SendRequestThread();
}

/*-----------------------------------*/
/*              制御関連              */
/*-----------------------------------*/

/**
 * クリアします
 *
 */
public void Clear(boolean isFileNameClear)
{
	// close also raises mIsDownloadStop; passing false keeps mFullFileName so GetReceiveData can
	// still read the saved file.
	close(isFileNameClear);
	mState = S_DORMANT;
}

/**
 * キャンセルします
 *
 */
public void Cancel()
{	mIsCanceled = true;
	// Only sets a flag; the request thread notices it after its current read returns, so a blocked
	// read delays the cancel.
	AppendLog("!!!!!!! cancel() !!!!!!!");
}

/**
 * プロキシを設定します
 *
 * @param  serverAddress  プロキシのアドレス
 * @param  portNo         ポート番号
 * @return 成功/失敗
 */
public boolean SetProxy(String serverAddress,int portNo)
{
	try
	{
		// InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535, which
		// turns into false.
		mProxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(serverAddress,portNo));
		if(mProxy == null)
		{
			return false;
		}
	}catch(IllegalArgumentException e)
	{return false;}
	return true;
}

/**
 * User-Agentを設定する
 *
 * @param  uaStr UserAgentの文字列
 * @return なし
 */
public void SetUserAgent( String uaStr )
{
	mUserAgent = uaStr;
}

/**
 * TimeOutのsecを設定する
 * @param timeout タイムアウトのsec
 */
public void SetTimeoutSec( int timeout )
{
	// Seconds, not milliseconds; for example 30 becomes a read timeout of 30000 ms in
	// SendRequestThread.
	mReadTimeoutSec = timeout;
}

/**
 * Accept-Encoding: gzip を付けるかどうかを設定する
 */
public void SetAcceptEncoding( boolean val )
{
	mAcceptEncodingGzip = val;
}

/**
 * Does nothing; sending needs no session setup.
 */
public void CreateSession()
{
}

/**
 * リクエストを発行します（通信は別スレッドで行う）
 * @param url リクエストを発行するURL
 * @param sign セッションIDが発行されている場合
 * @param data 送信データ
 * @param requestType リクエストタイプ GET/PUT/POST/DELETE
 * @return 成功:0 失敗:-1
 */
public int SendRequest(String url, String sign, byte[] data, int requestType)
{
	AppendLog("SendRequest");
	AppendLog(url);

	// Flags are reset before the thread starts, so a cancel or stop from an earlier request cannot
	// end this one at once.
	mState = S_CONNECTING;
	mIsDownloadStop = false;
	mIsCanceled = false;
	mAlreadyDownloaded = false;

	if(mConnection != null)
	{
		AppendLog("[SendRequest] mConnection != null");
		try
		{
			// A leftover connection is closed first; if that throws, no request is sent and the
			// state stays S_CONNECTING.
			mConnection.getInputStream().close();
			mConnection.disconnect();
			mConnection = null;
		}
		catch(IOException e)
		{
			AppendExceptionLog(e);
			return -1;
		}
		catch(NullPointerException e)
		{
			AppendExceptionLog(e);
			return -1;
		}
		catch(IllegalStateException e)
		{
			AppendExceptionLog(e);
			return -1;
		}
	}
	switch(requestType)
	{
	case GET:
		mRequestType = "GET";
		mIsHttpVerbPost = false;
		// GET sends no body; the data is added to the URL after "&", so the url must already carry
		// a "?" query part.
		if(data != null && data.length > 0)
		{
			String param = new String(data);
			url = url + "&" + param;
		}
		break;
	case PUT:
		mRequestType = "PUT";
		mIsHttpVerbPost = true;
		break;
	case POST:
		mRequestType = "POST";
		mIsHttpVerbPost = true;
		break;
	case DELETE:
		mRequestType = "DELETE";
		mIsHttpVerbPost = true;
		break;
	default:
		// Unknown types keep the previous mRequestType, which starts as "POST", and still send a
		// body.
		mIsHttpVerbPost = true;
		break;
	}

	// Resume offset; it stays 0 unless a temp file from an earlier attempt is found below.
	mCurrentReceiveLength = 0;
	try
	{
		mUrl = new URL(url);
		mData = data;
		mSign = sign;

		//ファイル名設定されているかどうかを調べる
		if(null != mFilePath)
		{
			final String tmpFileName = mTmpFilePath + mFileName + TMP_FILE_SUFFIX;

			AppendLog("tmpFileName:["  + tmpFileName + "]");

			File file = new File( tmpFileName );
			final boolean isExist = file.exists();

			//既にtmpFileが存在したらD/L済みかどうかを判定
			if(isExist)
			{
				// The temp file length becomes the resume offset; for example a 5000 byte file
				// gives a Range of bytes=5000- on the next request.
				mCurrentReceiveLength = (int)file.length();

				AppendLog( "mCurrentReceiveLength:" + mCurrentReceiveLength );
				AppendLog( "mAssumedFileSize     :" + mAssumedFileSize );

				//D/L済み
				if(0 < mAssumedFileSize && mCurrentReceiveLength >= mAssumedFileSize)
				{
					AppendLog( "!! Already downloaded !!" );
					mAlreadyDownloaded = true;
					mReceiveDataLength = mCurrentReceiveLength;
				}
			}
		}

		//スレッド発行
		// A new thread each time, so the same object can send again, e.g. after Clear.
	    new Thread(this).start();
	}
	catch(MalformedURLException e)
	{
		//不正なURLの場合はS_ERRORにする
		Logger.d( TAG, "[HttpRequest.java] Bad URL" );
		AppendLog(url);
		AppendLog("Bad URL (S_ERROR)");
		// No thread is started for a bad URL, so this state is final.
		mState = S_ERROR;
		return -1;
	}

	AppendLog("SendRequest  succeeded.");
	return 0;
}

/**
 * デバッグ用にリクエストプロパティを出力する
 */
private void PrintRequestProperty()
{
	AppendLog("--- request headers ------------------------");

	if ( null == mConnection )
	{
		AppendLog("[PrintRequestHeaders] mConnection is null.");
		return;
	}

	// getRequestProperties throws IllegalStateException once connected, so this is called before
	// getOutputStream or connect.
	Map<String, List<String>> properties = mConnection.getRequestProperties();
	for ( Map.Entry<String, List<String>> entry : properties.entrySet() )
	{
		String key = entry.getKey();
		// Several values for one header are joined with ", "; an entry with a null key is logged
		// with an empty value.
		String vals = "";
		if ( null != key )
		{
			for ( String val : entry.getValue() )
			{
				if ( null != val )
				{
					if ( vals.length() > 0 )
						vals += ", ";
					vals += val;
				}
			}
			// セッション情報はログに残さない
			if ( "Cookie".equalsIgnoreCase( key ) && vals.length() > 0 )
				vals = "****";
		}

		AppendLog(key + ":" + vals);
	}

	AppendLog("------------------------------------");
}

/**
 * デバッグ用にレスポンスヘッダを出力する
 */
private void PrintHeaders()
{
	AppendLog("--- headers ------------------------");
	if ( null == mConnection ) {
		AppendLog("[PrintHeaders] mConnection is null.");
		return;
	}

	// Read after connect; the status line sits under the null key and is logged as "null:".
	Map<String, List<String>> headers = mConnection.getHeaderFields();

	for ( Map.Entry<String, List<String>> entry : headers.entrySet() )
	{
		// エントリの取得

		String key = entry.getKey();
		String vals = "";
		if ( null != key )
		{
			for ( String val : entry.getValue() )
			{
				if ( null != val )
				{
					if ( vals.length() > 0 )
						vals += ", ";
					vals += val;
				}
			}
		}

		AppendLog(key + ":" + vals);
	}

	AppendLog("------------------------------------");
}

/**
 * リクエストを実行します
 * @return 成功:0 失敗:-1
 */

public int SendRequestThread()
{
	// The lock keeps two runs on the same object from sharing the connection and buffers; a second
	// thread waits until the first ends.
	synchronized(this)
	{
		AppendLog("SendRequestThread()");

		//D/L済み
		if ( mAlreadyDownloaded )
		{
			AppendLog( "Already downloaded. So, rename file." );
			if ( !RenameDownloadedFile() )
			{
				mState = S_IO_ERROR;
				return -1;
			}
			mState = S_COMPLETE;
			return 0;
		}

		try
		{
			if ( mProxy != null )
				mConnection = (HttpURLConnection) mUrl.openConnection(mProxy);
			else
				mConnection = (HttpURLConnection) mUrl.openConnection();

			// The connect timeout uses TIMEOUT_TIME directly as milliseconds, 600000 ms; only the
			// read timeout comes from mReadTimeoutSec.
			mConnection.setConnectTimeout(TIMEOUT_TIME);

			if ( mReadTimeoutSec > 0 ) {
				final int timeoutMSec = mReadTimeoutSec * 1000;
				mConnection.setReadTimeout(timeoutMSec);
				AppendLog( "setReadTimeout " + timeoutMSec + " msec" );
			}
			mConnection.setRequestProperty("Accept-Language","jp");
			/** User-Agentヘッダの変更 **/
			mConnection.setRequestProperty ("User-Agent", mUserAgent);

			/** 続きからダウンロード用処理 **/
			//既に受信済みのデータがある場合、続きからダウンロードする
			if(mCurrentReceiveLength > 0)
			{
				AppendLog( String.format( "Range:bytes=%d-", mCurrentReceiveLength ) );
				// Asks only for the missing tail; a server that honours it answers 206, which the
				// file branch uses to choose between appending and overwriting.
				mConnection.setRequestProperty ("Range", String.format( "bytes=%d-", mCurrentReceiveLength ) );
			}

			if ( mAcceptEncodingGzip ) {
				// Gzipサポート
				AppendLog("Accept-Encoding: gzip");
				mConnection.setRequestProperty("Accept-Encoding", "gzip");
			}

			// setRequestMethod throws ProtocolException for a verb the connection does not accept,
			// caught below as S_ERROR.
			mConnection.setRequestMethod(mRequestType);

			mConnection.setRequestProperty ("accept", "application/json");				//戻り値のコンテンツ
			mConnection.setRequestProperty ("Content-Type", "application/json");		//発信データ形式

			//指定ヘッダ設定
			if ( null != m_headerParam )
			{
				// Custom headers are set after the defaults, so they replace accept or
				// Content-Type; Content-Encoding, Content-Length and Cookie set below for a signed
				// body replace custom ones of the same name.
				Set<Map.Entry<String, String>> entries = m_headerParam.entrySet();
				for ( Map.Entry<String, String> entry : entries )
				{
					mConnection.setRequestProperty(entry.getKey(), entry.getValue());
				}
			}

			if (mIsHttpVerbPost)
			{
				//-----ヘッダ設定-----//
				if ( ( mData != null ) && ( mData.length > 0 ) )
				{
					if ( mSign != null )
					{
						// mData is written unchanged, so the caller must have gzipped it already
						// to match this header.
						mConnection.setRequestProperty ("Content-Encoding", "gzip");

						mConnection.setRequestProperty ("Content-Length", Integer.toString(mData.length));
						mConnection.setRequestProperty ("Cookie", mSign);

						PrintRequestProperty();

						mConnection.setDoOutput(true);
						OutputStream os = mConnection.getOutputStream();
						os.write( mData );

						os.close();
					}
					else
					{
						PrintRequestProperty();

						mConnection.setDoOutput(true);
						// Unsigned bodies go through String and PrintWriter, which encode with the
						// platform default charset.
						PrintWriter printWriter = new PrintWriter(mConnection.getOutputStream());

						printWriter.print( new String(mData) );
						printWriter.close();
					}
				}
			}
			else
			{
				PrintRequestProperty();
			}

			//---------------------------------------------
			/**リダイレクト部分に関して**/

			mConnection.setInstanceFollowRedirects (true);
			AppendLog( "setInstanceFollowRedirects(true)" );
			// For a request with a body, getOutputStream has already connected, and this call then
			// does nothing.
			mConnection.connect();
			AppendLog( "connect()" );

			//--- HTTPヘッダ受信 -------------------------------------

			PrintHeaders();
			// getResponseCode waits for the status line; the state moves to S_RECEIVING whatever
			// the code is, and an error status surfaces later when getInputStream throws
			// IOException.
			mHttpStatusCode = mConnection.getResponseCode();
			AppendLog( "Status Code = " + mHttpStatusCode );
			AppendLog( "Content-Length = " + mConnection.getContentLength() );
			AppendLog( "Content-Encoding = " + mConnection.getContentEncoding() );
			AppendLog( "Content-message = " + mConnection.getResponseMessage() );
			mState = S_RECEIVING;

			//--- HTTP受信データ取得 ---------------------------------
			//ファイルとして保存している場合
			if( mFilePath != null )
			{
				AppendLog("downloading...");
				//ファイルとして保存
				mIn = null;
				mDataInStream = null;
				mDataOutStream = null;

				// For a status of 400 or more getInputStream throws, landing in the IOException
				// handler with S_IO_ERROR.
				mDataInStream = new DataInputStream( mConnection.getInputStream() );

				final String tmpFileName = mTmpFilePath + mFileName + TMP_FILE_SUFFIX;	//後でRenameする

				AppendLog( "TmpFileName = " + tmpFileName );

				// When resuming, the tmp file is opened in append mode so the bytes already saved
				// stay in front of the ranged response. A whole body (not 206) starts the file over.
				if ( mHttpStatusCode != HttpURLConnection.HTTP_PARTIAL ) mCurrentReceiveLength = 0;
				final boolean appendFlag = ( mCurrentReceiveLength > 0 );

				mDataOutStream = new DataOutputStream(new BufferedOutputStream( new FileOutputStream( tmpFileName, appendFlag )));

				final int BUFFER_SIZE = 1024 * 1024 * 2;	//2MB
				byte[] receiveBuffer = new byte[ BUFFER_SIZE ];
				int readByte = 0;		// 読み込み完了時は-1

				boolean isDownloading = true;
				// Each pass reads up to 2 MB, writes exactly the bytes read and flushes; -1 ends
				// the loop before anything is written.
				while( isDownloading )
				{
					//ダウンロード＆ファイル保存処理
					//もし，Inputがきていたら取得
					if(null != mDataInStream)
					{
						if ( mIsCanceled ) AppendLog( "!! canceled !! before mDataInStream.read()" );
						readByte = mDataInStream.read( receiveBuffer );

						if ( mIsCanceled ) AppendLog( "!! canceled !! AFTER mDataInStream.read()" );
						AppendLog( "!! readByte = " + readByte );

						//ダウンロード完成
						if(-1 == readByte)
						{
							AppendLog( "!! DataReadComplete !!" );
							break;
						}
					}

					// The stop flag is checked before the write, so the chunk just read is dropped
					// and the temp file keeps only whole earlier chunks for a later resume.
					if( mIsDownloadStop )
					{
						// ダウンロード中断
						AppendLog( "!! throw IllegalStateException !!" );
						throw new IllegalStateException("Stop Download");
					}
					else
					{
						//書き込み
						mDataOutStream.write(receiveBuffer, 0, readByte);
						mDataOutStream.flush();

						mCurrentReceiveLength += readByte;
						mReceiveDataLength = mCurrentReceiveLength;
					}

					// Cancel is checked after the write, so the chunk just read stays in the temp
					// file.
					if ( mIsCanceled ) {
						AppendLog( "!! mIsCanceled is true !!" );
						break;
					}
				}

				CloseIOStream();
				AppendLog( "CloseIOStream() done." );

				if ( mIsCanceled ) {
					// キャンセル
					mState = S_CANCELED;
					AppendLog( "!! mState = S_CANCELED !!" );
				}

				// Keeps the total, including any resumed prefix, for GetReceiveData and
				// GetReceiveDataLength.
				mReceiveDataLength = mCurrentReceiveLength;

				//一応モード確認してから最後の片付けを行う
				if( (mState == S_RECEIVING)  )
				{
					//正常終了の場合Rename処理
					if ( !RenameDownloadedFile() ) throw new IOException( "Rename failed" );
				}
			}
			else
			{
				//メモリ上で扱う場合
				AppendLog("receiving...");
				mDataInStream = null;
				mDataOutStream = null;

				int dataSize = 1024 * 100;						//100KB

				//アライメント
				final int ALIGN = 64;
				// Rounds up past the next multiple of 64: (102400 + 64) / 64 * 64 = 102464, one
				// block more even when already aligned.
				dataSize = (dataSize + ALIGN) / ALIGN * ALIGN;	//アライメントをそろえる

		        int readSize = 0;

				AppendLog( "[SendRequestThread] dateSize " + dataSize );
				mRecvBuffer = null;
				mRecvBuffer = new byte[dataSize];
				if(mRecvBuffer == null)
				{
					AppendLog( "[SendRequestThread] mRecvBuffer cant allocate" );
				}
				mReceiveDataLength = 0;

				mIn = new BufferedInputStream(mConnection.getInputStream());
				// Fills mRecvBuffer from offset mReceiveDataLength; the previous read's size is
				// added at the top, so the final -1 is never counted.
				do{
					mReceiveDataLength += readSize;

					if(0 == mReceiveDataLength)
					{
						// Marks the stream start so a buffer that proves too small can be refilled
						// from byte 0; after a regrow the next pass sets a new mark with the
						// larger limit.
						mIn.mark( dataSize );
					}

					readSize = mIn.read(mRecvBuffer, mReceiveDataLength, dataSize-mReceiveDataLength);

					AppendLog( "[SendRequestThread] readSize          = " + readSize );
					AppendLog( "[SendRequestThread] mReceiveDataLength= " + mReceiveDataLength );
					AppendLog( "[SendRequestThread] dataSize          = " + dataSize );

					// A read asked for 0 bytes returns 0, which happens only once the buffer is
					// full; for example a 150000 byte response fills 102464 bytes, the next read
					// gets 0, and the response is reread into 204864 bytes.
					if( 0 == readSize )
					{
						AppendLog( "[SendRequestThread] mRecvBuffer is not enough ! Retry..." );

						//バッファを100KB伸ばして先頭から読み直す
						dataSize += APPEND_BUFFER_SIZE;
						mRecvBuffer = null;
						mRecvBuffer = new byte[dataSize];
						readSize = 0;
						mReceiveDataLength = 0;

						mIn.reset();
					}

					if ( mIsCanceled ) {
						// 中止
						mState = S_CANCELED;
						AppendLog("[SendRequestThread] !!!!!!! CANCELED !!!!!!!");
						break;
					}

				}while( readSize >= 0 );

				AppendLog("REAL RECEIVE DATA SIZE : " + mReceiveDataLength);
			}
			// A cancel in either mode ends here with -1 and keeps S_CANCELED.
			if( mState == S_CANCELED ) return -1;
			// Short-lived; the code after the catch blocks replaces it with S_COMPLETE.
			mState = S_RECEIVED;
		}
		catch(ProtocolException e)
		{
			AppendExceptionLog( e );
			mState = S_ERROR;
			AppendLog( "!! mState = S_ERROR1 !!" );
			return -1;
		}
		catch(IOException e)
		{
			// Closes the file streams, then drops the connection; getInputStream may throw again
			// here, which is only logged.
			CloseIOStream();
			if(mConnection != null)
			{
				try
				{
					mConnection.getInputStream().close();
					mConnection.disconnect();
					mConnection = null;
				}
				catch(IOException ex)
				{
					AppendExceptionLog( ex );
				}
				catch(NullPointerException ex)
				{
					AppendExceptionLog( ex );
				}
				catch(IllegalStateException ex)
				{
					AppendExceptionLog( ex );
				}
			}
			AppendExceptionLog(e);

			// File downloads report S_IO_ERROR so the caller can tell a broken transfer, whose
			// temp file remains for resuming, from other failures.
			if ( null != mFilePath ) {
				// ファイルダウンロード中の時
				mState = S_IO_ERROR;
			} else {
				mState = S_ERROR;
				AppendLog( "!! mState = S_ERROR2 !!" );
			}

			return -1;
		}
		catch(NullPointerException e)
		{
			CloseIOStream();
			if(mConnection != null)
			{
				try
				{
					mConnection.getInputStream().close();
					mConnection.disconnect();
					mConnection = null;
				}
				catch(IOException ex)
				{
					AppendExceptionLog( ex );
				}
				catch(NullPointerException ex)
				{
					AppendExceptionLog( ex );
				}
				catch(IllegalStateException ex)
				{
					AppendExceptionLog( ex );
				}
			}
			AppendExceptionLog(e);
			mState = S_ERROR;
			AppendLog( "!! mState = S_ERROR3 !!" );
			return -1;
		}
		catch(IllegalStateException e)
		{
			CloseIOStream();
			if(mConnection != null)
			{
				try
				{
					mConnection.getInputStream().close();
					mConnection.disconnect();
					mConnection = null;
				}
				catch(IOException ex)
				{
					AppendExceptionLog( ex );
				}
				catch(NullPointerException ex)
				{
					AppendExceptionLog( ex );
				}
				catch(IllegalStateException ex)
				{
					AppendExceptionLog( ex );
				}
			}
			AppendExceptionLog(e);
			mState = S_ERROR;
			AppendLog( "!! mState = S_ERROR4 !!" );
			// Clears the stop flag raised by close, which also ends up in this handler, so it
			// cannot end the next download.
			mIsDownloadStop = false;
			return -1;
		}

		mState = S_COMPLETE;
		return 0;
	}
}


private void CloseIOStream()
{
	try
	{
		// Input closes first; output is flushed before closing so the last chunk reaches the temp
		// file.
		if(mDataInStream != null)
		{
			AppendLog("[HttpRequest.java] mDataInStream.close() ....\n");
			mDataInStream.close();
			AppendLog("[HttpRequest.java] mDataInStream.close() done\n");
			mDataInStream = null;
		}
		if(mDataOutStream != null)
		{
			mDataOutStream.flush();
			AppendLog("[HttpRequest.java] mDataOutStream.close() ....");
			mDataOutStream.close();
			AppendLog("[HttpRequest.java] mDataOutStream.close() done");
			mDataOutStream = null;
		}
	}
	catch(IOException e)
	{
		AppendExceptionLog( e );
	}
}


/**
 * 受信データを返します
 * ファイルに保存している場合はファイルから読み込みます
 *
 * @return 受信データ
 */
public byte[] GetReceiveData()
{
	try
	{
		AppendLog("GetReceiveData() start");
		// Only a finished file download sets mFullFileName; otherwise the memory-mode buffer, or
		// null, is returned as it is.
		if(mFullFileName != null)
		{
			AppendLog("FILE NAME : " + mFullFileName);
			mRecvBuffer = null;

			FileInputStream fis = new FileInputStream( mFullFileName );
			BufferedInputStream bis = new BufferedInputStream(fis);

			AppendLog("ReceiveDataLength : " + mReceiveDataLength);
			// One byte longer than the recorded length, so the last byte stays 0.
			mRecvBuffer = new byte[mReceiveDataLength + 1];
			bis.read( mRecvBuffer );
			bis.close();
		}
	}
	catch(IOException e)
	{
		AppendExceptionLog( e );
	}
	catch(Exception e)
	{
		AppendExceptionLog( e );
	}

	return mRecvBuffer;
}

int mCurrentReceiveLength = 0;

/**
 * 受信中データ長を返します
 *
 * @return 受信中データ長
 */
public int GetCurrentReceiveDataLength()
{
	// While a memory-mode response is open this returns the Content-Length header, -1 when the
	// server sent none; otherwise the counter kept by SendRequest and the file loop.
	if(mIn != null && mConnection != null)
		mCurrentReceiveLength = mConnection.getContentLength();
	return mCurrentReceiveLength;
}

/**
 * 受信データ長を返します
 *
 * @return 受信データ長
 */
public int GetReceiveDataLength ()
{ return mReceiveDataLength; }

/**
 * HTTPステータスコードを返します
 *
 * @return HTTPステータスコード
 */
public int GetStatusCode()
{ return mHttpStatusCode; }

/**
 * HTTPのContent-Encodingを返します
 *
 * @return HTTPのContent-Encoding
 */
public String GetContentEncoding()
{
	if ( mConnection == null )
		return "";
	// null when the response had no Content-Encoding header.
	return mConnection.getContentEncoding();
}

/**
 * 状態を返します
 *
 * @return 状態
 */
public int GetState()
{ return mState; }

/**
 * クローズします
 *
 */
public void close(boolean isFileNameClear)
{
	// mIn exists only after a memory-mode response, so only then are the URL and proxy also
	// cleared; a proxy set for file downloads survives.
	if(mIn != null)
	{
		try
		{
			mIn.close();
			mIn = null;
		}
		catch(IOException e)
		{
			AppendExceptionLog( e );
		}
		mUrl = null;
		mProxy = null;
	}
	if(mConnection != null)
	{
		// Raised before closing so a file download running on the request thread stops at its next
		// chunk.
		mIsDownloadStop = true;
		try
		{
			mConnection.getInputStream().close();
			mConnection.disconnect();
			mConnection = null;
		}
		catch(IOException e)
		{
			AppendExceptionLog( e );
			// After an error status there is no input stream; the connection is dropped all the
			// same, so the next SendRequest does not fail on it.
			mConnection.disconnect();
			mConnection = null;
		}
		catch(NullPointerException e)
		{
			AppendExceptionLog( e );
		}
		catch(IllegalStateException e)
		{
			AppendExceptionLog( e );
		}
	}
	mIsDownloadStop = true;
	mRecvBuffer = null;

	// Keeping the name lets GetReceiveData read the saved file after Clear(false).
	if (isFileNameClear) mFullFileName = null;

	// Discards the log, so GetLog returns "" until the next entry.
	mLog = null;
}

/**
 * Fileとして取得する場合フォルダを設定する
 * @param path フォルダ名
 */
public void SetFilePath(String path)
{
	mFilePath = null;
	mFilePath = path;
	if(path != null)
	{
		File file = new File(path);
		// mkdir makes only the last folder level; with a missing parent the folder is not created
		// and later file writes fail with IOException.
		if(!file.exists())
			file.mkdir();
	}
}

/**
 * 保存するファイル名を設定
 * @param name 名前
 * @param ext 拡張子
 */
public void SetSaveFileName(String name, String ext)
{
	mFileName = null;
	// The name is used for both the temp file and the final file; ext only for the final file.
	mFileName = name;
	mExt = null;
	mExt = ext;
	AppendLog("FileNameInfo [Name:"  + mFileName + ", Ext:" + mExt + "]");
}

/**
 * ダウンロード中の一時ファイルを置くフォルダを設定する
 * @param path フォルダ名
 */
public void SetTmpFilePath(String path)
{
	mTmpFilePath = null;
	mTmpFilePath = path;
	if(path != null)
	{
		File file = new File(path);
		// Same single-level mkdir as SetFilePath; the temp file grows here before being renamed
		// into mFilePath.
		if(!file.exists())
			file.mkdir();
	}
}

/**
 * Fileのサイズを設定
 * @param sz 設定するファイルサイズ
 */
public void SetAssumedFileSize(long sz)
{
	// Compared in SendRequest with the temp file length.
	mAssumedFileSize = sz;
}


private boolean RenameDownloadedFile()
{
	//ファイルに保存してある場合はRenameTo
	mFullFileName = mFilePath + mFileName;
	if(mExt != null)
		mFullFileName += mExt;

	final String tmpFileName = mTmpFilePath + mFileName + TMP_FILE_SUFFIX;

	File temp = new File(tmpFileName);
	File downloadFile = new File(mFullFileName);
	final boolean isExist = downloadFile.exists();
	if(isExist)
	{
		// An older file with the final name is deleted first; renameTo returns false, for example
		// across file systems, and the caller then sets S_IO_ERROR.
		downloadFile.delete();
	}
	final boolean ret = temp.renameTo(downloadFile);
	AppendLog("Rename [" + tmpFileName + "] -> [" + mFullFileName + "]");
	return ret;
}


/**
 * Extra request headers; null until HeaderParameterClear runs.
 */
Map<String, String> m_headerParam = null;

public void HeaderParameterClear()
{
	if ( null == m_headerParam )
	{
		// Creates the map on first use, so this must run before AppendRequestHeaderParameter.
		m_headerParam = new HashMap<String, String>();
	}

	m_headerParam.clear();
}

public void AppendRequestHeaderParameter( String key, String value )
{
	// Without a prior HeaderParameterClear the header is dropped; a repeated key replaces the
	// earlier value.
	if ( null != m_headerParam ) {
		m_headerParam.put( key, value );
	}
}

}
