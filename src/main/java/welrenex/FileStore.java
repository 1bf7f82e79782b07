/*
 * Stores byte arrays in files under one directory through a file-backed StoreFactory store keyed
 * by text, and caps the directory's total size after each write. All methods are synchronized on
 * the instance, so a write and its trimming finish before another call reads.
 */
package welrenex;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bytes kept in one file per key inside a directory (a StoreFactory store). When the files add up
 * to more than the maximum, the least recently written ones are deleted.
 */
public class FileStore implements KeyValueStore<String, byte[]> {
	private final File dir;
	private final int maxBytes;
	private final KeyValueStore files;

	private FileStore(File dir, int maxBytes) {
		this.dir = dir;
		this.maxBytes = maxBytes;
		files = StoreFactory.create(dir, new DefaultConverter(), new PassThroughCodec<byte[]>());
	}

	public static FileStore create(File dir, int maxBytes) {
		dir.mkdirs();
		return new FileStore(dir, maxBytes);
	}

	@Override
	public synchronized byte[] get(String key) throws ConversionException {
		return (byte[]) files.get(key);
	}

	@Override
	public synchronized boolean contains(String key) throws ConversionException {
		return files.contains(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void set(String key, byte[] value) throws ConversionException {
		files.set(key, value);
		if (value == null) {
			return;
		}
		// Every file in the directory is counted, including any files this store did not write.
		File[] all = dir.listFiles();
		Arrays.sort(all, new Comparator<File>() {
			@Override
			public int compare(File first, File second) {
				return Long.compare(first.lastModified(), second.lastModified());
			}
		});
		long total = 0;
		for (File each : all) {
			total += each.length();
		}
		// Oldest first: with a 100-byte maximum and files of 60, 50 and 40 bytes in age order, the
		// total is 150. The 60-byte file goes, 90 remain, and deleting stops.
		for (int i = 0; total > maxBytes && i < all.length; i++) {
			total -= all[i].length();
			all[i].delete();
		}
	}
}
