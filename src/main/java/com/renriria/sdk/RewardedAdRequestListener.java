package com.renriria.sdk;

/**
 * Rewarded ad request lifecycle Listener
 */
public interface RewardedAdRequestListener extends AdRequestListener {

    /**
     * The creative has granted its reward
     */
    void shouldRewardUser();
}
