/*
 * Wraps the parsed reply; the constructor throws unless the JSON holds an offers array.
 */
package com.draratix.android.sdk.api.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The offer service's answer: the offers it has for the user, each with the title to show. */
public class OffersAvailableResponse {

    private final JSONArray offers;

    public OffersAvailableResponse(JSONObject json) throws JSONException {
        offers = json.getJSONArray("offers");
    }

    public JSONArray getOffers() {
        // Returns the stored array itself, so a caller's changes show in later reads.
        return offers;
    }
}
