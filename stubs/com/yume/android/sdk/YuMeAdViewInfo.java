/*
 * Stand-in for the YuMe SDK: where the app lets the ad show.
 */
package com.yume.android.sdk;

public class YuMeAdViewInfo {
    public int width;
    public int height;
    public int left;
    public int top;
    public int statusBarAndTitleBarHeight;
}
