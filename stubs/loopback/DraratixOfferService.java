/*
 * Stand-in for the HyperMX offer service that DraraTixPresentation asks for offers: it holds the
 * offers of one distributor as payouts and answers a posted request with one offer per payout and
 * reward, its title naming the property and the reward the request asked for. Other distributors
 * are refused (403).
 */
package loopback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public final class DraratixOfferService implements LoopbackAdServer.Route {

    private final String distributorId;
    private final long[] payouts;

    public DraratixOfferService(String distributorId, long... payouts) {
        this.distributorId = distributorId;
        this.payouts = payouts;
    }

    @Override
    public LoopbackAdServer.Response answer(LoopbackAdServer.Request request) throws IOException {
        try {
            JSONObject ask = new JSONObject(request.bodyText());
            if (!distributorId.equals(ask.optString("distributor_id"))) {
                return LoopbackAdServer.Response.text(403, "text/plain", "unknown distributor");
            }
            JSONArray rewards = ask.getJSONArray("rewards");
            JSONArray offers = new JSONArray();
            for (int r = 0; r < rewards.length(); r++) {
                JSONObject reward = rewards.getJSONObject(r);
                for (long payout : payouts) {
                    long amount = Math.min(reward.getLong("maximum"), Math.round(payout * reward.getDouble("multiplier")));
                    offers.put(new JSONObject().put("title",
                            ask.getString("property_id") + ": " + amount + " " + reward.getString("name")));
                }
            }
            return LoopbackAdServer.Response.text(200, "application/json", new JSONObject().put("offers", offers).toString());
        } catch (JSONException e) {
            return LoopbackAdServer.Response.text(400, "text/plain", String.valueOf(e));
        }
    }
}
