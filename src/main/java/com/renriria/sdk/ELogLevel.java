package com.renriria.sdk;

/**
 * A higher value means more output. DEBUG is 5 and OFF is 0.
 */
public enum ELogLevel {
    DEBUG("DEBUG", 5),
    LOG("LOG", 4),
    INFO("INFO", 3),
    WARNING("WARNING", 2),
    ERROR("ERROR", 1),
    OFF("OFF", 0);

    private int value;
    private String str;

    private ELogLevel(String inStr, int inValue) {
        str = inStr;
        value = inValue;
    }

    /**
     * Method is used to return int value
     *
     * @throws None
     * @return int
     */
    public int getIntValue() {
        return value;
    }

    /**
     * Method is used to return String value
     *
     * @throws None
     * @return String
     */
    public String toString() {
        // This returns the label passed to the constructor, not the constant name.
        return str;
    }
}
