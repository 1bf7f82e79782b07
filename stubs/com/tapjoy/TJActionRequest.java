/*
 * Stand-in for the Tapjoy SDK: a request that content makes of the app (here, a reward).
 */
package com.tapjoy;

public class TJActionRequest {
    TJActionRequest() {
    }

    /**
     * Empty here, unlike the Tapjoy SDK, where it reports the request handled.
     */
    public void completed() {
    }
}
