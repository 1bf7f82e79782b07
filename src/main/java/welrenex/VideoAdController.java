/*
 * Video ad component. render builds a layout, gives it to the render listener and queues a
 * VideoCacheTask. That task leads to PlayerSetupTask, PlaybackStartTask and PlaybackPoller, which
 * all reach back into this controller's context, schedulers, pool and tracking URLs.
 * IMPRESSIONS_ON_LOAD decides whether impressions are pinged at construction or when playback
 * starts. onShow must start taskScheduler, because PlayerSetupTask posts the playback start to it;
 * release shuts it down.
 */
package welrenex;

import android.content.Context;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoAdController extends AdComponent {
	
	static final Logger LOG = LoggerFactory.getLogger(VideoAdController.class);

	private final int randomId;
	private final Executor executor;
	private final ExecutorService executorService;
	TrackingUrls trackingUrls;

	/**
	 * VideoCacheTask sets this on the executor thread; PlayerSetupTask, onClosed and finalize read
	 * it.
	 */
	File cacheFile;
	TaskScheduler taskScheduler;

	final Context context;
	final AdClickListener clickListener;
	final ExecutorService workerPool;
	final AppEnvironment services;

	public VideoAdController(Context context, AppEnvironment services, Map<String, String> conf, AdClickListener clickListener, ExecutorService threadPool) {
		super(conf);
		taskScheduler = new TaskScheduler(threadPool);
		this.services = services;
		this.executorService = threadPool;
		// Cache tasks go through a SerialExecutor wrapping the same pool that taskScheduler and
		// workerPool use.
		this.executor = new SerialExecutor(new ExecutorAdapter(threadPool));
		this.workerPool = threadPool;
		this.clickListener = clickListener;
		this.context = context;
		trackingUrls = new TrackingUrls(conf);
		randomId = (int) (Math.random() * Integer.MAX_VALUE);
		// With the flag "true" in any case, impressions are pinged once here, and trackImpression
		// then skips them at playback start.
		if("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))){
			UrlPinger.pingAll(new NetworkChecker(context), trackingUrls.getImpressionUrls());
		}
	}
	
	/**
	 * Pings impression URLs only when IMPRESSIONS_ON_LOAD is not "true", ignoring case;
	 * PlaybackStartTask calls it when playback begins.
	 */
	final void trackImpression(){
		if(!"true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))){
			UrlPinger.pingAll(new NetworkChecker(context), trackingUrls.getImpressionUrls());
		}
	}

	@Override
	public void onShow() {
		taskScheduler.start();
	}

	@Override
	public void release() {
			taskScheduler.shutdown();
	}

	@Override
	public void render(final RenderListener eventListener) {

		final String videoUrl = getParams().get("URL_PROPERTY");
		
		final RelativeLayout layout = new RelativeLayout(context);

		eventListener.onReceived(new AdContainer(services, layout), new AdInstanceListener() {
			
			@Override
			public void onLoaded() {
			}

			// Closing stops the video view if it exists and deletes the cached file.
			@Override
			public void onClosed() {
				VideoControls conts = (VideoControls)layout.findViewById(ViewIds.VIDEO_VIEW);
				if(conts!=null)conts.stop();
				VideoCache.deleteRecursive(cacheFile);
			}
		});
		
		if("true".equalsIgnoreCase(getParams().get("IMPRESSIONS_ON_LOAD"))){
			trackImpression();
		}

		// Caching runs off the calling thread; its result or error reaches eventListener later.
		executor.execute(new VideoCacheTask(this, videoUrl, layout, eventListener));
	}

	@Override
	protected void finalize() throws Throwable {
		// The cached video is also deleted when this object is garbage-collected.
		VideoCache.deleteRecursive(cacheFile);
		super.finalize();
	}

}
