/*
 * Stand-in for the YuMe SDK: why no ad is ready.
 */
package com.yume.android.sdk;

public enum YuMeAdStatus {
    EMPTY_AD_IN_CACHE, CACHED_AD_EXPIRED
}
