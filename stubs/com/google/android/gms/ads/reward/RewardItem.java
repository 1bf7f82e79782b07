/*
 * Stand-in for Google Mobile Ads: the reward a rewarded video grants (its contents are not read).
 */
package com.google.android.gms.ads.reward;

/**
 * Has no getType or getAmount, unlike the SDK's.
 */
public interface RewardItem {
}
