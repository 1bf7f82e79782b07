/*
 * Supplies two host-owned objects, an Android Context and an Executor, each through its own
 * getter.
 */
package welrenex;

import android.content.Context;

import java.util.concurrent.Executor;

/**
 * The host's Android context, and the executor that host events are delivered on.
 */
public interface ContextProvider {

    Context getContext();

    Executor getExecutor();
}
