/*
 * Checks AppAd JSON parsing (required keys, defaults, video media ids). It also checks that
 * AppModuleCache, after init, fails to save an ad and then finds none in its cache.
 */
package com.apptracker.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppModuleCacheTest {

    /**
     * Keys every ad needs; removing fullScreen from them makes parsing return null.
     */
    private static final String REQUIRED =
            "\"positionX\":1,\"positionY\":2,\"closeTrackingUrls\":[\"c\"],\"clickTrackingUrls\":[],\"fullScreen\":1";

    @Test
    public void adIsParsedAndTheEncryptedCacheEndsOnItsErrorPath() throws Exception {
        AppAd ad = AppAd.createWithJsonData(new JSONObject("{" + REQUIRED + ",\"html\":\"<p>\"}"));
        AppModuleCache.init(RuntimeEnvironment.getApplication());
        // The path is built before any save, so its absence afterwards shows the failed save wrote
        // nothing.
        File file = AppModuleCache.getFileName("inapp", ad, AppModuleCache.FILE_TYPE_AD);
        // the cipher name and key are hidden, so the ad is not written
        assertFalse(AppModuleCache.saveEncryptedAd(file, ad));
        assertFalse(file.exists());
        // With nothing saved, a lookup for the same location returns null.
        assertNull(AppModuleCache.getAvailableAdFromCache("inapp"));
    }

    @Test
    public void requiredKeysDefaultsAndVideo() throws Exception {
        assertNull(AppAd.createWithJsonData(null));
        assertNull(AppAd.createWithJsonData(new JSONObject("{" + REQUIRED.replace(",\"fullScreen\":1", "") + "}")));

        // Only the required keys are given, so every other getter shows its default.
        AppAd ad = AppAd.createWithJsonData(new JSONObject("{" + REQUIRED + "}"));
        assertEquals(259200, ad.getCacheExpiry());
        assertEquals(30, ad.getCloseSize());
        assertEquals(0.5f, ad.getMaskAlpha(), 0);
        assertEquals(AppAd.CACHE_DISPLAY_OR_CACHE, ad.getCache());
        assertEquals(AppConstants.getSdkVersion(), ad.getSdkVersion());
        assertFalse(ad.isVideo());
        assertTrue(ad.isFullScreen());
        assertEquals("[c]", ad.getCloseTrackingUrls().toString());

        // expiry overrides the default, and a video with only mediaUrl gets the SHA-1 of that
        // URL's bytes as its media id.
        AppAd video = AppAd.createWithJsonData(new JSONObject("{" + REQUIRED + ",\"expiry\":60,\"video\":{\"mediaUrl\":\"m\"}}"));
        assertTrue(video.isVideo());
        assertEquals(60, video.getCacheExpiry());
        assertEquals(AppEncryption.sha1("m".getBytes()), video.getMediaId());
    }

    @Test
    public void videoWithNeitherMediaIdNorUrlIsRejected() throws Exception {
        // An empty video object has neither key, so the whole ad is rejected.
        assertNull(AppAd.createWithJsonData(new JSONObject("{" + REQUIRED + ",\"video\":{}}")));
    }
}
