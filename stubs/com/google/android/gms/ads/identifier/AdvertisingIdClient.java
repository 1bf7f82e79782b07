/*
 * Stand-in for Google Play services' advertising-id client (play-services-ads-identifier), an
 * outside SDK that talks to the Play services app: only the call AdvertisingIdTask makes. The
 * device's advertising id is a random UUID made once per process; a test can play a device
 * without Google Play services.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String DEVICE_ADVERTISING_ID = UUID.randomUUID().toString();

    /** False plays a device without Google Play services: the id cannot be had. Only tests set it. */
    public static volatile boolean playServicesAvailable = true;

    private AdvertisingIdClient() { }

    /**
     * There is no main-thread check here; the real client throws IllegalStateException when called
     * on the main thread.
     */
    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (!playServicesAvailable) {
            throw new IOException("Google Play services not available");
        }
        return new Info(DEVICE_ADVERTISING_ID);
    }

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
