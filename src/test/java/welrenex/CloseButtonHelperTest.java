/*
 * Checks how CloseButtonHelper hides and restores the close button according to the
 * HIDE_VIDEO_CLOSE_NONVAST setting. The test advances the main looper's virtual clock to cross the
 * one-second hide point, but the restore depends on real elapsed time, so the test also sleeps.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloseButtonHelperTest {

    /**
     * The ad view and a holder containing the button sit side by side under one root. The helper
     * receives only the ad view, so it must reach the button by its CLOSE_BUTTON id through the
     * tree. Index 0 is the ad and index 1 is the button.
     */
    private static View[] screen() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        FrameLayout holder = new FrameLayout(context);
        ImageButton close = new ImageButton(context);
        close.setId(ViewIds.CLOSE_BUTTON);
        holder.addView(close);
        View ad = new View(context);
        root.addView(holder);
        root.addView(ad);
        return new View[] {ad, close};
    }

    @Test
    public void closeButtonIsHiddenAfterOneSecondUntilTheDelayHasPassed() throws Exception {
        View[] views = screen();
        CloseButtonHelper.setupCloseButton(views[0], Collections.singletonMap("HIDE_VIDEO_CLOSE_NONVAST", "0.5"));
        // Still visible at 999 ms of looper time; one more millisecond hides it at exactly one
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(View.VISIBLE, views[1].getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.INVISIBLE, views[1].getVisibility());

        // The delay is counted in whole seconds of wall-clock time since setup.
        Thread.sleep(1000);
        // Another 100 ms of looper time lets a pending check run after the real second has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, views[1].getVisibility());

        View[] unhidden = screen();
        // A value of "0" never hides the button, even after two seconds.
        CloseButtonHelper.setupCloseButton(unhidden[0], Collections.singletonMap("HIDE_VIDEO_CLOSE_NONVAST", "0"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, unhidden[1].getVisibility());
    }
}
