/*
 * Lets callers post work to the UI thread by default, or to the thread of another looper.
 */
package welrenex;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper unless another looper is given.
 */
public class MainHandler extends Handler {

    public MainHandler() {
        super(Looper.getMainLooper());
    }

    public MainHandler(Looper looper) {
        super(looper);
    }
}
