/*
 * Delays the visibility of an ad's close button. It checks the window's view tree for a view with
 * the close-button id and reads a hide duration in seconds from the extracted slot map. If that
 * duration is positive, it hides the button on the main looper one second later, then polls every
 * 100 ms until the duration has passed and shows the button again. The stopwatch is started at
 * setup and shared with the polling runnable, so the hidden period counts from this call, not from
 * the moment the button is hidden.
 */
package welrenex;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloseButtonHelper {

    private static final Logger log = LoggerFactory.getLogger(CloseButtonHelper.class);

    public static void setupCloseButton(final View anchor, final Map<String, String> extractedSlots) {
        try {
            // If the root is not a ViewGroup the cast throws, which is only logged, so setup then
            // goes on as if a close button were present.
            if (containsCloseButton((ViewGroup) anchor.getRootView()) == false) {
                return;
            }
        } catch (final Exception e) {
            log.debug("close button FAILED EXCEPTION: " + e);
        }
        final StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        try {
            // A missing slot makes Double.valueOf throw, which the outer handler catches; zero or
            // a negative value leaves the button untouched.
            final double hideSeconds = Double.valueOf(extractedSlots.get("HIDE_VIDEO_CLOSE_NONVAST"));

            if (hideSeconds > 0) {
                final Handler handler = new MainHandler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            final View closeButton = anchor.getRootView().findViewById(ViewIds.CLOSE_BUTTON);
                            closeButton.setVisibility(View.INVISIBLE);
                            final Runnable updater = new Runnable() {
                                public void run() {
                                    try {
                                        // Example: with a value of 5 the button is hidden about
                                        // one second after setup. It is shown on the first poll
                                        // where elapsed time divided by 1000 exceeds 5; until then
                                        // the updater re-posts itself.
                                        if (stopWatch.getElapsedTime() / 1000 > hideSeconds) {
                                            closeButton.setVisibility(View.VISIBLE);
                                        } else {
                                            handler.postDelayed(this, 100);
                                        }
                                    } catch (final Exception e) {
                                        log.error("close button loop failed. ERROR: ", e);
                                    }
                                }
                            };
                            handler.post(updater);
                        } catch (final Exception e) {
                            log.error("Close Button Retreive/Hide Failed: ERROR: ", e);
                        }
                    }
                }, 1000);
            }
        } catch (final Exception e) {
            log.error("Close Button Outer Failed: ERROR: ", e);
        }

    }

    /**
     * Only direct children that are ViewGroups are searched, each with its whole subtree, so a
     * close button that is itself a direct child of the layout is not found.
     */
    private static boolean containsCloseButton(final ViewGroup layout) {
        final int childCount = layout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View v = layout.getChildAt(i);
            if (v instanceof ViewGroup) {
                if (hasCloseButton((ViewGroup) v) == true) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasCloseButton(final ViewGroup viewGroup) {
        return viewGroup.findViewById(ViewIds.CLOSE_BUTTON) != null;
    }

}
