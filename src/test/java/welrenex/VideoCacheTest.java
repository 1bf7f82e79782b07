/*
 * Checks that VideoCache.cacheVideo saves a video fetched from a local loopback server into the
 * app cache's imd/ads/videos folder. Each file is named from the package name, a fixed infix and a
 * running index, and with a limit of 3 that index cycles from 3 back to 1. The server is started
 * before each test and stopped after it, with HighlanderService on its fixed path.
 */
package welrenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import loopback.HighlanderService;
import loopback.LoopbackAdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {
    private LoopbackAdServer server;

    @Before
    public void startServer() throws Exception {
        server = LoopbackAdServer.start().route(HighlanderService.PATH, new HighlanderService());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void filesAreNamedByIndexAndTheIndexCycles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String video = server.baseUrl() + HighlanderService.PATH + "/creative.mp4";
        String prefix = context.getPackageName() + "-video-cache-file-";

        File first = VideoCache.cacheVideo(context, video, 3);
        // The first index is read back from the name rather than assumed, because this test does
        // not fix the count the cache starts from.
        int index = Integer.parseInt(first.getName().substring(prefix.length()).replace(".mp4", ""));
        assertEquals(prefix + index + ".mp4", first.getName());
        assertTrue(first.getParent().endsWith("/cache/imd/ads/videos"));
        try (InputStream shipped = getClass().getClassLoader().getResourceAsStream("highlander/ad.mp4")) {
            // The saved file must match the resource highlander/ad.mp4 byte for byte.
            assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(first.toPath()));
        }
        for (int i = 0; i < 3; i++) {
            // The index wraps after the limit: starting from 2, the next three files get 3, 1 and
            // 2.
            index = index >= 3 ? 1 : index + 1;
            // Only a URL ending in .mp4, in any case, gives the file the suffix.
            String url = i == 0 ? video + "?x" : video + "?as=.MP4";
            // The ?x URL gets no suffix even though its path ends in .mp4, so the check looks at
            // the end of the whole URL.
            String suffix = i == 0 ? "" : ".mp4";
            assertEquals(prefix + index + suffix,
                    VideoCache.cacheVideo(context, url, 3).getName());
        }
    }
}
