/*
 * The two kinds of image a native ad can carry: a cover and an icon.
 */
package com.apptracker.android.nativead;

public enum ATNativeAdImageType {
	ATNativeAdImageTypeCover, ATNativeAdImageTypeIcon
}
