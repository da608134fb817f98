/*
 * Checks that HttpDownloadImpl writes a response into a file named with ".downloadtmp" in the temp
 * directory and then moves it to the target name. It also checks that a canceled run's partial
 * file makes the next run ask for only the rest with a Range header. Each test drives a
 * LocalServer whose gate holds the reply back until the request has been sent and, where the test
 * needs it, canceled.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpDownloadImplTest {
    /**
     * 5000 bytes is more than the 1000-byte cut that a staged reply sends before it waits, so a
     * canceled run always leaves the file incomplete.
     */
    static final byte[] DATA = LocalServer.pattern(5000);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String dir() {
        return folder.getRoot() + "/dl/";
    }

    String tmp() {
        return folder.getRoot() + "/tmp/";
    }

    /**
     * Starts one download and cancels it before the server replies if asked. It then opens the
     * gate and polls IsEnd every 10 ms for up to ten seconds. A POST carries "id=7" as its body.
     */
    HttpDownloadImpl download(LocalServer server, long size, boolean isPost, boolean cancel) throws Exception {
        HttpDownloadImpl http = new HttpDownloadImpl(dir(), tmp(), "data", "bin", size, false);
        assertEquals(0, http.SendRequest(server.url("/file"), false, null, isPost ? "id=7".getBytes() : null, isPost));
        if (cancel) http.Cancel();
        // The gate opens only after Cancel, so a staged reply cannot run ahead of the cancel.
        server.gate.countDown();
        for (int i = 0; i < 1000 && !http.IsEnd(); i++) Thread.sleep(10);
        assertTrue(http.IsEnd());
        return http;
    }

    @Test
    public void downloadsThroughTheTempFileIntoTheFile() throws Exception {
        try (LocalServer server = new LocalServer((s, ex) -> LocalServer.serve(ex, DATA))) {
            HttpDownloadImpl http = download(server, DATA.length, false, false);
            assertFalse(http.IsError());
            assertEquals(200, http.GetStatusCode());
            assertArrayEquals(DATA, Files.readAllBytes(new File(dir() + "data.bin").toPath()));
            // The temp file is gone once its content has become data.bin.
            assertFalse(new File(tmp() + "data.downloadtmp").exists());
        }
    }

    @Test
    public void aFileThatCannotTakeItsNameIsAnError() throws Exception {
        // The parent directory "no" does not exist, so the finished temp file cannot be moved to
        // its name and the run ends with ERR_IO_ERROR.
        String missing = folder.getRoot() + "/no/dl/";
        try (LocalServer server = new LocalServer((s, ex) -> LocalServer.serve(ex, DATA))) {
            HttpImpl http = HttpImplTest.send(new HttpDownloadImpl(missing, tmp(), "data", "bin", 0, false), server.url("/file"), null, null, false);
            assertTrue(http.IsError());
            assertEquals(HttpImpl.ERR_IO_ERROR, http.GetLastError());
            // the whole temp file stays; the next run only tries the rename again
            http = HttpImplTest.send(new HttpDownloadImpl(missing, tmp(), "data", "bin", DATA.length, false), server.url("/file"), null, null, false);
            assertTrue(http.IsError());
            // Only the first run reached the server. The second was told the full size and sent no
            // request at all.
            assertEquals(1, server.requests);
        }
    }

    /** An interrupted run leaves part of the file in the temp file; the next run asks only for the rest. */
    void resumes(long size, boolean isPost, String range) throws Exception {
        try (LocalServer server = new LocalServer((s, ex) -> {
            // The first request gets a reply that stops after 1000 bytes until hold opens. Later
            // requests get Range-aware replies from serve.
            if (s.requests == 1) s.staged(ex, DATA, 1000);
            else LocalServer.serve(ex, DATA);
        })) {
            HttpDownloadImpl first = download(server, size, isPost, true);
            assertEquals(HttpImpl.ERR_CANCELED, first.GetLastError());
            // Releasing hold lets the first handler finish writing to a connection that the client
            // has already dropped.
            server.hold.countDown();
            File part = new File(tmp() + "data.downloadtmp");
            long kept = part.length();
            // How many bytes landed before the cancel depends on timing, so only the bounds are
            // fixed.
            assertTrue(kept > 0 && kept <= 1000);
            assertFalse(new File(dir() + "data.bin").exists());

            HttpDownloadImpl second = download(server, size, isPost, false);
            // For example, with 800 bytes kept, a GET with unknown size sends "bytes=800-", and a
            // POST told the size 5000 sends "bytes=800-5000".
            assertEquals(String.format(range, kept), server.header("Range"));
            assertEquals(206, second.GetStatusCode());
            assertFalse(second.IsError());
            assertArrayEquals(DATA, Files.readAllBytes(new File(dir() + "data.bin").toPath()));
        }
    }

    @Test
    public void getResumesWithRangeWhenTheSizeIsUnknown() throws Exception {
        resumes(0, false, "bytes=%d-");
    }

    @Test
    public void postResumesWithRangeUpToTheAssumedSize() throws Exception {
        resumes(DATA.length, true, "bytes=%d-" + DATA.length);
    }
}
