/*
 * Keeps a file cache of serialized ads, media files and unpacked resources under one cache folder
 * on the device. init picks external or internal cache storage and creates that folder. Every
 * path-building method reads the resulting static folder afterward, so init must run first. An ad
 * is serialized, encrypted and written to a file whose name holds a location, a timestamp and a
 * type; lookup lists the folder, parses the names, sorts them by timestamp, then loads, decrypts
 * and checks each candidate, deleting any that fail. Resource archives are extracted from zip
 * files, and a hash of the resource URL is kept in shared preferences to tell when it changed.
 */
package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.apptracker.android.nativead.ViewWatcher;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * All methods share the static cacheDir, so even the instance methods keep no per-instance state.
 */
@SuppressLint("NewApi")
public class AppModuleCache {
	/**
	 * File names of the two images that isResourceAvailable looks for in the cache folder; they
	 * are public and writable, so callers can set them before that check.
	 */
	public static String CLOSE_IMAGE = "";
	public static String LOAD_IMAGE = "";
	public static final String FILE_TYPE_AD = "";
	public static final String FILE_TYPE_VIDEO = "";
	public static String ZIP_NAME = "";
	private static final String LOG_TAG = "";
	private static final String NAME_SEPARATOR = "";
	private static final String AD_EXTENSION = "";
	private static final String RESOURCE_FOLDER = "";
	private static final String PREFS_NAME = "";
	/**
	 * Root for every cache path; it is null until init runs, and methods that call getCacheRoot or
	 * getResourceFolder without a null check throw NullPointerException before then.
	 */
	private static File cacheDir = null;
	/**
	 * Orders entries by ascending timestamp, so the smallest value comes first; comparing boxed
	 * Long values avoids the overflow that subtracting the longs could cause.
	 */
	static Comparator<FileExtInfo> timestampComparator = new Comparator<FileExtInfo>() {
		@Override
		public int compare(FileExtInfo first,
				FileExtInfo second) {
			return first.timestamp
					.compareTo(second.timestamp);
		}
	};

	/**
	 * Reads the whole file into one array sized from file.length(), decrypts it with the fixed key
	 * and deserializes an AppAd. Returns null on any failure. A decryption exception or a
	 * deserialization failure also deletes the file, while a missing file, a read error or a null
	 * decryption result leaves it in place.
	 */
	static AppAd loadEncryptedAd(File file) {
		byte[] arrayOfByte1 = new byte[(int) file.length()];
		DataInputStream localDataInputStream;
		try {
			localDataInputStream = new DataInputStream(new FileInputStream(file));
		} catch (FileNotFoundException localFileNotFoundException) {
			AppLog.e("", ViewWatcher.m("") + localFileNotFoundException);
			return null;
		}
		try {
			// readFully throws EOFException if the file shrank after its length was taken, which
			// lands in this catch.
			localDataInputStream.readFully(arrayOfByte1);
		} catch (IOException localIOException1) {
			AppLog.e("", AppWakeLock.m("") + localIOException1);
			return null;
		} finally {
			try {
				localDataInputStream.close();
			} catch (IOException localIOException4) {
			}
		}
		byte[] arrayOfByte2;
		try {
			arrayOfByte2 = decryptDataWithKey(arrayOfByte1);
		} catch (Exception localException) {
			AppLog.e("", ViewWatcher.m("") + localException);
			deleteFilesByTimeStampOfAdFile(file);
			return null;
		}
		if (arrayOfByte2 == null) {
			AppLog.e("", AppWakeLock.m(""));
			return null;
		}
		ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte2);
		ObjectInputStream localObjectInputStream = null;
		AppAd localAppAd = null;
		// Becomes true once the inner try and its catches finish; it only picks which log text a
		// close failure gets.
		boolean bool = false;
		try {
			try {
				localObjectInputStream = new ObjectInputStream(localByteArrayInputStream);
				localAppAd = (AppAd) localObjectInputStream.readObject();
			} catch (ClassNotFoundException localClassNotFoundException) {
				AppLog.e("", AppWakeLock.m("") + localClassNotFoundException);
				deleteFilesByTimeStampOfAdFile(file);
			} catch (IOException localIOException2) {
				AppLog.e("", AppWakeLock.m("") + localIOException2);
				deleteFilesByTimeStampOfAdFile(file);
			}
			bool = true;
		} finally {
			// the stream stays null when its constructor failed
			if (localObjectInputStream != null) {
				try {
					localObjectInputStream.close();
				} catch (IOException localIOException3) {
					AppLog.e("", (bool ? ViewWatcher.m("") : AppWakeLock.m("")) + localIOException3);
				}
			}
		}
		return localAppAd;
	}

	static boolean hasAdFileExtension(File file) {
		String str = file.getName();
		return str.endsWith("");
	}

	/**
	 * Creates the folder if it is missing, using mkdir, so its parent must already exist. On API
	 * level 9 and above it makes the folder executable for all users, not only the owner. It then
	 * ensures that the path built by appending a suffix to the folder's absolute path exists,
	 * creating any missing parents.
	 */
	public static void createCacheFolders(File folder) {
		if (!folder.exists()) {
			folder.mkdir();
			if (Build.VERSION.SDK_INT >= 9)
				if (folder.exists())
					folder.setExecutable(true, false);
		}
		if (folder.exists()) {
			File localFile = new File(folder.getAbsolutePath() + "");
			if (!localFile.exists())
				localFile.mkdirs();
		}
	}

	/**
	 * Decrypts data with the given key and IV, using the transformation and key algorithm returned
	 * by ViewWatcher.m and AppWakeLock.m. Any failure is logged and turned into null, so callers
	 * must check for null rather than catch an exception.
	 */
	public static byte[] decryptData(byte[] data,
			byte[] key, byte[] iv) {
		try {
			Cipher localCipher = Cipher.getInstance(ViewWatcher.m(""));
			SecretKeySpec localSecretKeySpec = new SecretKeySpec(key, AppWakeLock.m(""));
			// the IV is the first 16 bytes of the given array, zero padded
			byte[] paddedIv = new byte[16];
			// Example: a 10-byte iv fills bytes 0 to 9 and leaves 6 zero bytes, while a 20-byte iv
			// has only its first 16 bytes used.
			System.arraycopy(iv, 0, paddedIv, 0,
					iv.length <= 16 ? iv.length : 16);
			localCipher.init(Cipher.DECRYPT_MODE, localSecretKeySpec, new IvParameterSpec(paddedIv));
			return localCipher.doFinal(data);
		} catch (Exception localException) {
			AppLog.e("", ViewWatcher.m("") + localException);
			return null;
		}
	}

	/**
	 * Decrypts with the fixed key and IV held in the class, pairing with encryptDataWithKey for
	 * the ad files.
	 */
	public static byte[] decryptDataWithKey(byte[] data) {
		return decryptData(data, "".getBytes(), "".getBytes());
	}

	/**
	 * Recursively empties dir: each subdirectory is emptied and then deleted, but dir itself is
	 * kept. Returns false if anything could not be deleted, and true when listFiles gives null, as
	 * for a path that is not a directory.
	 */
	public static boolean deleteContents(File dir) {
		boolean bool = true;
		File[] arrayOfFile = dir.listFiles();
		if (arrayOfFile != null) {
			int i = arrayOfFile.length;
			for (int j = 0;; j++) {
				if (j >= i)
					return bool;
				File localFile = arrayOfFile[j];
				// The child is still tried for deletion even when emptying it failed; that delete
				// then fails and is logged.
				if (localFile.isDirectory())
					bool &= deleteContents(localFile);
				if (!localFile.delete()) {
					AppLog.d("", AppWakeLock.m("") + localFile);
					bool = false;
				}
			}
		}
		return bool;
	}

	/**
	 * Deletes only the given file and returns File.delete's result; the readers use it to discard
	 * an ad file that could not be read back.
	 */
	public static boolean deleteFilesByTimeStampOfAdFile(File file) {
		return file.delete();
	}

	/**
	 * Cleans the video entries in the cache folder. Names with three parts and the expected type
	 * carry an expiry in milliseconds as their middle part; entries already past it are deleted.
	 * The remaining entries are sorted, and all but the ten latest expiries are deleted too, so 13
	 * unexpired files lose the 3 earliest. The method does nothing before init or when the folder
	 * is empty.
	 */
	public static void deleteInvalidVideos() {
		if (cacheDir != null) {
			File localFile1 = new File(getCacheRoot());
			String[] arrayOfString = localFile1.list();
			if ((arrayOfString != null) && (arrayOfString.length != 0)) {
				ArrayList localArrayList1 = new ArrayList();
				ArrayList localArrayList2 = new ArrayList();
				int i = arrayOfString.length;
				for (int j = 0;; j++) {
					if (j >= i) {
						Collections.sort(localArrayList1, timestampComparator);
						// only the ten entries with the latest timestamps are kept
						for (int k = 0; k < localArrayList1.size() - 10; k++)
							localArrayList2.add(((FileExtInfo) localArrayList1
									.get(k)).filename);
						break;
					}
					String str1 = arrayOfString[j];
					String[] arrayOfString2 = str1.split("");
					if ((arrayOfString2 != null) && (arrayOfString2.length == 3)
							&& (arrayOfString2[2].equals(""))) {
						// A middle part that is not a number parses to 0, which is in the past, so
						// that file is deleted.
						Long localLong = Long.valueOf(parseWithDefault(
								arrayOfString2[1], 0L));
						if (localLong.longValue() >= System
								.currentTimeMillis()) {
							localArrayList1.add(new FileExtInfo(str1, localLong
									.longValue(), ""));
						} else
							localArrayList2.add(str1);
					}
				}
				// Each name is checked to still exist first, so a file removed in the meantime is
				// skipped.
				for (int m = 0; m < localArrayList2.size(); m++) {
					File localFile2 = new File(localFile1,
							(String) localArrayList2.get(m));
					if (localFile2.exists()) {
						AppLog.d("", ViewWatcher.m("") + localFile2.getName() + AppWakeLock.m(""));
						localFile2.delete();
					}
				}
			}
		}
	}

	/**
	 * Mirror of decryptData in encrypt mode; any failure is logged and returns null.
	 */
	@SuppressLint({ "TrulyRandom" })
	public static byte[] encryptData(byte[] data,
			byte[] key, byte[] iv) {
		try {
			Cipher localCipher = Cipher.getInstance(AppWakeLock.m(""));
			SecretKeySpec localSecretKeySpec = new SecretKeySpec(key, ViewWatcher.m(""));
			// the IV is the first 16 bytes of the given array, zero padded
			byte[] paddedIv = new byte[16];
			System.arraycopy(iv, 0, paddedIv, 0,
					iv.length <= 16 ? iv.length : 16);
			localCipher.init(Cipher.ENCRYPT_MODE, localSecretKeySpec, new IvParameterSpec(paddedIv));
			return localCipher.doFinal(data);
		} catch (Exception localException) {
			AppLog.e("", AppWakeLock.m("") + localException);
			return null;
		}
	}

	/**
	 * Uses the same fixed key and IV as decryptDataWithKey, so its output can be read back by
	 * loadEncryptedAd.
	 */
	public static byte[] encryptDataWithKey(byte[] data) {
		return encryptData(data, "".getBytes(), "".getBytes());
	}

	/**
	 * A candidate's name must split into three parts, with the ad type last and the given location
	 * first. Its middle part, parsed as a timestamp (0 if not numeric), sets the order, smallest
	 * first. The first candidate that is a file with the ad suffix and passes every check is
	 * returned, marked display-only with its timestamp set. Every candidate that fails a check is
	 * deleted. Returns null if none pass or init has not run.
	 */
	public static AppAd getAvailableAdFromCache(String location) {
		AppAd localObject = null;
		if (cacheDir != null) {
			File localFile1 = new File(getCacheRoot());
			String[] arrayOfString = localFile1.list();
			if ((arrayOfString != null) && (arrayOfString.length != 0)) {
				ArrayList localArrayList = new ArrayList();
				int i = arrayOfString.length;
				for (int j = 0;; j++) {
					if (j >= i) {
						// Goes on to sorting only when some name matched; otherwise returns null.
						if (localArrayList.size() != 0)
							break;
						return localObject;
					}
					String str1 = arrayOfString[j];
					String[] arrayOfString2 = str1.split("");
					if ((arrayOfString2 != null) && (arrayOfString2.length == 3)
							&& (arrayOfString2[2].equals(""))
							&& (arrayOfString2[0].equals(location)))
						localArrayList.add(new FileExtInfo(str1,
								parseWithDefault(arrayOfString2[1], 0L), ""));
				}
				Collections.sort(localArrayList, timestampComparator);
				long l = System.currentTimeMillis();
				localObject = null;
				Iterator localIterator = localArrayList.iterator();
				while (localIterator.hasNext()) {
					FileExtInfo localFileExtInfo = (FileExtInfo) localIterator
							.next();
					File localFile2 = new File(localFile1,
							localFileExtInfo.filename);
					if ((localFile2.isFile()) && (hasAdFileExtension(localFile2))) {
						// Age in whole seconds since the last modification, compared with
						// cacheExpiry as seconds. A file written 120,500 ms ago has age 120, so
						// with cacheExpiry 100 it is deleted.
						long l2 = (l - localFile2.lastModified()) / 1000L;
						localObject = loadEncryptedAd(localFile2);
						if (localObject == null) {
							localFile2.delete();
						} else {
							// An ad saved under an SDK version other than the one AppConstants
							// reports is deleted and skipped.
							if (!AppConstants.getSdkVersion().equals(
									localObject.getSdkVersion())) {
								AppLog.d("", ViewWatcher.m("") + localFileExtInfo.filename);
								localFile2.delete();
								localObject = null;
							} else {
								if (l2 > localObject.getCacheExpiry()) {
									localFile2.delete();
									localObject = null;
								} else if (localObject.isVideo()
										&& !isVideoDownloaded(localObject)) {
									localFile2.delete();
									localObject = null;
								} else {
									localObject
											.setTimeStamp(localFileExtInfo.timestamp
													.longValue());
									localObject.setCache(AppAd.CACHE_DISPLAY_ONLY);
									return localObject;
								}
							}
						}
					}
				}
			}
		}
		return localObject;
	}

	/**
	 * Throws NullPointerException if init has not run.
	 */
	public static String getCacheRoot() {
		return cacheDir.getAbsolutePath();
	}

	public static File getFileName(String location, AppAd ad,
			String fileType) {
		StringBuffer localStringBuffer = new StringBuffer();
		if ("".equals(fileType)) {
			localStringBuffer.append(location).append("").append("")
					.append(ad.getTimeStamp()).append("")
					.append(fileType);
		} else if ("".equals(fileType)) {
			// The expiry in the name is now plus mediaExpiry seconds, in milliseconds. With
			// mediaExpiry 3600 it lies 3,600,000 ms ahead, and deleteInvalidVideos compares that
			// value with the current time.
			long l1 = System.currentTimeMillis();
			long l2 = ad.getMediaExpiry();
			localStringBuffer.append(ad.getMediaId()).append("")
					.append("").append(l1 + 1000L * l2).append("")
					.append(fileType);
		}
		return new File(getCacheRoot(), localStringBuffer.toString());
	}

	/**
	 * Path built from the cache folder; it needs init first.
	 */
	public static String getResourceFolder() {
		return cacheDir.getAbsolutePath() + "";
	}

	/**
	 * Reads the stored resource URL hash from private shared preferences, returning the default
	 * string when nothing has been stored.
	 */
	public static String getResourceUrlHash(Context paramContext) {
		SharedPreferences localSharedPreferences = paramContext
				.getSharedPreferences(ViewWatcher.m(""),
						Context.MODE_PRIVATE);
		String str1 = AppWakeLock.m("");
		String str2 = "";
		return localSharedPreferences.getString(str1, str2);
	}

	/**
	 * Returns the middle part of a three-part name parsed as a long. It gives 0 when the name has
	 * another number of parts or that part is not a number.
	 */
	public static long getTimeStampFromAdFilename(String filename) {
		long l = 0L;
		String[] arrayOfString = filename.split("");
		if ((arrayOfString == null) || (arrayOfString.length != 3)) {
			AppLog.e("", ViewWatcher.m(""));
			return l;
		}
		String str = arrayOfString[1];
		try {
			l = Long.parseLong(str);
		} catch (Exception localException) {
			AppLog.e("", AppWakeLock.m("") + localException);
		}
		return l;
	}

	/**
	 * Chooses external cache storage, falling back to internal cache when external storage is
	 * unavailable or the checked permission is not granted (PERMISSION_GRANTED is 0). The cache
	 * folder is then a path under the chosen base; it is created here and replaces cacheDir. This
	 * must run before any method that builds cache paths.
	 */
	public static void init(Context context) {
		cacheDir = context.getExternalCacheDir();
		if ((cacheDir == null)
				|| (context.checkCallingOrSelfPermission(AppWakeLock
						.m(""))) != 0)
			cacheDir = context.getCacheDir();
		// At this point cacheDir still holds the base directory; it is reassigned only after the
		// folders exist.
		File localFile = new File(cacheDir + "");
		createCacheFolders(localFile);
		cacheDir = localFile;
	}

	/**
	 * True when both resource images exist and the close image is non-empty; the load image only
	 * has to exist. As a side effect it creates the cache folders.
	 */
	public static boolean isResourceAvailable() {
		boolean bool = false;
		if (cacheDir != null) {
			createCacheFolders(cacheDir);
			File localFile1 = new File(cacheDir.getAbsolutePath() + ""
					+ AppWakeLock.m("") + CLOSE_IMAGE);
			File localFile2 = new File(cacheDir.getAbsolutePath() + ""
					+ ViewWatcher.m("") + LOAD_IMAGE);
			if ((localFile1.exists()) && (localFile2.exists())
					&& (localFile1.length() > 0L))
				bool = true;
		}
		return bool;
	}

	/**
	 * True only for a non-null, non-empty URL whose AppEncryption.sha1 digest differs from the
	 * hash getResourceUrlHash reads.
	 */
	public static boolean isResourceUrlUpdated(Context paramContext,
			String paramString) {
		return (paramString != null)
				&& (!"".equals(paramString))
				&& (!AppEncryption.sha1(paramString.getBytes()).equals(
						getResourceUrlHash(paramContext)));
	}

	/**
	 * If the ad already has a local media path, that file must exist and its name must begin with
	 * the media id. Otherwise the cache folder is scanned for three-part names of the expected
	 * type whose first part equals the media id. The first match is stored as the ad's local path,
	 * so later calls take the first branch. The scan needs init.
	 */
	public static boolean isVideoDownloaded(AppAd ad) {
		boolean bool1 = true;
		boolean bool2;
		if (ad.getMediaLocalPath() != null) {
			File localFile = new File(ad.getMediaLocalPath());
			if ((localFile.exists())
					&& (localFile.getName().indexOf(
							"" + ad.getMediaId()) == 0))
				bool2 = bool1;
			else
				bool2 = false;
		} else {
			String str = getCacheRoot();
			FilenameFilter localFilenameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir,
						String name) {
					String[] arrayOfString = name.split("");
					if ((arrayOfString == null)
							|| (arrayOfString.length != 3)
							|| (!arrayOfString[2].equals(""))
							|| (arrayOfString[0] == null)
							|| (!arrayOfString[0].equals(ad
									.getMediaId())))
						return false;
					return true;
				}
			};
			String[] arrayOfString = new File(str).list(localFilenameFilter);
			if ((arrayOfString != null) && (arrayOfString.length > 0)) {
				ad.setMediaLocalPath(str + File.separatorChar
						+ arrayOfString[0]);
				bool2 = bool1;
			} else {
				bool2 = false;
			}
		}
		return bool2;
	}

	/**
	 * Serializes the ad, encrypts it with the fixed key and writes it to file. Returns true only
	 * when all three steps succeed. A write failure closes the stream and deletes the file, while
	 * a serialization or encryption failure leaves any existing file untouched.
	 */
	static boolean saveEncryptedAd(File file, AppAd ad) {
		boolean bool = false;
		ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
		try {
			ObjectOutputStream localObjectOutputStream = new ObjectOutputStream(
					localByteArrayOutputStream);
			localObjectOutputStream.writeObject(ad);
			localObjectOutputStream.close();
		} catch (Exception localException1) {
			AppLog.e("", ViewWatcher.m("") + localException1);
			return bool;
		}
		byte[] arrayOfByte;
		try {
			arrayOfByte = encryptDataWithKey(localByteArrayOutputStream.toByteArray());
		} catch (Exception localException2) {
			AppLog.e("", AppWakeLock.m("") + localException2);
			return bool;
		}
		if (arrayOfByte == null) {
			AppLog.e("", ViewWatcher.m(""));
		} else {
			FileOutputStream localFileOutputStream = null;
			try {
				localFileOutputStream = new FileOutputStream(file);
				localFileOutputStream.write(arrayOfByte);
				localFileOutputStream.close();
				bool = true;
			} catch (Exception localException3) {
				AppLog.e("", AppWakeLock.m("") + localException3);
				if (localFileOutputStream != null) {
					try {
						localFileOutputStream.close();
					} catch (IOException localIOException) {
					}
				}
				deleteFilesByTimeStampOfAdFile(file);
			}
		}
		return bool;
	}

	/**
	 * Example: "1500" gives 1500, while "abc" or null gives defaultValue, since Long.parseLong
	 * throws NumberFormatException for both.
	 */
	public static long parseWithDefault(String value, long defaultValue) {
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException localNumberFormatException) {
		}
		return defaultValue;
	}

	/**
	 * Extracts the archive named paramString2, found inside folder paramString1, into that same
	 * folder.
	 */
	public static boolean unpackZip(String paramString1, String paramString2) {
		return unzipToPath(paramString1 + File.separator
				+ paramString2, paramString1);
	}

	/**
	 * Extracts each entry of the zip at paramString1 into folder paramString2, creating folders as
	 * needed and copying file data in 8 KB chunks. Returns true once all entries are written. It
	 * stops with false at an entry that resolves outside the target, whose folder cannot be
	 * created, or that raises an exception, and entries already written stay on disk.
	 */
	public static boolean unzipToPath(String paramString1, String paramString2) {
		AppLog.d("", ViewWatcher.m("") + paramString1 + AppWakeLock.m("") + paramString2);
		boolean bool;
		ZipInputStream localZipInputStream = null;
		try {
			FileInputStream localFileInputStream = new FileInputStream(paramString1);
			localZipInputStream = new ZipInputStream(
					new BufferedInputStream(localFileInputStream));
			String str1 = new File(paramString2).getCanonicalPath();
			byte[] arrayOfByte = new byte[8192];
			while (true) {
				ZipEntry localZipEntry = localZipInputStream.getNextEntry();
				if (localZipEntry == null) {
					bool = true;
					break;
				}
				// Example: for target /c, entry a/b.png becomes /c/a/b.png and /c/a is created;
				// entry ../x resolves to /x and ends the extraction.
				File localFile1 = new File(paramString2, localZipEntry.getName());
				// entries must not resolve outside the target folder
				String str2 = localFile1.getCanonicalPath();
				if (!str2.equals(str1) && !str2.startsWith(str1 + File.separator)) {
					bool = false;
					break;
				}
				File localFile2;
				if (localZipEntry.isDirectory())
					localFile2 = localFile1;
				else
					localFile2 = localFile1.getParentFile();
				if (!localFile2.isDirectory() && !localFile2.mkdirs()) {
					bool = false;
					break;
				}
				if (!localZipEntry.isDirectory()) {
					FileOutputStream localFileOutputStream = new FileOutputStream(localFile1);
					try {
						while (true) {
							int i = localZipInputStream.read(arrayOfByte);
							if (i == -1)
								break;
							localFileOutputStream.write(arrayOfByte, 0, i);
						}
					} finally {
						localFileOutputStream.close();
					}
					localZipInputStream.closeEntry();
				}
			}
			return bool;
		} catch (IOException localIOException) {
			AppLog.printStackTrace("", localIOException);
			bool = false;
		} catch (Exception localException) {
			AppLog.printStackTrace("", localException);
			bool = false;
		} finally {
			if (localZipInputStream != null) {
				try {
					localZipInputStream.close();
				} catch (IOException localIOException) {
				}
			}
		}
		return bool;
	}

	/**
	 * Extracts the zip named paramString2 in folder paramString1 into a separate folder,
	 * paramString3.
	 */
	public static boolean unzipToPath(String paramString1,
			String paramString2, String paramString3) {
		return unzipToPath(paramString1 + File.separator + paramString2,
				paramString3);
	}

	/**
	 * Stores the digest of a non-empty URL in private shared preferences and ignores null or empty
	 * input. commit writes synchronously, so the hash is persisted when this returns.
	 */
	public static void updateResourceHash(Context paramContext,
			String paramString) {
		boolean bool = "".equals(paramString);
		if ((paramString == null) || (bool == true)) {
			return;
		}
		SharedPreferences.Editor localEditor = paramContext.getSharedPreferences(
				AppWakeLock.m(""),
				Context.MODE_PRIVATE).edit();
		String str1 = ViewWatcher.m("");
		String str2 = AppEncryption.sha1(paramString.getBytes());
		localEditor.putString(str1, str2);
		localEditor.commit();
	}

	/**
	 * Writes the ad serialized but not encrypted, so loadEncryptedAd cannot read it;
	 * readSerializedAd is the matching reader. Returns false on any exception, after closing the
	 * stream.
	 */
	boolean saveAdToFile(File paramFile, AppAd paramAppAd) {
		boolean bool = true;
		FileOutputStream localFileOutputStream = null;
		try {
			localFileOutputStream = new FileOutputStream(
					paramFile);
			ObjectOutputStream localObjectOutputStream = new ObjectOutputStream(
					localFileOutputStream);
			localObjectOutputStream.writeObject(paramAppAd);
			localObjectOutputStream.close();
		} catch (Exception localException) {
			bool = false;
			if (localFileOutputStream != null) {
				try {
					localFileOutputStream.close();
				} catch (IOException localIOException) {
				}
			}
		}
		return bool;
	}

	/**
	 * Deletes only the direct children of the cache folder, so a non-empty subfolder stays.
	 * Returns true whenever the listing succeeded, even if some deletes failed, and false when the
	 * listing is null.
	 */
	public boolean deleteAllCacheFiles() {
		File[] arrayOfFile = new File(getCacheRoot()).listFiles();
		if (arrayOfFile == null)
			return false;
		int i = arrayOfFile.length;
		for (int j = 0;; j++) {
			if (j >= i)
				return true;
			arrayOfFile[j].delete();
		}
	}

	/**
	 * For a three-part name, deletes the file and a companion in the same folder whose name is
	 * built from the first two parts. Returns false, deleting nothing, for a name with any other
	 * number of parts.
	 */
	public boolean deleteFilesByAdFile(File paramFile) {
		boolean bool1 = true;
		String[] arrayOfString = paramFile.getName().split("");
		if ((arrayOfString == null) || (arrayOfString.length != 3)) {
			bool1 = false;
		} else {
			String str1 = arrayOfString[0];
			String str2 = arrayOfString[1];
			String str3 = new StringBuffer(str1).append("").append(str2)
					.append("").toString();
			File localFile = new File(paramFile.getParentFile(),
					str3 + "");

			if (paramFile.exists())
				paramFile.delete();
			if (localFile.exists())
				localFile.delete();
		}
		return bool1;
	}

	/**
	 * Returns null for a missing file or for any stream, format or class failure while reading.
	 */
	AppAd readSerializedAd(File paramFile) {
		ObjectInputStream localObjectInputStream = null;
		AppAd localObject = null;
		FileInputStream localFileInputStream;
		try {
			localFileInputStream = new FileInputStream(paramFile);
		} catch (FileNotFoundException localFileNotFoundException) {
			return localObject;
		}
		try {
			localObjectInputStream = new ObjectInputStream(localFileInputStream);
			localObject = (AppAd) localObjectInputStream.readObject();
		} catch (StreamCorruptedException localStreamCorruptedException) {
			localObject = null;
		} catch (OptionalDataException localOptionalDataException) {
			localObject = null;
		} catch (ClassNotFoundException localClassNotFoundException) {
			localObject = null;
		} catch (IOException localIOException1) {
			localObject = null;
		} finally {
			// the stream stays null when its constructor failed, and the file stream is closed alone
			if (localObjectInputStream != null) {
				try {
					localObjectInputStream.close();
				} catch (IOException localIOException2) {
				}
			} else {
				try {
					localFileInputStream.close();
				} catch (IOException localIOException3) {
				}
			}
		}
		return localObject;
	}

	/**
	 * One parsed cache entry: the file name, the value taken from the name's middle part, and a
	 * type. The value is boxed so that timestampComparator can use compareTo, and it is never null
	 * because the constructor takes a primitive.
	 */
	public static class FileExtInfo {
		public String filename;
		public String filetype;
		public Long timestamp;

		public FileExtInfo(String filename, long timestamp,
				String filetype) {
			this.filename = filename;
			this.timestamp = Long.valueOf(timestamp);
			this.filetype = filetype;
		}
	}

}
