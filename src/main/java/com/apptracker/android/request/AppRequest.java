/*
 * Builds GET URLs for the ac, native and module endpoints and runs them on an AsyncTask. request
 * gathers the session values from AppTracker into an ordered query, appends them to the server URL
 * and starts one fresh AppTrackTask per call. The task fetches in the background and hands the
 * joined lines to the listener in onPostExecute. When every fetch fails the listener gets null,
 * not an empty list, so listeners must handle null.
 */
package com.apptracker.android.request;

import android.content.Context;
import android.os.AsyncTask;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests to the AppTracker ad service, whose address is AppTracker.setServerUrl. Each answer
 * reaches its AppListener as lines, on the main thread.
 */
public class AppRequest {

	public enum TYPE {
		MODULE
	}

	/** GETs its URLs one after the other, then hands the lines of every answer to its listener. */
	public static class AppTrackTask extends AsyncTask<String, Void, ArrayList<String>> {

		private AppListener listener;

		public void setListener(AppListener listener) {
			this.listener = listener;
		}

		@Override
		protected ArrayList<String> doInBackground(String... urls) {
			// Stays null unless at least one URL answers, so the listener can tell total failure
			// (null) from an empty answer (an empty list).
			ArrayList<String> lines = null;
			for (String url : urls) {
				ArrayList<String> answer = fetch(url);
				if (answer != null) {
					if (lines == null) {
						lines = new ArrayList<String>();
					}
					lines.addAll(answer);
				}
			}
			return lines;
		}

		@Override
		protected void onPostExecute(ArrayList<String> lines) {
			// A task without a listener still makes its request and drops the answer.
			if (listener != null) {
				listener.onServerSync(lines);
			}
		}
	}

	public static void launchTask(AppTrackTask task, String[] urls) {
		// An AsyncTask can execute only once, so each request builds a new task; a second execute
		// on the same task throws.
		task.execute(urls);
	}

	public static void requestAc(Context context, TYPE type, Map<String, String> params, String apiKey,
			String location, AppListener listener) {
		request(context, "ac", type, params, apiKey, location, listener);
	}

	public static void requestNative(Context context, TYPE type, Map<String, String> params, String apiKey,
			ATNativeAdOptions options, String location, AppListener listener) {
		request(context, "native", type, params, apiKey, location, listener);
	}

	public static void requestModule(Context context, TYPE type, Map<String, String> params, String apiKey,
			String location, AppListener listener) {
		request(context, "module", type, params, apiKey, location, listener);
	}

	private static void request(Context context, String path, TYPE type, Map<String, String> params,
			String apiKey, String location, AppListener listener) {
		// Insertion order fixes the order of the URL's parameters; a caller param with the same
		// name as a fixed key overwrites its value in place and keeps that position.
		Map<String, String> query = new LinkedHashMap<String, String>();
		query.put("apiKey", apiKey);
		query.put("location", location);
		query.put("type", type.name());
		query.put("package", context.getPackageName());
		query.put("sdkVersion", AppConstants.getSdkVersion());
		query.put("framework", AppTracker.getFramework());
		query.put("sessionStore", AppTracker.getSessionStore());
		if (params != null) {
			query.putAll(params);
		}
		// If the server URL was never set, the URL here starts with the text null, so setServerUrl
		// must come first.
		StringBuilder url = new StringBuilder(String.valueOf(AppTracker.getServerUrl())).append('/').append(path);
		// The first kept pair gets ? and the rest get &, and pairs with a null value are left out;
		// apiKey=k, location=null, type=MODULE gives ?apiKey=k&type=MODULE.
		char separator = '?';
		for (Map.Entry<String, String> entry : query.entrySet()) {
			if (entry.getValue() != null) {
				url.append(separator).append(entry.getKey()).append('=').append(encode(entry.getValue()));
				separator = '&';
			}
		}
		AppTrackTask task = new AppTrackTask();
		task.setListener(listener);
		launchTask(task, new String[] { url.toString() });
	}

	private static String encode(String value) {
		try {
			// Every platform supports UTF-8, so the catch only answers the checked exception; a
			// space becomes + and & becomes %26.
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	/** The answer's lines, or null when the request failed. */
	static ArrayList<String> fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds each for connecting and for reading, so a stalled server ends the fetch
			// in an exception and null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Only statuses 200 to 299 are read: 204 passes, while 304 or 404 returns null without
			// reading a body.
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			ArrayList<String> lines = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				lines.add(line);
			}
			reader.close();
			return lines;
		} catch (Exception e) {
			AppLog.w("AppRequest", url + " " + e);
			return null;
		} finally {
			// Runs on every path, including the early null returns.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
