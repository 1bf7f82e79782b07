/*
 * Stand-in for the YuMe SDK: the kind of ad slot.
 */
package com.yume.android.sdk;

public enum YuMeAdBlockType {
    PREROLL
}
