/*
 * Checks three things: a value cached with a one-second term is gone after 1.1 seconds, a value
 * set without a term is still there, and removeAllCache empties what is left.
 */
package jp.valdelix.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ValdelixCacheTest {

    @Test
    public void valueStaysUntilItsTermEndsAndRemoveAllEmpties() throws Exception {
        ValdelixCache.setCache("short", "a", 1);
        ValdelixCache.setCache("default", "b");
        assertEquals("a", ValdelixCache.getCache("short"));
        Thread.sleep(1100);
        assertNull(ValdelixCache.getCache("short"));
        assertEquals("b", ValdelixCache.getCache("default"));
        ValdelixCache.removeAllCache();
        assertNull(ValdelixCache.getCache("default"));
    }
}
