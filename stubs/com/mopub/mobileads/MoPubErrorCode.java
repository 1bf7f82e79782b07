/*
 * Stand-in for the MoPub SDK: the error codes that custom events report.
 */
package com.mopub.mobileads;

/**
 * Far fewer codes than MoPub's enum.
 */
public enum MoPubErrorCode {
    UNSPECIFIED,
    INTERNAL_ERROR,
    SERVER_ERROR,
    ADAPTER_CONFIGURATION_ERROR,
    NO_CONNECTION,
    NO_FILL,
    NETWORK_NO_FILL,
    VIDEO_NOT_AVAILABLE,
    VIDEO_PLAYBACK_ERROR
}
