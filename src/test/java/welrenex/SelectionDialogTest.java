/*
 * Shows a SelectionDialog with two items and finds the window it adds through Robolectric's window
 * manager shadow. The test then clicks the second row and checks that the row's id reaches the
 * core and that the window is gone. Core records what it is sent, WebViewCoreProxy wraps it, and
 * Runnable::run runs the dialog's tasks at once on the test thread, so no looper has to be pumped.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class SelectionDialogTest {

    /** Plays the WebView core that receives the choice. */
    static class Core {
        final List<String> sent = new ArrayList<String>();

        /**
         * Only what and arg1 are recorded, so arg2 is never checked.
         */
        private void sendMessage(int what, int arg1, int arg2) {
            sent.add(what + ":" + arg1);
        }
    }

    @Test
    public void listBoxIsShownAndTheChosenIdSentBack() {
        Application app = RuntimeEnvironment.getApplication();
        Core core = new Core();
        new SelectionDialog(app, new WebViewCoreProxy(core), Runnable::run).onItemsLoaded(
                Arrays.asList(new SelectionItem("red", 1, 7), new SelectionItem("blue", 1, 9)), false);

        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = windowManager.getViews();
        assertEquals(1, windows.size());
        // The list is taken as the second child of the window's root view.
        ListView list = (ListView) ((ViewGroup) windows.get(0)).getChildAt(1);
        assertEquals(2, list.getAdapter().getCount());

        // populateItems makes the list build its row views; until then getChildAt(1) has no row to
        // click.
        shadowOf(list).populateItems();
        assertTrue(list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1)));
        // The 9 is the last constructor argument of the clicked "blue" item, so that value is the
        // id sent back.
        assertEquals(Arrays.asList("124:9"), core.sent);
        assertTrue(windowManager.getViews().isEmpty());
    }
}
