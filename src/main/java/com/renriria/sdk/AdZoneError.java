/*
 * Enumerates the SDK's error codes, each pairing a number with a description and grouped by phase:
 * initialization, ad instance, ad load, show, ad failure and clearing. toString returns only the
 * number as decimal text, so log lines that join an error with text, such as E_30102 + " Strings
 * Are Invalid", print "30102 Strings Are Invalid". The description is kept in a private field with
 * no getter.
 */
package com.renriria.sdk;

/**
 * What:    Error Codes for init, ad request, & ad load
 */
public enum AdZoneError {

    // Initialization Errors
    E_30000(30000, "Failed to obtain IDFA for the device"),
    E_30101(30101, "Internal error while initializing SDK"),
    E_30102(30102, "No valid resources available to initialize SDK"),
    E_30103(30103, "Invalid params for initializing SDK"),

    // Ad Instance Errors
    E_30300(30300, "Invalid params for Ad view."),

    // Ad Load Errors
    E_30400(30400, "Invalid parameters."),
    E_30401(30401, "Failed to load ad"),
    E_30402(30402, "Internal error while loading ad"),
    E_30403(30403, "Failed to connect to AdZone adserver."),
    E_30404(30404, "Failed to load ad, unsupported android version."),

    // Show Errors
    E_30500(30500, "Failed to show ad."),
    E_30501(30501, "Internal error while attempting to show ad."),
    E_30502(30502, "Ad request in invalid state to show ad."),

    // Ad Failed
    E_30600(30600, "No internet connection available."),
    E_30601(30601, "Invalid internal state."),
    E_30602(30602, "Ad request in invalid state."),
    E_30603(30603, "Network connection error from ad server."),
    E_30604(30604, "Mraid error"),
    E_30605(30605, "Error while applying orientation change."),

    // Clear Error
    E_30700(30700, "Internal error while clearing resources.")

    ; // End Enumeration

    // Properties
    private final int code;
    private final String description;

    // Private Constructor
    private AdZoneError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    // Get String Value
    public String toString() {
        // E_30600 gives "30600"; the description is left out.
        return Integer.toString(code);
    }
}
