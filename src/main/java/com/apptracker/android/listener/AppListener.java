/*
 * AppRequest hands a request's result back through this single callback, and AppModuleLoader
 * treats a null result as a network failure.
 */
package com.apptracker.android.listener;

import java.util.ArrayList;

/** Gets a server answer, as its lines, on the main thread; null when the request failed. */
public interface AppListener {

	void onServerSync(ArrayList<String> response);
}
