/*
 * Runs SaveUBSANLog as a thread over a prepared device log and waits for it to terminate. It then
 * checks that today's file under the app's UBSAN folder holds only the line that has both this
 * process's pid and the matching tag. Lines with another pid or another tag are dropped.
 */
package jp.obririx.pesactionmobile;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class SaveUBSANLogTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void copiesThisProcessLinesOfItsTagIntoTheDaysFile() throws Exception {
        // Robolectric reports this value as the pid of this process. The kept line's 4321 column
        // must match it, and the second line's 9876 must not.
        ShadowProcess.setPid(4321);
        String kept = "12-17 10:00:00.000  4321  4330 I jp.obririx.pesrtsobt: runtime error: shift exponent";
        // The device log, which the logcat stand-in on the test's PATH reads
        Files.write(Paths.get(System.getenv("LOGCAT_BUFFER")), Arrays.asList(kept,
                "12-17 10:00:00.001  9876  9880 I jp.obririx.pesrtsobt: another process",
                "12-17 10:00:00.002  4321  4330 I OtherTag: another tag"));
        SaveUBSANLog thread = new SaveUBSANLog(context);
        // As a daemon thread, a run that never ends cannot keep the JVM alive after the join times
        // out.
        thread.setDaemon(true);
        thread.start();
        // The logcat stand-in ends at the log's end, and so does the thread
        thread.join(10000);
        // Checked before reading the file, so a thread that is still running fails here rather
        // than on a partly written file.
        assertEquals(Thread.State.TERMINATED, thread.getState());
        File day = new File(context.getFilesDir(), "UBSAN/UBSANlog_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".txt");
        assertEquals(Collections.singletonList(kept), Files.readAllLines(day.toPath()));
    }
}
