/*
 * Stand-in for the Vungle SDK: play settings (the stand-in has none).
 */
package com.vungle.publisher;

public class AdConfig {
    AdConfig() {
    }
}
