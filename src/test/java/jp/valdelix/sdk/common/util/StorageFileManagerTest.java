/*
 * Checks StorageFileManager.getFile, which downloads a URL into the cache directory under a
 * relative path and reports the cache path through a handler. Within the expire term, repeat calls
 * are answered from disk with no request. After the term a new download happens and the term
 * starts again. A 404, or a target path that is a directory, reports failure.
 */
package jp.valdelix.sdk.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import jp.valdelix.sdk.common.LocalHttpServer;
import jp.valdelix.sdk.common.ValdelixSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageFileManagerTest {

    private LocalHttpServer server;

    @Before
    public void setUp() throws Exception {
        ValdelixSettings.setContext(RuntimeEnvironment.getApplication());
        StorageFileManager.Initialize();
        server = new LocalHttpServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // the cache path of the file, or "failed"
    private static String getFile(String url, String path) throws Exception {
        // Stays null until one of the callbacks fires, which is what idleUntil polls.
        AtomicReference<String> result = new AtomicReference<>();
        StorageFileManager.getFile(url, path, new StorageFileManager.StorageManagerHandler() {
            @Override
            public void onFinished(String targetfile, String cachepath) {
                result.set(cachepath);
            }

            @Override
            public void onFailed(String targetfile, Exception error) {
                result.set("failed");
            }
        });
        LocalHttpServer.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void getFileServesFromCacheUntilTheTermEnds() throws Exception {
        byte[] image = {1, 2, 3, 4};
        server.answer("/img/a.png", 200, image);
        String url = server.baseUrl + "/img/a.png";
        // A two-second term: the first two calls fall inside it, and the 2.1-second sleep below
        // crosses it.
        StorageFileManager.setCacheExpireTerm(2);

        String path = getFile(url, "res/a.png");
        assertArrayEquals(image, Files.readAllBytes(Paths.get(path)));
        assertEquals(path, getFile(url, "res/a.png"));
        // One request for two calls, so the second call was served from the cache.
        assertEquals(1, server.received.size());
        Thread.sleep(2100);
        assertEquals(path, getFile(url, "res/a.png"));
        // Past the term the server is asked again (the count goes from 1 to 2), and the same cache
        // path is returned.
        assertEquals(2, server.received.size());
        // fetched again, it is cached again
        assertEquals(path, getFile(url, "res/a.png"));
        assertEquals(2, server.received.size());

        // No context is registered for this path, so the server answers 404 and onFailed runs.
        assertEquals("failed", getFile(server.baseUrl + "/missing.png", "res/missing.png"));
        // a file that cannot be written (its path is a folder) is a failure alone, and not cached
        assertEquals("failed", getFile(url + "?b", "res"));
        // cacheFileExists gives null for a URL that has no cache entry.
        assertNull(StorageFileManager.cacheFileExists(url + "?b"));
    }
}
