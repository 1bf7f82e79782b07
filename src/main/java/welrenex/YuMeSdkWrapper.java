/*
 * Wraps one SDK instance. The constructor configures prefetch mode and initialises the SDK, which
 * then reports lifecycle events through the app interface. The event handler records readiness in
 * volatile flags, forwards plays, clicks and finishes to the listener, and reports init failures
 * through onInitFailed. isAdAvailable combines the readiness flag with the SDK's own check, and
 * showAd plays into the given container. The activity set through setActivity is what the SDK
 * receives as its activity context.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.yume.android.sdk.YuMeAdBlockType;
import com.yume.android.sdk.YuMeAdEvent;
import com.yume.android.sdk.YuMeAdParams;
import com.yume.android.sdk.YuMeAdStatus;
import com.yume.android.sdk.YuMeAdViewInfo;
import com.yume.android.sdk.YuMeAppInterface;
import com.yume.android.sdk.YuMeException;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;
import com.yume.android.sdk.YuMeSdkUsageMode;
import com.yume.android.sdk.YuMeStorageMode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around the YuMe SDK.
 */
public class YuMeSdkWrapper {
    private static final Logger LOG = LoggerFactory.getLogger(YuMeSdkWrapper.class);
    private final Context context;
    private final Callback2<Void, Void> onInitFailed;
    private YuMeSDKInterfaceImpl sdk;
    /**
     * A do-nothing default, so events that arrive before setListener is called still have a
     * listener to reach.
     */
    private YuMeAdManager.AdEventListener listener = new YuMeAdManager.AdEventListener(){
        @Override
		public void onClicked() {
		}

        @Override
		public void onFinished(boolean stoppedManually) {	}

        @Override
        public void onPlaying() { }
    };
    private Activity activity;
    private final String domainId;
    private final String configId;
    /**
     * These three flags are written from the SDK event handler and read by isAdAvailable, possibly
     * on another thread; volatile makes each write visible to those reads.
     */
    private volatile boolean initSucceeded;
    private volatile boolean initFailed;
    private volatile boolean adReady;

    public YuMeSdkWrapper(final Context context,
                          String domainId,
                          String configId,
                          Callback2<Void, Void> onInitFailed) throws AdShowException, AdLoadException {
        this.context = context;
        this.onInitFailed = onInitFailed;
        this.domainId = domainId;
        this.configId = configId;

        // Below API level 16 this throws before any SDK object exists, and YuMeAdManager treats
        // that case as permanent.
        if (Build.VERSION.SDK_INT < 16) {
            LOG.debug("Android API Level < 16. Hence, not instantiating YuMe SDK, BSP and Player.");

            throw new AdShowException();
        }

        LOG.debug("Android API Level >= 16.");

        sdk = new YuMeSDKInterfaceImpl();
        LOG.debug("YuMe SDK instantiated...");

        YuMeAdParams params = new YuMeAdParams();
        params.adServerUrl = "http://shadow01.yumenetworks.com/";
        params.domainId = this.domainId;

        params.storageSize = 20.0F;

        params.adTimeout = 8;

        params.videoTimeout = 8;

        params.eAdBlockType = YuMeAdBlockType.PREROLL;

        // The usage mode is prefetch, which matches the prefetched-ad check that isAdAvailable
        // logs.
        params.eSdkUsageMode = YuMeSdkUsageMode.PREFETCH_MODE;


        params.eStorageMode = YuMeStorageMode.INTERNAL_STORAGE;

        // init YuMe SDK by passing in YuMeAdParams and YuMeAppInterface instances created
        if (!sdk.YuMeSDK_Init(params, new YuMeAppInterface() {


            @Override
            public void YuMeApp_EventListener(YuMeAdBlockType adblockType, YuMeAdEvent adEvent,
                                              YuMeAdStatus adStatus) {
                LOG.debug("YuMeApp_EventListener: YuMeAdEvent: " + adEvent + ", YuMeAdStatus: " + adStatus + "(" + adblockType + ")");

                switch (adEvent) {
                    // Only after a successful init does YuMeSDK_InitAd start loading ads.
                    case INIT_SUCCESS:
                        initSucceeded = true;
                        try {
                            sdk.YuMeSDK_InitAd();
                        } catch (YuMeException  e) {
                            LOG.error("ERROR:", e);
                            // With no prefetch no ad ever comes, so this fails as INIT_FAILED does.
                            initFailed = true;
                            onInitFailed.call(null);
                        }
                        LOG.error("INIT_SUCCESS.");
                        break;
                    case INIT_FAILED:
                        initFailed = true;
                        onInitFailed.call(null);
                        LOG.error("INIT_FAILED.");
                        break;
                    case AD_CLICKED:
                        if (listener != null) {
                            listener.onClicked();
                        }
                        break;
                    // adReady is cleared whatever the status is; an expired cached ad and any
                    // other status differ only in the log text.
                    case AD_NOT_READY:
                        adReady = false;
                        if (adStatus == YuMeAdStatus.EMPTY_AD_IN_CACHE) {
                        }
                        if (adStatus == YuMeAdStatus.CACHED_AD_EXPIRED){
                            LOG.error("CACHED_AD_EXPIRED.");
                        } else {
                            LOG.error("AD_NOT_READY.");
                        }
                        break; 
                    // This is the only event that sets adReady, so the wait in loadAd, which calls
                    // isAdAvailable(false), depends on it.
                    case AD_READY_TO_PLAY:
                        adReady = true;
                        LOG.error("AD_READY_TO_PLAY.");
                        break;
                    // Playing, completion and stop all clear adReady, so the flag reports a played
                    // ad as ready only if a new AD_READY_TO_PLAY arrives. Stop passes true to
                    // onFinished; completion passes false.
                    case AD_PLAYING:
                        adReady = false;
                        LOG.error("AD_PLAYING.");
                        if (listener != null) {
                            listener.onPlaying();
                        }
                        break;
                    case AD_COMPLETED:
                        adReady = false;
                        LOG.error("AD_COMPLETED.");
                        listener.onFinished(false);
                        break;
                    case AD_STOPPED:
                        adReady = false;
                        LOG.error("AD_STOPPED.");
                        listener.onFinished(true);
                        break;
                    default:
                        break;
                }
            };

            @Override
            public Context YuMeApp_GetActivityContext() {
                // This is the activity last given through setActivity; it is null after
                // clearActivity or destroy.
                return activity;
            }

            @Override
            public Context YuMeApp_GetApplicationContext() {
                return context;
            }

            @Override
            public YuMeAdViewInfo YuMeApp_GetAdViewInfo() {

                // Null when there is no context; otherwise the full display size, placed at the
                // top-left with no bar offset.
                YuMeAdViewInfo adViewInfo = null;

                if (context != null) {

                    // full screen size of the device
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);

                    adViewInfo = new YuMeAdViewInfo();
                    adViewInfo.width = metrics.widthPixels;
                    adViewInfo.height = metrics.heightPixels;
                    adViewInfo.left = 0;
                    adViewInfo.top = 0;
                    adViewInfo.statusBarAndTitleBarHeight = 0;


                }

                return adViewInfo;
            }


            @Override
            public String YuMeApp_GetUpdatedQSParams() {
                return null;
            }
        })) {
            throw new AdLoadException();
        }
    }

    private void stopAd() {
        sdk.YuMeSDK_StopAd();
    }

    /**
     * Only stops the current ad: unlike stopAdAndNotify it does not tell the listener, and the SDK
     * instance stays in place.
     */
    public void release()  {
        try {
            stopAd();
        } catch (YuMeException e) {
            LOG.error("ERROR:", e);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    public void showAd(FrameLayout tileContainer) {
        sdk.YuMeSDK_ShowAd(tileContainer);
    }


    public void setListener(YuMeAdManager.AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * With allowCached false, the ready flag must be set first. For example, before any
     * AD_READY_TO_PLAY, isAdAvailable(false) answers false without asking the SDK, while
     * isAdAvailable(true) asks the SDK at once.
     */
    public boolean isAdAvailable(boolean allowCached) {
        if (!(allowCached || adReady)){
            LOG.debug("Init failed i think " + initFailed + " " + initSucceeded + " " + adReady + " " + allowCached);
            return false;
        }
        final boolean adAvailable = sdk.YuMeSDK_IsAdAvailable();
        if(!adAvailable) {
            LOG.error("YuMeSDK_IsAdAvailable(): No Prefetched Ad Present.");
        } else {
            LOG.debug("was available");
        }
        return adAvailable;
    }

    /**
     * The listener hears onFinished(true) before the stop call; if the SDK then sends AD_STOPPED,
     * the listener is told a second time.
     */
    public void stopAdAndNotify() {
        if (listener != null) {
            listener.onFinished(true);
        }
        sdk.YuMeSDK_StopAd();
    }
}
