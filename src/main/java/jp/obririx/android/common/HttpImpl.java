/*
 * Runs one HTTP GET or POST on a worker thread built on HttpURLConnection and keeps the response
 * body in memory for the caller to poll. SendRequest stores the method, the body or query string
 * and the cookie, then starts the thread. run drives SendRequestThread, which configures the
 * connection (writing any POST body), connects, checks the status and reads the body: into a fixed
 * buffer sized from Content-Length, or into a growing buffer when no length is given. Callers poll
 * IsEnd, then read IsError, GetLastError, GetStatusCode and GetReceivedData, and call Close to
 * release streams and the connection. A Thread can be started only once, so each instance serves a
 * single request.
 */
package jp.obririx.android.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.obririx.Logger;

/**
 * Extends Thread, so run executes on this instance and its fields double as the results shared
 * with the calling thread; only mIsEnd and mIsCanceled are volatile.
 */
public class HttpImpl extends Thread {

	//////////////////////////////////
	// メンバ変数
	//////////////////////////////////
	// HttpURLConnection オブジェクト
	HttpURLConnection mConnection;
	URL mUrl;
	// 圧縮データ送信有無
	boolean mUseGzip;
	// POSTかGETか(true:post / false:get)
	boolean mIsPost;
	// スレッド実行終了フラグ(true:終了)
	volatile boolean mIsEnd;
	// 処理中断フラグ
	volatile boolean mIsCanceled;
	// エラーフラグ（回線への接続は成功したが、データ受信でこけた場合はここ）
	boolean mIsError;
	// 固有のエラーコード
	int mErrorCode;
	// ログ有無(デバッグ用)
	boolean mUseLog;
	// 通信時、ヘッダに「Accept-Encoding:gzip」を付加するか
	boolean mAcceptEncodingGzip;
	// GET/POST時のデータ
	byte[] mData;
	// 受信データ
	byte[] mRecvBuffer;
	// 受信したデータ量（ヘッダを含む）
	int mReceivedDataLength;
	// タイムアウト(mSec)
	int mReadTimeoutMsec;
	// HTTPステータスコード
	int mHttpStatusCode;
	// UserAgent
	String mUserAgent;
	// ContentType
	String mContentType;
	// Cookieヘッダ
	String mCookie;
	// 入出力用変数
	BufferedInputStream mIn;
	// chanked encoding 用
	BufferedReader		mReader;


	//////////////////////////////////
	// 定数
	//////////////////////////////////
	// 接続タイムアウト
	static final int CONNECT_TIMEOUT_MSEC = 1000 * 60 * 1; // 1min
	// 受信タイムアウト
	static final int READ_TIMEOUT_MSEC = 1000 * 60 * 1; // 1min
	// デフォルトのHTTPのUserAgent
	static final String DEFAULT_HTTP_USER_AGENT = "PESAM";
	// デフォルトのContentType
	static final String DEFAULT_HTTP_CONTENT_TYPE = "application/x-www-form-urlencoded";

	// エラーコード
	static final int ERR_NOERR = 0;
	/**
	 * The shown paths set ERR_UNKNOWN for setup, connect and status-read failures, ERR_IO_ERROR
	 * for failures reading the body stream, ERR_CANCELED for a cancel seen while reading a sized
	 * body, and ERR_INVALID_STATUS_CODE for a 4xx or 5xx status.
	 */
	static final int ERR_UNKNOWN = 1;
	static final int ERR_IO_ERROR = 2;
	static final int ERR_CANCELED = 3; // 中断
	static final int ERR_INVALID_STATUS_CODE = 4; // ステータスコードが異常


	//////////////////////////////////
	// メソッド名一覧
	//////////////////////////////////
	/*
	* 外部用
	*/
	// コンストラクタ
	public HttpImpl(boolean useLog) {
		AddLog("HTTP", "+++ HttpImpl() +++");

		// mAcceptEncodingGzip starts true, so the request asks for gzip unless the field is
		// changed before the thread runs.
		mConnection		= null;
		mUrl 			= null;
		mUseGzip		= false;
		mIsPost 		= false;
		mIsEnd 			= false; // スレッドが実行（終了）されているか
		mIsCanceled 	= false; // HTTP通信を中止するかどうか
		mIsError 		= false; // エラーが発生したかどうか(mIsEndの際に「っエラーが発生した」という意味のmErrorCodeではない)
		mErrorCode 		= ERR_NOERR; // エラーコード
		mUseLog 		= useLog; // ログを残すかどうか
		mAcceptEncodingGzip = true;
		mData 				= null;
		mRecvBuffer 		= null;
		mReceivedDataLength = 0; // 受信したデータサイズ(バイト数)
		// SendRequestThread passes this value to SetupConnection as the read timeout.
		mReadTimeoutMsec 	= READ_TIMEOUT_MSEC;
		mHttpStatusCode 	= mHttpStatusCode; // HTTPヘッダのステータスコード(200:OK等)
		mUserAgent 			= DEFAULT_HTTP_USER_AGENT;
		mContentType 		= DEFAULT_HTTP_CONTENT_TYPE;
		mCookie 			= null;
		mIn 				= null;
		mReader 			= null;
	}

	// リクエスト送信
	public int SendRequest(String uri, boolean useGzip, String cookie, byte[] data, boolean isPost) {
		// 別コネクションがOpenになっていたら閉じる
		CloseConnection();

		AddLog("HTTP", "--- SendRequest() ---------------------------");
		AddLog("HTTP", "  uri     = "+uri);
		AddLog("HTTP", "  useGzip = "+useGzip);
		AddLog("HTTP", "  cookie  = "+cookie);
		AddLog("HTTP", "  isPost  = "+isPost);

		// GET data is decoded with the platform default charset and appended after "?" as the
		// query string; POST data is kept in mData for SetupConnection to write. Null data leaves
		// mData unchanged.
		mUseGzip = useGzip;
		mIsPost = isPost;
		if(data != null) {
			if(!mIsPost){ // GET
				String param = new String(data);
				uri += "?"+param;
			} else {
				mData = data;
			}
		}
		// The cookie is sent with every request, GET or POST.
		if(cookie != null) {
			// A null cookie leaves any earlier mCookie in place.
			mCookie = cookie;
		}

		// A malformed URL returns -1 before the thread starts, so IsEnd never becomes true in that
		// case. A second call on the same instance makes start throw IllegalThreadStateException
		// and also returns -1. A return of 0 only means the thread started, not that the request
		// succeeded.
		try {
			mUrl = new URL(uri);
			start();
		} catch (MalformedURLException e) {
			AddExceptionLog("HTTP", e);
			return -1;
		} catch (IllegalThreadStateException e) {
			AddExceptionLog("HTTP", e);
			return -1;
		}

		return 0;
	}

	// 処理中断
	public void Cancel() {
		AddLog("HTTP", "Cancel() called.");
		// Only HttpRecvData checks this flag, once per read, so a cancel takes effect only while a
		// body with a known Content-Length is being read.
		mIsCanceled = true;
	}

	// UserAgent設定
	public void SetUserAgent(String uaStr) {
		// Read in SetupConnection on the worker thread, so it must be set before SendRequest
		// starts the thread.
		mUserAgent = uaStr;
	}

	public void SetContentType(String ctStr) {
		// Used only as the Content-Type of a POST with a non-empty body, and must be set before
		// SendRequest.
		mContentType = ctStr;
		AddLog("HTTP", "SetContentType(): "+ctStr);
	}

	// 完了フラグの取得
	public boolean IsEnd() {
		// run writes mIsError and the received data before this volatile flag, so a caller that
		// sees true also sees those final values.
		return mIsEnd;
	}

	// 呼出時にIsEnd()を事前に呼んでおかないと常にfalseが戻る。
	// その影響により、IsEnd()==true出てない時に戻り値に意味のあることはしないこと！
	public boolean IsError() {
		if(!IsEnd()) {
			AddLog("HTTP", "[IsError] !!! 受信処理が完了していません !!!");
		}
		return mIsError;
	}

	// 最後に発生したエラーのエラーコードを取得
	public int GetLastError() {
		return mErrorCode;
	}

	// データ受信が終わった後に呼び出し、受信データを返す
	public byte[] GetReceivedData() {
		// Null until a body has been read. For a sized body the array is rounded up past
		// Content-Length and its tail stays zero, so GetReceivedDataLength gives the real length.
		return mRecvBuffer;
	}

	// 受信したデータサイズを返す（ヘッダ含む）
	public int GetReceivedDataLength() {
		// Counts the bytes read from the body stream: the sum of reads in HttpRecvData, or the
		// buffer size in HttpChunkRecv.
		return mReceivedDataLength;
	}

	// レスポンスのコンテンツ長取得
	public int GetContentLength() {
		// Asks the live connection each time, so it returns -1 once Close has cleared mConnection,
		// as well as when the server sent no length.
		if(mConnection != null) {
			return mConnection.getContentLength();
		} else {
			return -1;
		}
	}

	// レスポンスのステータスコード取得
	public int GetStatusCode() {
		// Holds 0 until HttpRecv reads the status, and stays 0 if setup or connect failed.
		return mHttpStatusCode;
	}

	public String GetContentEncoding() {
		// getContentEncoding itself returns null when the header is absent, so "" comes back only
		// when there is no connection.
		String ret = "";
		if(mConnection != null) {
			ret = mConnection.getContentEncoding();
		}
		return ret;
	}

	// ConnectionのClose()
	public void Close() {
		AddLog("HTTP", "Close()");	// 呼出タイミング確認

		// URL閉じる
		try {
			// Closes the buffered stream and the reader first; CloseConnection then closes the
			// connection's own streams and disconnects. Results such as mRecvBuffer, mErrorCode
			// and the status code are kept and can still be read afterwards.
			if( mIn != null) {
				mIn.close();
				mIn  = null;
				AddLog("HTTP", "Close() mIn");	// 呼出タイミング確認
			}
			if(mReader != null) {
				AddLog("HTTP", "mReader.close()");	// 呼出タイミング確認
				mReader.close();
				mReader = null;
			}
		} catch (IOException e) {
			// 出ないはず
			AddExceptionLog("HTTP", e);
		} catch (NullPointerException e) {
			AddExceptionLog("HTTP", e);
		} catch (IllegalStateException e) {
			AddExceptionLog("HTTP", e);
		}
		CloseConnection();

		mUrl = null;
	}

	//////////////////////////////////
	/*
	*  スレッド
	*/
	@Override
	public void run() {
		// The error flag is set before mIsEnd, so a poller never sees the end flag without the
		// final error flag.
		if(SendRequestThread() != 0 ) {
			// 失敗
			mIsError = true;
		}
		mIsEnd = true;
	}
	// スレッド処理 ここまで


	//////////////////////////////////
	//  内部
	/*
	* ログ
	*/
	// ログ書き込み
	protected void AddLog(String category, String str) {
		// 呼び出し側でログ出力の有無をチェックするのは処理上オーバーロード気味になりそうなので、
		// 内部で無駄かもしれないが判定する
		if(!mUseLog) return;

		// Runs only when mUseLog is true; the category becomes a "[LOG][category]" prefix under
		// one fixed tag.
		final String TAG = "PESAM_HTTP";
		final String prefix = "[LOG]["+category+"]";
		Logger.d(TAG, prefix + str);
	}
	// ログ書き込み (例外処理のスタックトレース用)
	protected void AddExceptionLog(String category, Exception e) {
		// 呼び出し側でログ出力の有無をチェックするのは処理上オーバーロード気味になりそうなので、
		// 内部で無駄かもしれないが判定する
		if(!mUseLog) return;

		// Logs the message, then each stack frame on its own "  at" line.
		AddLog(category, e.getMessage() );
		StackTraceElement[] ele = e.getStackTrace();
		for(int i=0; i<ele.length; ++i) {
			AddLog(category, "  at " + ele[i]);
		}
	}
	// リクエストプロパティを出力
	protected void PrintRequestProperty() {
		AddLog("HTTP", "--- request headers ------------------------");
		if(mConnection == null) {
			AddLog("HTTP", "[PrintRequestHeaders] mConnection is null.");
			return;
		}
		// getRequestProperties must be read before the connection opens, which is why
		// SetupConnection calls this before getOutputStream. Values of one key are joined with ",
		// "; a null key logs as "null:" with no values.
		Map<String, List<String>> properties = mConnection.getRequestProperties();
		for (Map.Entry<String, List<String>> entry : properties.entrySet()) {
			String key = entry.getKey();
			String vals = "";
			if( key != null) {
				List<String> elem = entry.getValue();
				Iterator<String> it = elem.iterator();
				while (it.hasNext()) {
					String val = it.next();
					if (val != null) {
						if (vals.length() > 0) {
							vals += ", ";
						}
						vals += val;
					}
				}
			}
			AddLog("HTTP", key + ":" + vals);
		}
		AddLog("HTTP", "------------------------------------");
	}

	/**
	 * getHeaderFields() で読み取れるヘッダ情報をログに出力
	 */
	protected void PrintHeaders() {
		AddLog("HTTP", "--- headers ------------------------");
		if(mConnection == null) {
			AddLog("HTTP", "[PrintHeaders] mConnection is null.");
			return;
		}
		// getHeaderFields keeps the status line under a null key; its value is skipped, so that
		// entry logs as "null:".
		Map<String, List<String>> headers = mConnection.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			String key = entry.getKey();
			String vals = "";
			if( key != null) {
				List<String> elem = entry.getValue();
				Iterator<String> it = elem.iterator();
				while (it.hasNext()) {
					String val = it.next();
					if (val != null) {
						if (vals.length() > 0) {
							vals += ", ";
						}
						vals += val;
					}
				}
			}
			AddLog("HTTP", key + ":" + vals);
		}
		AddLog("HTTP", "------------------------------------");
	}
	/**
	 * Get 等での HTTP 通信レスポンスのステータスコード、ヘッダ情報を出力
	 */
	protected void PrintConnectionData() {
		try {
			// getResponseCode reads the response if it has not been read yet; an IOException here
			// is only logged.
			AddLog("HTTP", "Status Code      = "+mConnection.getResponseCode());
			AddLog("HTTP", "Content-Length   = "+mConnection.getContentLength());
			AddLog("HTTP", "Content-Encoding = "+mConnection.getContentEncoding());
		} catch (IOException e) {
			AddExceptionLog("HTTP", e);
		}
	}

	/*
	* 共通処理
	*/
	protected void SetLastError(int e) {
		// Logs only when the code changes; the last call wins, so a later failure overwrites an
		// earlier code.
		if( mErrorCode != e ) {
			AddLog("HTTP", "SetLastError() " + e);
		}
		mErrorCode = e;
	}
	// レスポンスコードの値チェック
	protected boolean IsValidResponse(int code) {
		boolean ret = true;

		AddLog("HTTP", "IsValidResponse() code="+code);

		// Judges the status by its hundreds digit. For example, 404/100 is 4 and 503/100 is 5, and
		// both fail with ERR_INVALID_STATUS_CODE; 2xx, 3xx and any other class, such as 1xx,
		// return true.
		switch(code/100) {
			case 2: // success
				break;
			case 3: // redirect
				break;
			case 4: // client error
				SetLastError(ERR_INVALID_STATUS_CODE);
				AddLog("HTTP", "IsValidResponse() !!! FALSE !!!(code="+code+")");
				ret = false;
				break;
			case 5: // server error
				SetLastError(ERR_INVALID_STATUS_CODE);
				AddLog("HTTP", "IsValidResponse() !!! FALSE !!!(code="+code+")");
				ret = false;
				break;
		}
		return ret;
	}

	// Lets a subclass add request headers before a POST body is written.
	protected void SetExtraRequestProperty() {
	}

	// コネクション接続関連
	protected boolean SetupConnection(int readTimeoutMsec) {
		AddLog("HTTP", "--- SetupConnection() ------------------------");

		// URL接続
		try {
			mConnection = (HttpURLConnection)mUrl.openConnection();
			AddLog("HTTP", "SetupConnection() open mConnection");
		} catch (IOException e) {
			SetLastError(ERR_UNKNOWN);
			AddExceptionLog("HTTP", e);
			return false;
		}
		AddLog("HTTP", "readTimeoutMsec="+readTimeoutMsec+"(msec)");
		// The connect timeout is fixed at one minute; the read timeout comes from the caller.
		mConnection.setConnectTimeout(CONNECT_TIMEOUT_MSEC);
		mConnection.setReadTimeout(readTimeoutMsec);

		mConnection.setRequestProperty("Accept-Language", "jp");
		mConnection.setRequestProperty("User-Agent", mUserAgent);
		if (mAcceptEncodingGzip) {
			// gzipを受け入れる宣言(お作法)
			mConnection.setRequestProperty("Accept-Encoding","gzip");
		}
		// Cookie付加
		if(mCookie != null) {
			mConnection.setRequestProperty("Cookie", mCookie);
		}
		// Called after the default headers and before the method and body are set, so a subclass
		// can add or override headers while the connection is still unopened.
		SetExtraRequestProperty();

		try {
			// リクエストメソッド(GET or POST)
			mConnection.setRequestMethod(mIsPost ? "POST":"GET");
		} catch (ProtocolException e) {
			SetLastError(ERR_UNKNOWN);
			AddExceptionLog("HTTP", e);
			return false;
		}

		// A POST with null or empty mData sends no body and no Content-Type or
		// Content-Length header.
		if(mIsPost) { // POSTするなら何はともあれこいつを。
			if(mData != null && mData.length > 0) {
				OutputStream os;
				try {
					// setDoOutput and the body headers must be set before getOutputStream opens
					// the connection, because HttpURLConnection rejects header changes after that.
					mConnection.setDoOutput(true);
				} catch (IllegalStateException e ) {
					SetLastError(ERR_UNKNOWN);
					AddExceptionLog("HTTP", e);
					return false;
				}
				try {
					if(mUseGzip) {
						// Only the header is added: mData is written as given, so the header
						// matches the body only if the caller already compressed it.
						mConnection.setRequestProperty("Content-Encoding", "gzip");
					}
					String contentLength = Integer.toString(mData.length);
					mConnection.setRequestProperty("Content-Length", contentLength);
					// ContentType
					mConnection.setRequestProperty("Content-Type", mContentType);

					PrintRequestProperty();
					// Writing the body opens the connection here, so for a POST with a body the
					// later connect call in HttpConnect finds it already open.
					os = mConnection.getOutputStream();
					os.write(mData);
					os.close();

					AddLog("HTTP", "os.close()"); // 出力ストリーム閉じた
				} catch (IOException e) {
					SetLastError(ERR_UNKNOWN);
					AddExceptionLog("HTTP", e);
					return false;
				}
			}
		}
		AddLog("HTTP", "--- SetupConnection() ------------------------");

		return true;
	}

	protected boolean HttpConnect() {
		AddLog("HTTP", "--- HttpConnect() ------------------------------");
		try {
			// For a GET, and for a POST without a body, this is where the network connection is
			// made; any failure is recorded as ERR_UNKNOWN.
			mConnection.connect();
			return true;
		} catch (IOException e) {
			SetLastError(ERR_UNKNOWN);
			AddExceptionLog("HTTP", e);
			return false;
		} catch (NullPointerException e) {
			SetLastError(ERR_UNKNOWN);
			AddExceptionLog("HTTP", e);
			return false;
		} catch (IllegalStateException e) {
			SetLastError(ERR_UNKNOWN);
			AddExceptionLog("HTTP", e);
			return false;
		}
	}


	// リクエスト受信処理
	private boolean HttpRecvData(int contentLength) {
		// is実装準備
		int len = 0;

		int alignment = 64; // byte
		// Rounds up to a multiple of 64 that is always larger than contentLength: 100 gives
		// (164/64)*64 = 128, 128 gives 192, and 0 gives 64. The spare room lets the read after the
		// last announced byte still ask for at least one byte, so it returns -1 at end of stream.
		// A contentLength near Integer.MAX_VALUE overflows to a negative size and is rejected
		// below.
		int dataSize = (contentLength+alignment)/alignment * alignment;

		if(dataSize<0) { // 最小１ブロック
			SetLastError(ERR_UNKNOWN);
			AddLog("HTTP", "!!! wrong dataSize !!! contentLength="+contentLength);
			return false;
		}

		// 受信バッファ作成
		mRecvBuffer = null;
		mRecvBuffer = new byte[dataSize];	// 固定サイズ	ToDo: 動的に変えられるようにすべき？
		if(mRecvBuffer == null) {
			SetLastError(ERR_UNKNOWN);
			return false;
		}

		// 受信
		try {
			// read系
			do{
				// データ読込
				//  byte[] mRecvBuffer
				// mReceivedDataLength ... 受信済みのデータ量
				// バッファ終端から受信済みのオフセットを引いた量でデータ読込		数回のループになることもあり。
				len = this.mIn.read(mRecvBuffer, mReceivedDataLength, dataSize-mReceivedDataLength);
				// Each read fills the unused tail of the buffer starting at mReceivedDataLength; a
				// return of -1 ends the loop.
				if(len>0) {
					mReceivedDataLength += len;
					AddLog("HTTP","  "+len+" read.");
				}

				// Checked after each read, so a pending cancel returns false with ERR_CANCELED and
				// keeps the bytes already received.
				if(mIsCanceled) {
					// 中断要求で抜ける
					SetLastError(ERR_CANCELED);
					AddLog("HTTP", "!!! canceled !!!");
					return false;
				}

				// 一応
				Thread.sleep(1);
			} while (len>=0);
		} catch (IOException e) {
			SetLastError(ERR_IO_ERROR);
			AddExceptionLog("HTTP", e);
			return false;
		} catch (InterruptedException e) {
			// An interrupt during the sleep ends the loop without setting an error, and the method
			// returns true with whatever was read.
			AddExceptionLog("HTTP", e);
		}

		return true;
	}


	/**
	 * Reads a body of unknown length byte for byte until end of stream.
	 * Failures here leave mErrorCode unchanged.
	 */
	private boolean HttpChunkRecv() {
		// is実装準備
		byte[] bytes = new byte[8192];
		int dataLen = 0;

		boolean isEnd = false;

		AddLog("HTTP", "*** HttpChunkRecv() *******");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if(mIn == null) {
			AddLog("HTTP", "!!! error mIn == null !!!");
			return false;
		}

		try { // 受信
			do {
				// Each read yields up to 8192 bytes, which are appended to baos; the loop ends
				// only when read returns -1.
				dataLen = mIn.read(bytes);
				if(dataLen < 0) {
					AddLog("HTTP", "data == null. isEnd=true");
					isEnd = true;
				}

				if (!isEnd) {
					AddLog("HTTP", dataLen + " byte read.");

					// バッファに書き込み
					baos.write(bytes, 0, dataLen);
				}

				// Canceled確認は、このループの中に入れることはできない。
				// isEndの時にしか0Byteが入ってこず、そこに至るまでに複雑な中止ロジックを入れる必要がある。

				// 一応
				Thread.sleep(1);
			} while( !isEnd ); // ループ

			// The collected bytes replace mRecvBuffer as an exact-size array, and
			// mReceivedDataLength is set to that size rather than added to.
			mRecvBuffer = null;
			// 受信バッファ作成
			mRecvBuffer = baos.toByteArray();
			mReceivedDataLength = baos.size();
			baos.reset(); //ここでリセットしないとエラーの戻り値時に多重加算されてしまう
			baos.close();
		} catch(IOException e) {
			AddExceptionLog("HTTP", e);
			return false;
		} catch (InterruptedException e) {
			AddExceptionLog("HTTP", e);
		}

		return true;
	}

	protected boolean HttpRecv() {
		AddLog("HTTP", "--- HttpRecv() ----------------------------------");

		try {
			// getResponseCode reads the status line, so the status is stored even when
			// IsValidResponse then rejects it.
			mHttpStatusCode = mConnection.getResponseCode();
			if(!IsValidResponse(mHttpStatusCode)) {
				// 値が不正の場合はエラー
				AddLog("HTTP", "Wrong Response Code !");
				return false;
			}
		} catch(IOException e) {
			SetLastError(ERR_UNKNOWN);
			AddExceptionLog("HTTP", e);
			return false;
		}

		// -1 when the server gives no length, e.g. with chunked transfer. That case reads until
		// end of stream.
		int dataSize = mConnection.getContentLength();

		// データが大きいなら一工夫が必要
		try { // 受信
			// ダウンロード
			mIn = new BufferedInputStream( mConnection.getInputStream() );

			if(dataSize < 0 ) {
				// Chunk Encoding対応
				mReader = new BufferedReader( new InputStreamReader(mConnection.getInputStream()));
			}
		} catch(IOException e) {
			SetLastError(ERR_IO_ERROR);
			AddExceptionLog("HTTP", e);
			return false;
		}

		// A negative length selects the read-to-end path; zero or more selects the fixed buffer in
		// HttpRecvData.
		if(dataSize < 0) {
			// Chunk Encoding対応
			return HttpChunkRecv();

		} else {
			return HttpRecvData(dataSize);
		}
	}
	// スレッド処理中。ここからpublic void run() が終了するまで。
	protected int SendRequestThread() {
		// The steps run in order and stop at the first failure with -1. The failing step has
		// already set the error code, except for failures inside HttpChunkRecv.
		synchronized(this) {
			AddLog("HTTP", "SendRequestThread()");

			// HTTP的な設定をする(Mime type、バージョン、パラメータ値等々)
			if(!SetupConnection(mReadTimeoutMsec)) {
				AddLog("HTTP", "SetupConnect() error !");
				return -1;
			}

			// C/Sに接続する
			if(!HttpConnect()) {
				AddLog("HTTP", "HttpConnect() error !");
				return -1;
			}

			// Logging only; these calls run after connect, so the response headers and status are
			// available.
			PrintHeaders();
			PrintConnectionData();

			// HTTP受信
			if(!HttpRecv()) {
				AddLog("HTTP", "HttpRecv() error !");
				return -1;
			}

			AddLog("HTTP", "--- SendRequestThread() done. --------------");
		}

		return 0;
	}
	// スレッド処理ここまで。

	private void CloseConnection() {
		AddLog("HTTP", "CloseConnection()");
		// Closes the input and error streams before disconnecting. getInputStream throws on an
		// error status, for example, and the caught exceptions are only logged, so disconnect
		// still runs.
		if(mConnection != null) {
			// InputStream / ErrorStream 閉じる
			try {
				if( mConnection.getInputStream() != null ) {
					mConnection.getInputStream().close();
					AddLog("HTP", "mConnection.getInputStream().close() done.");
				}
			} catch (IOException e1) {
				AddExceptionLog("HTTP", e1);
			} catch (NullPointerException e) {
				AddExceptionLog("HTTP", e);
			} catch (IllegalStateException e) {
				AddExceptionLog("HTTP", e);
			}

			try {
				if( mConnection.getErrorStream() != null ) {
					mConnection.getErrorStream().close();
					AddLog("HTTP", "mConnection.getErrorStream().close() done.");
				}
			} catch (IOException e1) {
				AddExceptionLog("HTTP", e1);
			} catch (NullPointerException e) {
				AddExceptionLog("HTTP", e);
			} catch (IllegalStateException e) {
				AddExceptionLog("HTTP", e);
			}
			mConnection.disconnect();
			// Clearing mConnection makes GetContentLength return -1 and GetContentEncoding return
			// "", and makes a repeated call do nothing.
			mConnection = null;
			AddLog("HTTP", "CloseConnection() mConnection.");
		}
	}

}
