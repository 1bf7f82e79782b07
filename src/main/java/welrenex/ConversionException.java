/*
 * A checked exception for failed conversions, with or without an attached cause.
 */
package welrenex;

/**
 * A value could not be converted, stored or read.
 */
public class ConversionException extends Exception {

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
