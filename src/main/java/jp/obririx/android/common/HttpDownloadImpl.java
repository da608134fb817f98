/*
 * Downloads an HTTP response body into a temporary file and renames it to its final path once
 * complete, resuming from bytes already on disk. SendRequest first measures any existing temp
 * file, which sets mReceivedDataLength and may mark the download as already complete.
 * SendRequestThread then either only renames, or connects and calls HttpRecv. A nonzero received
 * length becomes a Range header, and HttpRecv appends to the temp file only when the server
 * answers 206 Partial Content; otherwise it restarts from zero.
 */
package jp.obririx.android.common;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class HttpDownloadImpl extends HttpImpl
{
    /**
     * 24 hours in milliseconds (1000*60*60*24 = 86,400,000); the constructor puts it in place of
     * the base read timeout so that long transfers are not cut short.
     */
    static final int DOWNLOAD_READ_TIMEOUT_MSEC = 1000 * 60 * 60 * 24;
    static final String TMP_FILE_SUFFIX = ".downloadtmp";

    /**
     * Expected final size in bytes; 0 or less means unknown, which disables the already-downloaded
     * check and sends an open-ended Range.
     */
    long                mAssumedFileSize;

    String              mFilePath;
    String              mTmpFilePath;
    String              mFileName;
    String              mFullFileName;
    String              mExt;
    /**
     * Polled in the receive loop after each read; SendRequest clears it before every request.
     */
    boolean             mIsDownloadStop;
    /**
     * Set by CheckTmpFile when the temp file is at least the assumed size; SendRequestThread then
     * skips the network and only renames.
     */
    boolean             mAlreadyDownloaded;

    DataInputStream     mDataInStream;
    DataOutputStream    mDataOutStream;


    public HttpDownloadImpl(
        String filePath,
        String  tmpFilePath,
        String  fileName,
        String  ext,
        long    fileSize,
        boolean useLog )
    {
        super(useLog);

        AddLog("HTTPDL", "+++ HttpDownloadImpl() +++");
        AddLog("HTTPDL", "tmpFilePath : " + tmpFilePath);
        AddLog("HTTPDL", "fileName    : " + fileName);
        AddLog("HTTPDL", "fileSize    : " + fileSize);

        mFilePath           = filePath;
        mFileName           = fileName;
        mFullFileName       = null;
        mExt                = ext;
        mTmpFilePath        = tmpFilePath;
        mAlreadyDownloaded  = false;
        mIsDownloadStop     = false;

        mReadTimeoutMsec = DOWNLOAD_READ_TIMEOUT_MSEC;

        mAssumedFileSize    = fileSize;

        mDataInStream       = null;
        mDataOutStream      = null;
    }


    @Override
    public int SendRequest(String  urlAsString,
                           boolean zipAccept,
                           String  cookie,
                           byte[]  data,
                           boolean isPost)
    {
        AddLog("HTTPDL", "--- SendRequest() ---------------------------");

        mIsDownloadStop = false;
        // Must run before the base request starts, because it sets mReceivedDataLength, which
        // drives the Range header and the choice of append mode in HttpRecv.
        CheckTmpFile();

        return super.SendRequest(urlAsString, zipAccept, cookie, data, isPost );
    }

    public void
    SetFilePath( String filePath )
    {
        mFilePath = null;
        mFilePath = filePath;

        // mkdir creates only the last path element, so a directory whose parent is missing is not
        // made here; MakeDirectory tries again before receiving.
        if( filePath != null )
        {
            File tmpFile = new File( filePath );
            if( !tmpFile.exists() )
            {
                tmpFile.mkdir();
            }
        }
    }

    public void
    SetTmpFilePath( String filePath )
    {
        mTmpFilePath = null;
        mTmpFilePath = filePath;

        if( filePath != null )
        {
            File tmpFile = new File( filePath );
            if( !tmpFile.exists() )
            {
                tmpFile.mkdir();
            }
        }
    }

    /**
     * The temp name and the final name both derive from these values, so a change takes effect at
     * the temp-file check of the next SendRequest.
     */
    public void
    SetFileName( String fileName, String ext )
    {
        mFileName = null;
        mFileName = fileName;

        mExt = null;
        mExt = ext;
    }


    // Download対応
    @Override
    protected boolean
    //-------------------------------------------
    HttpRecv()
    {
        AddLog("HTTPDL", "--- HttpRecv() ----------------------------------");

        try
        {
            mHttpStatusCode = mConnection.getResponseCode();
            // A status that IsValidResponse rejects ends the download before any file is opened.
            if( !IsValidResponse( mHttpStatusCode ))
            {
                AddLog("HTTPDL", "Wrong Response Code !");
                return false;
            }
        }
        catch(IOException e)
        {
            SetLastError( ERR_IO_ERROR );
            AddExceptionLog( "HTTP", e );
            return false;
        }

        // The directories must exist before FileOutputStream can create the temp file.
        MakeDirectory();

        mIn           = null;
        mDataInStream = null;
        mDataOutStream = null;

        if( mReceivedDataLength > 0 )
        {
            // 既に存在しているときは一度ファイルを削除してやり直し
            if( GetStatusCode() != HttpURLConnection.HTTP_PARTIAL )
            {
                // A server that ignores Range sends the full body instead of 206, so appending
                // would duplicate data; for example, with 1000 bytes on disk and a 200 reply, the
                // count resets to 0, the temp file is deleted and the body is written from the
                // start.
                mReceivedDataLength = 0;

                String tmpFileName = GenerateTmpFileName();

                File file = new File( tmpFileName );
                file.delete();

                String msg = tmpFileName + "deleted.";
                AddLog("HTTPDL", msg);
            }
        }

        try
        {
            mDataInStream = new DataInputStream( mConnection.getInputStream() );

            // True only when resuming after a 206 reply; false truncates any existing temp file.
            boolean appendFlag = (mReceivedDataLength > 0);

            String tmpFileName = GenerateTmpFileName();

            String msg = "tmpFileName : " + tmpFileName;
            AddLog("HTTPDL", msg);

            msg = "appendFlag  : " + appendFlag;
            AddLog("HTTPDL", msg);

            mDataOutStream
                = new DataOutputStream(
                    new BufferedOutputStream(
                        new FileOutputStream( tmpFileName, appendFlag ) ));

            int bufferSize = 1024 * 2048;   // 2MB

            byte[] buffer = new byte[ bufferSize ];

            // 受信処理
            boolean isLoop      = true;
            int     readByte    = 0;
            int     pureRecvByte= 0;

            // Holds the last whole second in which progress was logged, so progress is logged at
            // most once per second when logging is on.
            long lastLogTime = 0;

            while(isLoop)
            {
                if (mDataInStream != null)
                {
                    readByte = mDataInStream.read( buffer );
                }

                // 受信完了
                if( -1 == readByte )
                {
                    AddLog("HTTPDL", "pureRecvByte="+pureRecvByte);
                    AddLog("HTTPDL", "receive done.");
                    break;
                }

                // ダウンロード停止
                if( mIsDownloadStop )
                {
                    // Checked after a read but before the write, so the chunk just read is not
                    // written; the rename below still runs.
                    AddLog("HTTPDL", "!!! mIsDownloadStop==true !!!");
                    break;
                }

                // 受信データ書き込み
                mDataOutStream.write( buffer, 0, readByte );
                // Flushing after each chunk keeps the file length in step with the counted bytes,
                // which a later resume relies on.
                mDataOutStream.flush();

                // This total includes earlier sessions, while pureRecvByte counts only this
                // connection.
                mReceivedDataLength += readByte;

                pureRecvByte += readByte;

                if( mUseLog )
                {
                    long timeNowForLog = System.currentTimeMillis() / 1000;
                    if ( lastLogTime != timeNowForLog )
                    {
                        AddLog("HTTPDL", "pureRecvByte="+pureRecvByte );
                        lastLogTime = timeNowForLog;
                    }
                }

                // Cancellation is checked after the chunk is written, so bytes already received
                // stay in the temp file for a later resume.
                if( mIsCanceled )
                {
                    AddLog("HTTPDL", "!!! mIsCanceled : true !!!" );
                    break;
                }

            }

            CloseIOStream();
        }
        catch(ProtocolException pe)
        {
            // ProtocolException extends IOException, so it is caught first to map it to
            // ERR_UNKNOWN rather than ERR_IO_ERROR.
            SetLastError( ERR_UNKNOWN );
            AddExceptionLog( "HTTP", pe );
            CloseIOStream();
            return false;
        }
        catch(IOException ioe)
        {
            SetLastError( ERR_IO_ERROR );
            AddExceptionLog( "HTTP", ioe );
            CloseIOStream();
            return false;
        }


        // A cancel leaves the temp file under its temporary name, without renaming it.
        if(mIsCanceled)
        {
            SetLastError( ERR_CANCELED );
            return false;
        }

        // 処理終了
        if( !RenameDownloadedFile() )
            return false;

        return true;
    }

    @Override
    protected int
    /*-----------------------------------------------------------------
        -1 でエラー、0 で正常終了
    -----------------------------------------------------------------*/
    SendRequestThread()
    {
        // Holding the instance lock serialises whole request runs on this object.
        synchronized(this)
        {
            //--------------------------------------
            // 既にダウンロード済みの場合はリネームのみ行う
            //--------------------------------------
            if( mAlreadyDownloaded )
            {
                // The network is skipped entirely; only the temp-to-final rename runs.
                if( !RenameDownloadedFile() )
                    return -1;

                return 0;   // 終了
            }

            AddLog("HTTPDL", "SetupConnection()");

            boolean ready = SetupConnection( mReadTimeoutMsec );
            if ( !ready )
            {
                AddLog("HTTPDL", "SetupConnection() !!! error !!!");
                return -1;
            }

            AddLog("HTTPDL", "SetupConnection() done.");

            if( !HttpConnect() )
                return -1;

            PrintHeaders();
            PrintConnectionData();

            AddLog("HTTPDL", "HttpRecv() ...");
            if( !HttpRecv() )
            {
                AddLog("HTTPDL", "HttpRecv() !!! error !!!");
                return -1;
            }

            AddLog("HTTPDL", "--- SendRequestThread() done. --------------");

            return 0;   // 終了
        }
    }


    // Called by SetupConnection before a POST body is written, while headers can still be set.
    @Override
    protected void
    SetExtraRequestProperty()
    {
        //--------------------------------------
        // Download の場合は Rangeを指定
        //--------------------------------------
        if( mReceivedDataLength > 0 )
        {
            // For example, 1000 bytes on disk and an assumed size of 5000 send
            // "bytes=1000-5000"; with no assumed size, "bytes=1000-".
            mConnection.setRequestProperty(
                "Range",
                String.format( mAssumedFileSize > 0 ? "bytes=%d-%d" : "bytes=%d-", mReceivedDataLength, mAssumedFileSize ) );
        }

        PrintRequestProperty();
    }


    private String
    GenerateFileName()
    {
        // Plain concatenation with no separator added, so mFilePath needs a trailing separator:
        // "/dl/" + "data" + "." + "bin" gives "/dl/data.bin", and a null ext gives "/dl/data".
        String fileName = mFilePath + mFileName;
        if( mExt != null )
        {
            fileName += "." + mExt;
        }

        return fileName;

    }

    private String
    GenerateTmpFileName()
    {
        // Depends on mFileName but not on mExt; for example, "data" under "/tmp/" becomes
        // "/tmp/data.downloadtmp".
        String fileName = mTmpFilePath + mFileName + TMP_FILE_SUFFIX;
        return fileName;
    }


    private void
    CheckTmpFile()
    {
        String tmpFileName = GenerateTmpFileName();

        File tmpFile = new File( tmpFileName );

        boolean isExist = tmpFile.exists();

        String msg = tmpFileName + " isExist? : " + (isExist?"YES":"NO");
        AddLog("HTTPDL", msg);

        if( isExist )
        {
            //--------------------------------------
            // TMPがAssumed以上のサイズならダウンロード済み
            //--------------------------------------
            mReceivedDataLength = (int)tmpFile.length();

            AddLog("HTTPDL", "mASssumedFileSize:"+mAssumedFileSize);
            AddLog("HTTPDL", "file.length      :"+tmpFile.length());
            // For example, a 5000-byte temp file with an assumed size of 5000 counts as complete;
            // with an assumed size of 0 it never does and is resumed instead.
            if( mAssumedFileSize > 0 && mReceivedDataLength >= mAssumedFileSize )
            {
                mAlreadyDownloaded = true;

                AddLog("HTTPDL", "already downloaded.");
            }
        }
    }

    private void
    CloseIOStream()
    {
        try
        {
            // Each stream is set to null once it is closed, so a second call does nothing; an
            // IOException is only logged.
            if ( mDataInStream != null )
            {
                mDataInStream.close();
                mDataInStream = null;
                AddLog("HTTPDL", "mDataInStream.close()");
            }
            if ( mDataOutStream != null )
            {
                mDataOutStream.flush();
                mDataOutStream.close();
                mDataOutStream = null;
                AddLog("HTTPDL", "mDataOutStream.close()");
            }
        }
        catch(IOException e)
        {
            AddExceptionLog( "HTTP", e );
        }
    }


    private boolean
    RenameDownloadedFile()
    {
        // Records the final path in mFullFileName whether or not the rename succeeds.
        mFullFileName = GenerateFileName();
        String tmpFileName = GenerateTmpFileName();

        String msg = "mFullFileName:[" + mFullFileName + "]";
        AddLog("HTTPDL", msg);

        msg =        "tmpFileName  :[" + tmpFileName + "]";
        AddLog("HTTPDL", msg);

        File temp = new File( tmpFileName );
        File dlFile = new File( mFullFileName );

        boolean isExist = dlFile.exists();
        // Any existing final file is deleted first. A failed rename is an I/O error (code 2).
        if( isExist ) dlFile.delete();

        // If renameTo returns false, the temp file keeps its temporary name.
        boolean ret = temp.renameTo( dlFile );

        msg = "Rename [" + tmpFileName + "] -> [" + mFullFileName + "]";
        AddLog("HTTPDL", msg);
        msg = "Rename ret=" + ret;
        AddLog("HTTPDL", msg);
        if( !ret ) SetLastError( ERR_IO_ERROR );
        return ret;
    }


    private void
    MakeDirectory()
    {
        // Creates the final and temp directories one level each and logs the mkdir result; an
        // existing directory is left as it is.
        File dst = new File( mFilePath );
        if( !dst.exists() )
        {
            boolean ret = dst.mkdir();

            String msg = "mkdir [" + mFilePath + "] ret=" + ret;
            AddLog("HTTPDL", msg);
        }

        File tmp = new File( mTmpFilePath );
        if( !tmp.exists() )
        {
            boolean ret = tmp.mkdir();

            String msg = "mkdir [" + mTmpFilePath + "] ret=" + ret;
            AddLog("HTTPDL", msg);
        }
    }
}
