/*
 * Stand-in for the InMobi SDK: the outcome of a load.
 */
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    public enum StatusCode { NO_ERROR, NO_FILL }

    private final StatusCode statusCode;

    InMobiAdRequestStatus(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        // Gives the code's name here, not InMobi's message text.
        return statusCode.name();
    }
}
