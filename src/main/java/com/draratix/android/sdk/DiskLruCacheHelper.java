package com.draratix.android.sdk;

import android.content.Context;

import com.draratix.android.sdk.utility.DiskLruCache;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;

/**
 * The helper class to interface with the {@link DiskLruCache} directly.
 */
public class DiskLruCacheHelper {

    private static DiskLruCache diskCache;

    /** The largest number of bytes to buffer. (15k) */
    private static final int MAX_BUFFER_SIZE = 3 * 5 * 1024;

    /**
     * Copy Input stream to output stream.
     * @param is the input stream
     * @param os the output stream
     * @throws IOException in the case of an IO error
     */
    private static void copyStream(final InputStream is, final OutputStream os) throws IOException {
        // Only putToDiskCache calls this, and it runs on the download thread, so the assertion
        // matches that caller.
        Utils.assertRunningOnThreadName("draratix_vast_download_thread");

        // A null source becomes an IOException, which putToDiskCache catches and turns into a
        // false result.
        if (is == null) {
            throw new IOException("Unable to copy from or to a null stream.");
        }
        final byte[] bytes = new byte[MAX_BUFFER_SIZE];
        int read = is.read(bytes);
        // A read may return fewer bytes than the buffer holds, so only the count actually read is
        // written.
        while (read != -1) {
            os.write(bytes, 0, read);
            read = is.read(bytes);
        }
    }

    /**
     * Calls read on an {@link InputStream} until the entire byte array is filled,
     * or {@link InputStream#read(byte[], int, int)} returns -1.
     * @param in the {@link InputStream} to read from
     * @param b the byte array to read into
     * @throws IOException if {@link InputStream#read(byte[], int, int)} throws an {@link IOException},
     * then that exception is re-thrown
     */
    private static void readFully(InputStream in, byte[] b) throws IOException {
        Utils.assertRunningOnThreadName("draratix_disk_io_thread");

        int remaining = b.length;
        int offset = 0;
        int count;
        // A single read may return fewer bytes than asked for. The loop keeps reading until the
        // array is full or the stream ends. If it ends early, the unread tail of the array keeps
        // its zero bytes.
        do {
            count = in.read(b, offset, remaining);
            if (count == -1) {
                break;
            }
            offset += count;
            remaining -= count;
        } while (remaining > 0);
    }

    /**
     * Determine if the disk cache was initialized
     * and ready to use.
     * @return True if it is initialized, false otherwise.
     */
    protected static boolean isInitialized() {
        Utils.assertRunningOnMainThread();

        return diskCache != null;
    }

    /** Creates the {@link DiskLruCache} if it does not exist yet */
    protected static boolean initCache(final Context context) {
        Utils.assertRunningOnThreadName("draratix_disk_io_thread");

        if (context == null) {
            DraraTixLog.e("Unable to create DiskLruCache because context is null");

            return false;
        }

        if (diskCache == null) {
            final File diskCacheDir = getCacheFile(context);
            try {
                // Each entry holds a single value, so every read, write and length lookup in this
                // class uses index 0.
                diskCache = DiskLruCache.open(diskCacheDir, 1, 1, 0);
            } catch (IOException e) {
                DraraTixLog.e("Unable to create DiskLruCache", e);

                return false;
            }
        }

        return true;
    }

    /**
     * Get the cache directory for the cache files
     * @param context the Context
     * @return The cache directory {@link File}
     */
    private static File getCacheFile(Context context) {
        final String dataDir = context.getFilesDir().getPath();

        return new File(dataDir + File.separator + "draratix_cache");
    }

    /** Clears all files stored in the {@link #diskCache} */
    public static void clearAllCache() {
        // Holding the class lock keeps this from running in the middle of putToDiskCache or
        // getLength on the download thread.
        synchronized (DiskLruCacheHelper.class) {
            Utils.assertRunningOnThreadName("draratix_disk_io_thread");

            // The field ends up null whether or not the delete succeeds, so a later initCache
            // opens a fresh cache.
            if (diskCache != null) {
                try {
                    diskCache.delete();
                    diskCache = null;
                } catch (IOException e) {
                    diskCache = null;
                }
            }
        }
    }

    /**
     * Determine if the cache contains the given key.
     * @param key the key to check
     * @return true if the key was found in the cache. False otherwise.
     */
    public static boolean containsKeyDiskCache(String key) {
        Utils.assertRunningOnThreadName("draratix_disk_io_thread");
        if (diskCache == null) {
            DraraTixLog.e("DiskLruCache is null");
            return false;
        }

        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if (snapshot != null) {
                snapshot.close();
            }

            return snapshot != null;

        } catch (Exception e) {
            DraraTixLog.e("Failed to get from DiskLruCache: " + e.getMessage());
            return false;
        }
    }

    /**
     * Get the file path of the given key
     * @param key the key to check
     * @param context the Context
     * @return The file path {@link String}
     */
    public static String getFilePathDiskCache(String key, Context context) {
        // The path is built from the context alone and does not check that the entry exists. The
        // ".0" suffix pairs with value index 0, the only slot used here.
        return getCacheFile(context) + File.separator + key + ".0";
    }

    /**
     * Get a value from the {@link #diskCache} based on the supplied key
     * @param key the key used to fetch the data from the cache
     * @return the data stored in the cache as a byte[] if available. null otherwise.
     */
    public static byte[] getFromDiskCache(String key) {
        Utils.assertRunningOnThreadName("draratix_disk_io_thread");

        byte[] data = null;

        if (diskCache == null) {
            DraraTixLog.e("DiskLruCache is null");
            return data;
        }

        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = diskCache.get(key);
            if (snapshot == null) {
                return data;
            }

            final InputStream inputStream = snapshot.getInputStream(0);
            if (inputStream != null) {
                // The cast assumes the stored value fits in an int.
                data = new byte[(int) snapshot.getLength(0)];

                // Closes underlying stream.
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                try {
                    readFully(bufferedInputStream, data);
                } finally {
                    bufferedInputStream.close();
                }
            }

        } catch (Exception e) {
            DraraTixLog.d("Failed to get key, " + key + ", from DiskLruCache with exception: " + e);
            // A failed read gives null, not a partly filled array.
            data = null;
        } finally {
            // The snapshot is closed on every path, including when the read throws.
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return data;
    }

    /**
     * Get file size for a given url from the {@link #diskCache}
     * @return The file size available in the disk cache. 0 if not available.
     */
    public static long getLength(String key) {
        long length = 0;

        // The lock pairs with putToDiskCache so a length is not read in the middle of a write.
        synchronized (DiskLruCacheHelper.class) {
            Utils.assertRunningOnThreadName("draratix_vast_download_thread");

            if (diskCache == null) {
                DraraTixLog.e("DiskLruCache is null");

                return length;
            }

            DiskLruCache.Snapshot snapshot = null;
            try {
                snapshot = diskCache.get(key);
                if (snapshot != null) {
                    length = snapshot.getLength(0);

                }
            } catch (Exception e) {
                DraraTixLog.e("Failed to get key, " + key + ", from DiskLruCache", e);
            } finally {
                if (snapshot != null) {
                    snapshot.close();
                }
            }
        }

        return length;
    }

    /**
     * Gets the disk cache size
     * @return the size of the disk cache, 0 if it is not initialized
     */
    public static long getSize() {
        Utils.assertRunningOnThreadName("draratix_disk_io_thread");

        if (diskCache != null) {
            return diskCache.size();
        }

        return 0;
    }

    /**
     * Stores a stream of data to the {@link #diskCache}
     * @param key the key identifying the given data
     * @param is the data to be stored
     * @param append true to append the data to the already stored value
     * @return True if the data was persisted. False otherwise.
     */
    public static boolean putToDiskCache(String key, InputStream is, boolean append) {
        boolean result = false;

        // This lock serializes writers with clearAllCache and getLength, which also lock the
        // class.
        synchronized (DiskLruCacheHelper.class) {
            Utils.assertRunningOnThreadName("draratix_vast_download_thread");

            if (diskCache == null) {
                DraraTixLog.e("DiskLruCache is null");

                return false;
            }

            DiskLruCache.Editor editor = null;
            OutputStream out = null;
            boolean copied = false;
            try {
                editor = diskCache.edit(key);
                // This return still runs the finally block below. Because out is null there, the
                // method returns false.
                if (editor == null) {
                    // The missing output stream is logged below.
                    return false;
                }

                // The previously committed value is read first and the new data second, and both
                // are written into the new value. For example, 100 stored bytes plus 50 new bytes
                // produce a 150-byte entry.
                if (append) {
                    is = new SequenceInputStream(editor.newInputStream(0), is);
                }

                out = new BufferedOutputStream(editor.newOutputStream(0));

                copyStream(is, out);
                copied = true;
            } catch (Exception e) {
                DraraTixLog.e("Unable to finish writing to DiskLruCache with exception: " + e.getMessage());
            } finally {
                // A return inside finally replaces whatever the try block returned or threw.
                if (out == null) {
                    DraraTixLog.e("OutputStream is null. key: " + key);

                    // An editor that was opened must be released, or every later edit of the key
                    // finds it locked.
                    if (editor != null) {
                        try {
                            editor.abort();
                        } catch (IOException ex) {
                            // Do nothing.
                        }
                    }

                    return false;
                }
                try {
                    out.flush();
                    out.close();
                    // The commit runs even when the copy threw, but result only becomes true when
                    // the copy finished and no write errors were reported.
                    editor.commit();

                    if (editor.hasErrors()) {
                        DraraTixLog.e("There was an error during writing to the disk. key: " + key);

                        return false;
                    }
                    if (copied) {
                        result = true;
                    }
                } catch (Exception e) {
                    DraraTixLog.e("Unable to put to DiskLruCache with exception: " + e.getMessage());

                    if (editor != null) {
                        try {
                            // A failure while aborting is ignored, and the method still returns
                            // false.
                            editor.abort();
                        } catch (IOException ex) {
                            // Do nothing.
                        }
                    }

                    return false;
                }
            }
        }
        return result;

    }

    /**
     * Stores a byte[] to the {@link #diskCache}
     * @param key the key identifying the given data
     * @param data the data to be stored
     * @return True if the data was persisted. False otherwise.
     */
    public static boolean putToDiskCache(String key, byte[] data) {
        Utils.assertRunningOnThreadName("draratix_vast_download_thread");

        // Wrapping the array lets this overload share the stream path. The call always replaces
        // the stored value rather than appending.
        final InputStream is = new ByteArrayInputStream(data);

        return putToDiskCache(key, is, false);
    }

    /**
     * Remove a value from the cache by it's key.
     * @param key
     *        The key to remove from the cache
     * @throws IOException
     *        Thrown if the removal operation throws an IOException
     */
    public static void removeFromDiskCache(String key) throws IOException {
        Utils.assertRunningOnThreadName("draratix_disk_io_thread");
        if (diskCache != null) {
            diskCache.remove(key);
        } else {
            DraraTixLog.e("DiskLruCache is null");
        }
    }
}
