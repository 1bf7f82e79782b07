/*
 * Checks that reopening a DiskLruCache on the same directory recovers only committed entries. A
 * committed three-byte value keeps its length, and the cache size is 3. An edit whose stream was
 * written but never committed is not readable after reopening, and its temporary file is deleted.
 */
package com.draratix.android.sdk.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;

public class DiskLruCacheTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reopenKeepsCommittedValuesAndDropsUnfinishedEdits() throws Exception {
        File dir = folder.getRoot();
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 0);
        DiskLruCache.Editor editor = cache.edit("kept");
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(new byte[] {1, 2, 3});
        }
        editor.commit();
        // This editor is neither committed nor aborted, so the reopen below finds an unfinished
        // edit for this key.
        try (OutputStream out = cache.edit("unfinished").newOutputStream(0)) {
            out.write(9);
        }

        DiskLruCache reopened = DiskLruCache.open(dir, 1, 1, 0);
        assertEquals(3L, reopened.get("kept").getLength(0));
        assertEquals(3L, reopened.size());
        assertNull(reopened.get("unfinished"));
        assertFalse(new File(dir, "unfinished.0.tmp").exists());
    }
}
