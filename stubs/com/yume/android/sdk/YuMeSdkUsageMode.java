/*
 * Stand-in for the YuMe SDK: how the SDK fetches ads.
 */
package com.yume.android.sdk;

public enum YuMeSdkUsageMode {
    PREFETCH_MODE
}
