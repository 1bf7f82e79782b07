/*
 * Loads fixed-name demo image files as StorageHandle objects through the AppEnvironment given to
 * the constructor. Each public supplier field ties one file name to the static loadImage helper.
 * Nothing loads at construction; each get or load call runs the full directory check and open
 * again. Every failure reaches the caller as a ConversionException.
 */
package welrenex;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoImageLoader {
	
	private static final Logger log = LoggerFactory.getLogger(DemoImageLoader.class);

	/**
	 * Only this supplier passes true for imagesDir, so it alone can be served from the temporary
	 * images directory; the others always resolve through FileUtil. Its get returns what load
	 * returns, typed as Object.
	 */
	public final ValueSupplier<StorageHandle> infoDemo = new AbstractValueSupplier()
	{
		public StorageHandle load() throws ConversionException
		{
			return loadImage(storage, "info_demo", true);
		}

		@Override
		public Object get() throws ConversionException
		{
			return load();
		}
	};

	public final ValueSupplier<StorageHandle> close = new AbstractValueSupplier()
	{
		public StorageHandle load() throws ConversionException
		{
			return loadImage(storage, "close", false);
		}

		@Override
		public Object get() throws ConversionException
		{
			return load();
		}
	};

	public final ValueSupplier<StorageHandle> soundDemo = new AbstractValueSupplier()
	{
		public StorageHandle load() throws ConversionException
		{
			return loadImage(storage, "sound_demo", false);
		}

		@Override
		public Object get() throws ConversionException
		{
			return load();
		}
	};

	public final ValueSupplier<StorageHandle> rewindDemo = new AbstractValueSupplier()
	{
		public StorageHandle load() throws ConversionException
		{
			return loadImage(storage, "rewind_demo", false);
		}

		@Override
		public Object get() throws ConversionException
		{
			return load();
		}
	};

	public final ValueSupplier<StorageHandle> pauseDemo = new AbstractValueSupplier()
	{
		public StorageHandle load() throws ConversionException
		{
			return loadImage(storage, "pause_demo", false);
		}

		@Override
		public Object get() throws ConversionException
		{
			return load();
		}
	};

	public final ValueSupplier<StorageHandle> forwardDemo = new AbstractValueSupplier()
	{
		public StorageHandle load() throws ConversionException
		{
			return loadImage(storage, "forward_demo", false);
		}

		@Override
		public Object get() throws ConversionException
		{
			return load();
		}
	};

	public final ValueSupplier<StorageHandle> soundOnDemo = new AbstractValueSupplier()
	{
		public StorageHandle load() throws ConversionException
		{
			return loadImage(storage, "sound_on_demo", false);
		}

		@Override
		public Object get() throws ConversionException
		{
			return load();
		}
	};

	public final ValueSupplier<StorageHandle> playDemo = new AbstractValueSupplier()
	{
		public StorageHandle load() throws ConversionException
		{
			return loadImage(storage, "play_demo", false);
		}

		@Override
		public Object get() throws ConversionException
		{
			return load();
		}
	};

	/**
	 * Read only when a supplier's load runs, after the constructor has assigned it, even though
	 * the supplier fields are initialized before the constructor body.
	 */
	private final AppEnvironment storage;
	


	public DemoImageLoader(AppEnvironment storage)
	{
		this.storage = storage;
	}
	
	/**
	 * Returns a non-null handle or throws; a directory that cannot be created ends the call before
	 * any file is opened.
	 */
	private static StorageHandle loadImage(AppEnvironment environment, final String fileName, boolean imagesDir) throws ConversionException 
	{
		// images-dir requests use the temp directory when the environment is enabled, otherwise the assets directory
		File dir = null;
		if(environment.isEnabled() && imagesDir) {
			dir = new File(environment.getTempDir().getPath() + "/postitial/images");
		}else{
			dir = FileUtil.resolveDir("postitial-configuration/postitial-assets", environment);
		}
		
		
		// Because of short-circuiting, mkdirs runs only when the path is not already a directory,
		// and its false result means the directory could not be made.
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new ConversionException("could not create path: " + dir.getPath());
		}
		File file = new File(dir, fileName);
		
		try {
			// These permission checks only feed debug logging; any exception they raise is logged
			// and loading goes on.
			log.debug("can canRead: " + file.canRead());
			log.debug("can canWrite: " + file.canWrite());
			log.debug("can canExecute: " + file.canExecute());
	
		} catch (Exception e) {
			log.error("Exception file: "+e);
		}
		StorageHandle handle = environment.openStorage(file);

		// A null from openStorage is the only failure signal here, and it becomes an exception
		// naming the file.
		if (handle == null)
		{
			throw new ConversionException("Could not load image: " + fileName);
		}
		return handle;
	}
}
