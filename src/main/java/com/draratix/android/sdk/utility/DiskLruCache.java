/*
 * Stores file-backed entries and treats the journal as the record of truth: open replays it and
 * then rewrites it in compact form. Writes go through an Editor from edit; commit or abort leads
 * to completeEdit, which moves temp files into place, updates size, appends a journal line and
 * evicts old entries. get returns a Snapshot of open streams that the caller must close. Every
 * public entry point locks on the cache, and each journal line is flushed as it is written.
 */
package com.draratix.android.sdk.utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A cache of files in one directory. Each key holds {@code valueCount} values; value i of a key is
 * the file {@code <key>.i}, written first to {@code <key>.i.tmp} while an edit is open. Once the
 * values pass {@code maxSize} bytes, the least recently used entries are removed; a maxSize of 0
 * sets no limit. Every change is appended to a journal, from which {@link #open} rebuilds the cache.
 */
public final class DiskLruCache {

    private static final String JOURNAL = "journal";
    /**
     * Journal line words: CLEAN with the key and one length per value, DIRTY when an edit opens,
     * REMOVE, and READ for an access.
     */
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /**
     * The first journal line holds format 1, the app version and the value count, so appVersion 3
     * with 2 values gives DiskLruCache 1 3 2; any mismatch makes open discard the cache.
     */
    private final String header;
    /** In access order, so the first entry is the least recently used. */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>(0, 0.75f, true);
    /**
     * The sum of every entry's recorded value lengths, in bytes; every rename and removal updates
     * it.
     */
    private long size;
    /**
     * The append-mode writer that rebuildJournal opens; null until open finishes.
     */
    private Writer journal;

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.header = "DiskLruCache 1 " + appVersion + " " + valueCount;
    }

    /**
     * Opens the cache in the directory, creating it if needed. A journal written for another
     * appVersion or valueCount, or one that cannot be read, empties the directory.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        final DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        // mkdirs fails when the path exists as a plain file.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        try {
            cache.readJournal();
        } catch (IOException | RuntimeException e) {
            cache.entries.clear();
            deleteContents(directory);
        }
        // Recomputed from the replayed lengths; with 2 values, entries with lengths 100 20 and 300
        // 0 give 420.
        cache.size = 0;
        for (Entry entry : cache.entries.values()) {
            for (long length : entry.lengths) {
                cache.size += length;
            }
        }
        // Compacts the journal to one CLEAN line per entry, in access order, so the next replay
        // restores the same eviction order; older DIRTY and READ lines are gone after this.
        cache.rebuildJournal();
        return cache;
    }

    private void readJournal() throws IOException {
        final File file = new File(directory, JOURNAL);
        // No journal means a new cache, with nothing to replay.
        if (!file.exists()) {
            return;
        }
        final Set<String> dirty = new HashSet<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            // readLine gives null for an empty file, which also fails this check.
            if (!header.equals(reader.readLine())) {
                throw new IOException("Journal of another cache");
            }
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Keys must contain no spaces, since each line is split on spaces.
                final String[] parts = line.split(" ");
                final String key = parts[1];
                // A CLEAN line must carry exactly valueCount lengths, such as CLEAN k 10 20 for
                // two values; it marks the entry readable and settles any earlier DIRTY line for
                // the key.
                if (CLEAN.equals(parts[0]) && parts.length == 2 + valueCount) {
                    final Entry entry = entryFor(key);
                    for (int i = 0; i < valueCount; i++) {
                        entry.lengths[i] = Long.parseLong(parts[2 + i]);
                    }
                    entry.readable = true;
                    dirty.remove(key);
                } else if (DIRTY.equals(parts[0])) {
                    // Creates the entry if it is new, so a later CLEAN or REMOVE can settle it.
                    entryFor(key);
                    dirty.add(key);
                } else if (REMOVE.equals(parts[0])) {
                    entries.remove(key);
                    dirty.remove(key);
                } else if (READ.equals(parts[0])) {
                    // A get on an access-ordered map moves the key to the most recent end, which
                    // replays the read's effect on eviction order; an unknown key changes nothing.
                    entries.get(key);
                } else {
                    throw new IOException("Unexpected journal line: " + line);
                }
            }
        }
        // An edit that never finished leaves its temporary files, and a new entry that never got
        // a value is dropped.
        for (String key : dirty) {
            final Entry entry = entries.get(key);
            for (int i = 0; i < valueCount; i++) {
                entry.dirtyFile(i).delete();
            }
            if (!entry.readable) {
                entries.remove(key);
            }
        }
    }

    /** Writes a fresh journal holding only the current entries. */
    private void rebuildJournal() throws IOException {
        // The new journal is written under a temporary name and only replaces the old one once it
        // is complete.
        final File tmp = new File(directory, JOURNAL + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            writer.write(header + "\n");
            for (Entry entry : entries.values()) {
                writer.write(entry.cleanLine() + "\n");
            }
        }
        final File file = new File(directory, JOURNAL);
        if (!tmp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
        // Opened in append mode, so later journalLine calls add after the rebuilt lines.
        journal = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
    }

    private void journalLine(String line) throws IOException {
        journal.write(line + "\n");
        // Flushed per line, so the journal on disk keeps pace with each change.
        journal.flush();
    }

    private Entry entryFor(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            entries.put(key, entry);
        }
        return entry;
    }

    /** @return the entry's values, or null if it has none */
    public synchronized Snapshot get(String key) throws IOException {
        final Entry entry = entries.get(key);
        // Also returns null for an entry whose first edit has not yet committed.
        if (entry == null || !entry.readable) {
            return null;
        }
        final InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                // Every file is opened before the READ line is written, so a failed read leaves no
                // trace in the journal.
                ins[i] = new FileInputStream(entry.cleanFile(i));
            }
        } catch (FileNotFoundException e) {
            // The file was deleted behind the cache's back.
            new Snapshot(ins, entry.lengths).close();
            return null;
        }
        journalLine(READ + " " + key);
        // Lengths are cloned, so a later commit cannot change what this snapshot reports; the
        // caller must close it to release the files.
        return new Snapshot(ins, entry.lengths.clone());
    }

    /** @return an editor for the key, or null while another edit of it is open */
    public synchronized Editor edit(String key) throws IOException {
        // Creates the entry if it is new, and get still treats it as absent until its first
        // commit.
        final Entry entry = entryFor(key);
        // Only one editor per key at a time.
        if (entry.editor != null) {
            return null;
        }
        entry.editor = new Editor(entry);
        // DIRTY is logged before any write, so if the process dies mid-edit, the next open deletes
        // the temp files.
        journalLine(DIRTY + " " + key);
        return entry.editor;
    }

    /** @return false when the key has no entry or is being edited */
    public synchronized boolean remove(String key) throws IOException {
        final Entry entry = entries.get(key);
        // An entry under edit cannot be removed until its edit ends.
        if (entry == null || entry.editor != null) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            final File file = entry.cleanFile(i);
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to delete " + file);
            }
            // size drops by the recorded length even when the file was already gone.
            size -= entry.lengths[i];
        }
        entries.remove(key);
        journalLine(REMOVE + " " + key);
        return true;
    }

    /** @return the bytes of all values in the cache */
    public synchronized long size() {
        return size;
    }

    /** Closes the cache and deletes its directory with every file in it. */
    public synchronized void delete() throws IOException {
        // The cache cannot be used after this, because its journal is closed.
        journal.close();
        deleteContents(directory);
        if (!directory.delete()) {
            throw new IOException("Unable to delete " + directory);
        }
    }

    private static void deleteContents(File dir) throws IOException {
        final File[] files = dir.listFiles();
        // listFiles gives null when dir is not a readable directory; a non-empty subdirectory
        // cannot be deleted and makes this throw.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.delete()) {
                throw new IOException("Unable to delete " + file);
            }
        }
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        final Entry entry = editor.entry;
        if (entry.editor != editor) {
            // Already committed or aborted.
            return;
        }
        entry.editor = null;
        // Example: a new entry with 2 values where only value 0 was written fails here, so its
        // temp file for value 0 is deleted below and the entry is dropped.
        for (int i = 0; i < valueCount && success && !entry.readable; i++) {
            // A new entry needs every value.
            success = entry.dirtyFile(i).exists();
        }
        for (int i = 0; i < valueCount; i++) {
            final File dirty = entry.dirtyFile(i);
            // In an existing entry, values that were not rewritten keep their old files and
            // lengths.
            if (success && dirty.exists()) {
                final File clean = entry.cleanFile(i);
                // The old value is deleted first so the rename can take its place.
                clean.delete();
                if (!dirty.renameTo(clean)) {
                    throw new IOException("Unable to rename " + dirty);
                }
                // Adjusts size by the change, so a value going from 100 to 250 bytes adds 150.
                size += clean.length() - entry.lengths[i];
                entry.lengths[i] = clean.length();
            } else {
                dirty.delete();
            }
        }
        // A failed edit of an entry that was already readable leaves it readable with its old
        // values.
        entry.readable |= success;
        if (entry.readable) {
            journalLine(entry.cleanLine());
        } else {
            // A new entry whose edit failed is dropped and logged as removed, which settles its
            // DIRTY line.
            entries.remove(entry.key);
            journalLine(REMOVE + " " + entry.key);
        }
        // Eviction happens only here, once an edit ends.
        trimToSize();
    }

    private void trimToSize() throws IOException {
        // Walks a copy because remove changes the map, oldest first; entries under edit are
        // skipped by remove. With maxSize 1000, size 1300 and oldest entries of 200 and 150, both
        // go, leaving 950.
        for (Entry entry : new ArrayList<Entry>(entries.values())) {
            if (maxSize <= 0 || size <= maxSize) {
                return;
            }
            remove(entry.key);
        }
    }

    /**
     * Per-key state: the recorded lengths, whether a committed value exists, and the open editor,
     * if any.
     */
    private final class Entry {
        final String key;
        /**
         * Lengths of the committed values, all 0 until the first commit.
         */
        final long[] lengths = new long[valueCount];
        boolean readable;
        /**
         * Non-null while an edit is open; completeEdit compares against it to tell a live editor
         * from a finished one.
         */
        Editor editor;

        Entry(String key) {
            this.key = key;
        }

        File cleanFile(int index) {
            return new File(directory, key + "." + index);
        }

        File dirtyFile(int index) {
            return new File(directory, key + "." + index + ".tmp");
        }

        String cleanLine() {
            // A key k with lengths 10 and 20 gives CLEAN k 10 20.
            final StringBuilder line = new StringBuilder(CLEAN).append(' ').append(key);
            for (long length : lengths) {
                line.append(' ').append(length);
            }
            return line.toString();
        }
    }

    /** The values of an entry as they were when it was read. */
    public final class Snapshot implements Closeable {
        /**
         * Owned by the snapshot; close releases all of them.
         */
        private final InputStream[] ins;
        private final long[] lengths;

        private Snapshot(InputStream[] ins, long[] lengths) {
            this.ins = ins;
            this.lengths = lengths;
        }

        /**
         * index runs from 0 to valueCount minus 1.
         */
        public InputStream getInputStream(int index) {
            return ins[index];
        }

        public long getLength(int index) {
            return lengths[index];
        }

        @Override
        public void close() {
            // Every stream is tried, even if one fails to close.
            for (InputStream in : ins) {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignored) {
                    // Nothing more to release.
                }
            }
        }
    }

    /** Writes new values for an entry; they become visible on {@link #commit()}. */
    public final class Editor {
        private final Entry entry;
        /**
         * Set by any failed write or flush on this editor's streams; commit then counts as failed.
         */
        private boolean hasErrors;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /** @return the last committed value, or null if there is none */
        public InputStream newInputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                // Reads the committed file, not the value being written.
                return entry.readable ? new FileInputStream(entry.cleanFile(index)) : null;
            }
        }

        /** @return a stream to the new value; a failed write on it shows in {@link #hasErrors()} */
        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                // Each call truncates the temp file and starts it over.
                return new FilterOutputStream(new FileOutputStream(entry.dirtyFile(index))) {
                    @Override
                    public void write(int b) throws IOException {
                        // Goes through the array write, so failures on single bytes are recorded
                        // as well.
                        write(new byte[] {(byte) b}, 0, 1);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException {
                        try {
                            // Writes the slice straight through, instead of FilterOutputStream's
                            // default of one byte at a time.
                            out.write(b, off, len);
                        } catch (IOException e) {
                            hasErrors = true;
                            throw e;
                        }
                    }

                    @Override
                    public void flush() throws IOException {
                        try {
                            out.flush();
                        } catch (IOException e) {
                            hasErrors = true;
                            throw e;
                        }
                    }
                };
            }
        }

        /** @return true if a write to one of this editor's streams failed */
        public boolean hasErrors() {
            return hasErrors;
        }

        /** Makes the written values visible; after a failed write the earlier values stay. */
        public void commit() throws IOException {
            // A second commit or abort does nothing, because completeEdit sees that this editor
            // has ended.
            completeEdit(this, !hasErrors);
        }

        /** Drops the written values and releases the entry for the next edit. */
        public void abort() throws IOException {
            // After abort, a new entry is dropped and an existing one keeps its old values.
            completeEdit(this, false);
        }
    }
}
