/*
 * Runs on its own thread, starting a logcat process that prints only one tag at info priority or
 * higher and silences all other tags, then reads its output line by line. Each line containing
 * this process's id as text is appended to a per-day file in a UBSAN folder under the app's files
 * directory. The loop ends when logcat's output ends or a read fails, and the reader is closed
 * either way.
 */
package jp.obririx.pesactionmobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SaveUBSANLog extends Thread{

    /**
     * The context is only read in run, once a matching line arrives, to find the files directory.
     */
    public SaveUBSANLog(Context context) {
        this.context = context;
    }

    public void run()
    {
        BufferedReader reader = null;
        try
        {
            // The pid in decimal is matched as a substring of each logcat line, not parsed from a
            // field.
            String proc_id = Integer.toString(android.os.Process.myPid());
            String tag = "jp.obririx.pesrtsobt:I";
            Process process = Runtime.getRuntime().exec ( new String[]{ "logcat", tag, "*:S" } );

            if (process != null)
            {
                reader = new BufferedReader( new InputStreamReader ( process.getInputStream() ), 1024 );

                String log;
                for (;;)
                {
                    // Blocks until logcat prints a line, so the thread idles while nothing is
                    // logged.
                    log = reader.readLine();
                    // The end of the stream means logcat has ended, and so does the thread. On an
                    // empty line it waits one second and reads again.
                    if (log == null) break;
                    if (log.length() == 0)
                    {
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                    else
                    {
                        // Only keep lines logged by this process
                        if (log.indexOf(proc_id) != -1)
                        {
                            FileWriter fw = null;

                            File dir = new File(context.getFilesDir(), "UBSAN");
                            // Called for each kept line; the result is ignored, so an existing
                            // folder is no problem.
                            dir.mkdir();

                            try
                            {
                                Calendar cal = Calendar.getInstance();
                                if (cal != null)
                                {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                                    // The yyyyMMdd stamp is taken for each line, so a new file
                                    // starts once the local date changes.
                                    File file = new File(dir, "UBSANlog_" + dateFormat.format(cal.getTime()) + ".txt");
                                    // Append mode keeps the earlier lines of the same day; the
                                    // file is opened and closed for each line.
                                    fw = new FileWriter(file, true);
                                    fw.write(log + "\n");
                                }
                            } catch (IOException e)
                            {
                                // A failed write drops only this line; the loop goes on reading.
                                e.printStackTrace();
                            } finally
                            {
                                if (fw != null)
                                {
                                    try
                                    {
                                        fw.close();
                                    } catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    private Context context;
}
