/*
 * Tests AdZone logging configuration. Parameters given to Start are applied to the shared
 * configurations, and a group level lets a group log messages that the global level would hide.
 * The console callback receives each formatted message in a Map under "message". The shared
 * configurations live for the whole process, so they are cleared after each test.
 */
package com.renriria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import loopback.LoopbackAdServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdZoneLoggerTest {

    @After
    public void reset() {
        AdZoneConfigurations.sharedConfigurations().clear();
    }

    @Test
    public void startTakesTheLoggingParamsAndTheVersionsAreReported() throws Exception {
        LoopbackAdServer server = AdZoneTestSupport.startAdServer();
        List<Object> console = new ArrayList<>();
        Map<String, Object> params = new HashMap<>();
        params.put(AdZoneConfigurations.GLOBAL_LOG_LEVEL, ELogLevel.OFF);
        params.put(AdZoneConfigurations.SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE, true);
        // The callback keeps only the "message" value of each Map it receives.
        params.put("privateCallbacks.consoleLogCallback", (Handler.Callback) (Message m) -> console.add(((Map<?, ?>) m.obj).get("message")));
        AdZoneTestSupport.Events events = new AdZoneTestSupport.Events();
        AdZone.Start(RuntimeEnvironment.getApplication(), events, params);
        AdZoneTestSupport.waitFor(() -> events.has("onSuccess"));
        // Start must report onSuccess before the server stops.
        server.stop();

        assertTrue(AdZoneConfigurations.sharedConfigurations().needToPauseWebviewTimersOnAdClose());
        // Clears anything logged during Start, so only the two errors below are counted.
        console.clear();
        AdZoneLogger.sharedLogger().error("other", "hidden");
        // With the global level OFF, the "other" error is dropped. The AdZoneRequestMap error
        // still reaches the console after Start.
        AdZoneLogger.sharedLogger().error("AdZoneRequestMap", "shown");
        assertEquals(Arrays.asList("[ERROR - AdZoneRequestMap] shown"), console);
        assertEquals("1.2.1", AdZone.getVersion());
        assertEquals("1.0.0", AdZone.getJSVersionString());
    }

    @Test
    public void groupLevelRaisesGlobalLevelAndConsoleCallbackGetsMessage() {
        List<Object> console = new ArrayList<>();
        Map<String, Object> config = new HashMap<>();
        config.put(AdZoneConfigurations.GLOBAL_LOG_LEVEL, ELogLevel.ERROR);
        config.put("privateCallbacks.consoleLogCallback", (Handler.Callback) (Message m) -> console.add(m.obj));
        AdZoneConfigurations.sharedConfigurations().initializeConfig(config);
        AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel("Net", ELogLevel.INFO);
        AdZoneLogger logger = AdZoneLogger.sharedLogger();

        // "other" has no group level, and INFO is below the global ERROR, so this returns null.
        // The group "Net" matches "NET" and "net", and the tag keeps the case it was given in.
        assertNull(logger.formatMessage(ELogLevel.INFO, "other", "hidden"));
        assertEquals("[INFO - NET] shown", logger.formatMessage(ELogLevel.INFO, "NET", "shown"));
        // DEBUG is below the INFO set for the group, so this returns null.
        assertNull(logger.formatMessage(ELogLevel.DEBUG, "net", "hidden"));

        // An ERROR message passes the global level, and the callback gets the formatted text under
        // "message".
        logger.error("other", "boom");
        assertEquals(1, console.size());
        assertEquals("[ERROR - other] boom", ((Map<?, ?>) console.get(0)).get("message"));
    }
}
