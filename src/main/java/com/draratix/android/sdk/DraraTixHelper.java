/*
 * Holds one process-wide helper whose ids and rewards DraraTixPresentation reads when it builds an
 * offer request. Each call to the four-argument getInstance overwrites the ids on that same
 * object, so the last start wins. Each call also queues a cache init on a single disk thread, so
 * that file work never runs on the caller's thread. The offer URL is a static setting kept apart
 * from the helper.
 */
package com.draratix.android.sdk;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The ids and rewards that offer requests carry. Each start also opens the disk cache on the disk
 * thread.
 */
public class DraraTixHelper {

    private static DraraTixHelper instance;

    /** The offer service's address, a setting: while it is null, every prepare ends in an error. */
    static volatile String offerUrl;

    /**
     * One thread runs the queued inits in order, so repeated starts never open the cache at the
     * same time.
     */
    private static final Executor diskExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "draratix_disk_io_thread");
        }
    });

    String distributorId;
    String propertyId;
    String userId;
    /**
     * Starts empty, not null, so a request made before setRewards sends an empty rewards array.
     */
    DraraTixReward[] rewards = {};

    public static synchronized DraraTixHelper getInstance(Context context, String distributorId, String propertyId, String userId) {
        if (instance == null) {
            instance = new DraraTixHelper();
        }
        instance.distributorId = distributorId;
        instance.propertyId = propertyId;
        instance.userId = userId;

        // The application context outlives any activity passed in, so the queued task keeps no
        // activity alive.
        final Context appContext = context.getApplicationContext();
        diskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                DiskLruCacheHelper.initCache(appContext);
            }
        });
        return instance;
    }

    /** @return the helper of the last start, or null before the first */
    public static synchronized DraraTixHelper getInstance() {
        return instance;
    }

    public static void setOfferUrl(String url) {
        offerUrl = url;
    }

    public void setRewards(DraraTixReward[] rewards) {
        this.rewards = rewards;
    }
}
