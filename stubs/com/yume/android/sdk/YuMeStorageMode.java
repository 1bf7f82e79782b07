/*
 * Stand-in for the YuMe SDK: where prefetched ads are stored.
 */
package com.yume.android.sdk;

public enum YuMeStorageMode {
    INTERNAL_STORAGE
}
