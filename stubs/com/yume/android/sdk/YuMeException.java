/*
 * Stand-in for the YuMe SDK: its error, unchecked.
 */
package com.yume.android.sdk;

public class YuMeException extends RuntimeException {
}
