/*
 * Sends one JSON POST for each prepare and keeps the last answer for show. prepare reads the
 * helper and URL on the caller's thread, then a new thread builds the body, posts it and parses
 * the reply. Every result, good or bad, goes back through a handler on the main looper, which is
 * also where the stored answer is set. show must follow a prepare that reached onOffersAvailable
 * or onNoOffersAvailable, because it reads that answer.
 */
package com.draratix.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.draratix.android.sdk.api.data.OffersAvailableResponse;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.OnOffersAvailableResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Asks the offer service for the offers of the user and rewards that {@link DraraTixHelper} holds,
 * and shows them over an activity.
 */
public class DraraTixPresentation {

    private OffersAvailableResponse response;

    /**
     * Posts the ids and rewards to the offer service on a thread of its own; the listener hears
     * the answer on the main thread.
     */
    public void prepare(final OnOffersAvailableResponseListener listener) {
        // Both are read once here, so a later restart or URL change does not affect this request;
        // a null helper fails on the worker thread and reaches onError.
        final DraraTixHelper helper = DraraTixHelper.getInstance();
        final String offerUrl = DraraTixHelper.offerUrl;
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 until the server answers, so onError gets -1 for failures that come
                // before a status, such as a null URL or a network error, and gets the real code
                // for an answer other than 200.
                int status = -1;
                try {
                    final JSONArray rewards = new JSONArray();
                    for (DraraTixReward reward : helper.rewards) {
                        // Each reward becomes an object with id, multiplier, maximum and name;
                        // JSONObject.put with a null value removes the key, so a null id,
                        // multiplier or name is left out.
                        rewards.put(new JSONObject().put("id", reward.id).put("multiplier", reward.multiplier)
                                .put("maximum", reward.maximum).put("name", reward.name));
                    }
                    final JSONObject request = new JSONObject().put("distributor_id", helper.distributorId)
                            .put("property_id", helper.propertyId).put("user_id", helper.userId).put("rewards", rewards);

                    final HttpURLConnection connection = (HttpURLConnection) new URL(offerUrl).openConnection();
                    // With output enabled, the connection sends a POST with the JSON as its body.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    // The body is written and its stream closed before the response code is read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    status = connection.getResponseCode();
                    // Only 200 counts; another 2xx, such as 201, also goes to onError with its
                    // code.
                    if (status != HttpURLConnection.HTTP_OK) {
                        throw new IOException("The offer service answered " + status);
                    }
                    final String body;
                    try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                        // \A matches only at the start of the input, so next returns the whole
                        // body as one token; an empty body throws NoSuchElementException, which
                        // ends in onError.
                        body = scanner.useDelimiter("\\A").next();
                    }
                    // Throws if the body is not JSON or has no offers array, which sends this
                    // request to onError.
                    final OffersAvailableResponse answer = new OffersAvailableResponse(new JSONObject(body));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Set on the main thread before the listener hears of it, so show can
                            // be called from inside the callback.
                            response = answer;
                            if (answer.getOffers().length() > 0) {
                                listener.onOffersAvailable(answer);
                            } else {
                                listener.onNoOffersAvailable(answer);
                            }
                        }
                    });
                } catch (final Exception e) {
                    DraraTixLog.e("Unable to get offers", e);
                    // Copied into a final local so the posted runnable can read it.
                    final int error = status;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(error, e);
                        }
                    });
                }
            }
        }, "draratix_offers_thread").start();
    }

    /** Lists the offers of the last answer in a dialog over the activity. */
    public void show(Activity activity) {
        final JSONArray offers = response.getOffers();
        final String[] titles = new String[offers.length()];
        for (int i = 0; i < titles.length; i++) {
            // A title that is missing shows as an empty string.
            titles[i] = offers.optJSONObject(i).optString("title");
        }
        // The items have no click listener, so tapping one only closes the dialog, and OK does the
        // same.
        new AlertDialog.Builder(activity).setItems(titles, null).setPositiveButton(android.R.string.ok, null).show();
    }
}
