/*
 * Stand-in for the MoPub SDK: the reward that a rewarded video grants, read by the host.
 */
package com.mopub.common;

public class MoPubReward {
    private final String label;
    private final int amount;

    private MoPubReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    /**
     * There is no failure() or isSuccessful() here, unlike MoPub's.
     */
    public static MoPubReward success(String label, int amount) {
        return new MoPubReward(label, amount);
    }

    public String getLabel() {
        return label;
    }

    public int getAmount() {
        return amount;
    }
}
