/*
 * Tests the disk cache helper's calls for putting, appending, reading, measuring, removing and
 * clearing. Each call runs on its own named worker thread, because the helper refuses calls made
 * from any other thread. Every test first clears the cache on the disk thread. It then gets the
 * SDK helper instance, which reopens the cache, and polls until the helper reports that it is
 * initialized. The `on` helper starts a fresh thread for each call and waits at most five seconds
 * for the result, so a call that hangs fails the test instead of blocking it.
 */
package com.draratix.android.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.management.UnixOperatingSystemMXBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DiskLruCacheHelperTest {

    /**
     * The thread names are the only thing that differs between these workers. The last test shows
     * a put on the disk thread, and a size read on the test thread, both throwing
     * IllegalStateException.
     */
    private static final String DOWNLOAD = "draratix_vast_download_thread";
    private static final String DISK = "draratix_disk_io_thread";

    private Context context;

    /**
     * Anything the call throws comes back wrapped in ExecutionException from get. A call that runs
     * longer than five seconds throws TimeoutException instead.
     */
    private static <T> T on(String threadName, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, threadName).start();
        return task.get(5, TimeUnit.SECONDS);
    }

    @Before
    public void startWithEmptyCache() throws Exception {
        // Clearing must run first so that the previous test's entries are gone. The first test
        // shows that clearing also leaves the helper uninitialized, so the loop below waits for
        // the cache to reopen.
        on(DISK, () -> {
            DiskLruCacheHelper.clearAllCache();
            return null;
        });
        context = RuntimeEnvironment.getApplication();
        DraraTixHelper.getInstance(context, "distributor", "property", "user");
        // Polls every 5 ms and fails with "cache not opened" once 5000 ms have passed.
        long deadline = System.currentTimeMillis() + 5000;
        while (!DiskLruCacheHelper.isInitialized()) {
            assertTrue("cache not opened", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    @Test
    public void cacheCallsWorkOnTheirThreads() throws Exception {
        assertTrue(on(DOWNLOAD, () -> DiskLruCacheHelper.putToDiskCache("video", new byte[] {1, 2, 3})));
        assertTrue(on(DOWNLOAD, () -> DiskLruCacheHelper.putToDiskCache("video", new ByteArrayInputStream(new byte[] {4, 5}), true)));
        // Three bytes put, then two bytes appended, give the length 3 + 2 = 5. The append flag
        // keeps the earlier bytes instead of replacing them.
        assertEquals(5L, (long) on(DOWNLOAD, () -> DiskLruCacheHelper.getLength("video")));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, on(DISK, () -> DiskLruCacheHelper.getFromDiskCache("video")));
        assertTrue(on(DISK, () -> DiskLruCacheHelper.containsKeyDiskCache("video")));
        assertEquals(5L, (long) on(DISK, DiskLruCacheHelper::getSize));
        // The file at the returned path holds the same 5 bytes, so the stored value is exactly the
        // joined data.
        assertEquals(5L, new File(DiskLruCacheHelper.getFilePathDiskCache("video", context)).length());

        on(DISK, () -> {
            DiskLruCacheHelper.removeFromDiskCache("video");
            return null;
        });
        assertFalse(on(DISK, () -> DiskLruCacheHelper.containsKeyDiskCache("video")));
        // The size falls back to 0 after the only key is removed.
        assertEquals(0L, (long) on(DISK, DiskLruCacheHelper::getSize));

        assertTrue(on(DOWNLOAD, () -> DiskLruCacheHelper.putToDiskCache("image", new byte[] {6})));
        on(DISK, () -> {
            DiskLruCacheHelper.clearAllCache();
            return null;
        });
        // After clearing, the value's file is gone and the helper is uninitialized. A read then
        // returns null rather than throwing.
        assertFalse(new File(DiskLruCacheHelper.getFilePathDiskCache("image", context)).exists());
        assertFalse(DiskLruCacheHelper.isInitialized());
        assertNull(on(DISK, () -> DiskLruCacheHelper.getFromDiskCache("image")));
    }

    @Test
    public void failedPutReleasesTheKeyForTheNextPut() throws Exception {
        // Appending to a key that has no value yet fails after its editor was opened.
        assertFalse(on(DOWNLOAD, () -> DiskLruCacheHelper.putToDiskCache("video", new ByteArrayInputStream(new byte[] {1}), true)));

        // This put only succeeds if the failed append above released the editor it opened for
        // "video".
        assertTrue(on(DOWNLOAD, () -> DiskLruCacheHelper.putToDiskCache("video", new byte[] {7})));
        assertArrayEquals(new byte[] {7}, on(DISK, () -> DiskLruCacheHelper.getFromDiskCache("video")));
    }

    @Test
    public void containsKeyClosesTheFilesItOpens() throws Exception {
        assertTrue(on(DOWNLOAD, () -> DiskLruCacheHelper.putToDiskCache("video", new byte[] {1})));
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        // Counts open file descriptors before and after 100 contains checks. If each call leaked
        // one descriptor, the difference would be near 100; the bound of 50 leaves room for
        // descriptors opened elsewhere.
        long opened = on(DISK, () -> {
            long before = os.getOpenFileDescriptorCount();
            for (int i = 0; i < 100; i++) {
                assertTrue(DiskLruCacheHelper.containsKeyDiskCache("video"));
            }
            return os.getOpenFileDescriptorCount() - before;
        });
        assertTrue("open files: " + opened, opened < 50);
    }

    @Test
    public void callsOffTheirThreadAreRefused() throws Exception {
        try {
            // The IllegalStateException is thrown in the worker thread, so it arrives as the cause
            // of ExecutionException.
            on(DISK, () -> DiskLruCacheHelper.putToDiskCache("video", new byte[] {1}));
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        try {
            // Called directly on the test thread, without `on`, so no named worker is involved.
            DiskLruCacheHelper.getSize();
            fail();
        } catch (IllegalStateException expected) {
            // The test runs on the main thread.
        }
    }
}
