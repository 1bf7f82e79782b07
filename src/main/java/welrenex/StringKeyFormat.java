/*
 * Percent-encodes key text as UTF-8, so for example "a/b" becomes the single name "a%2Fb".
 */
package welrenex;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Turns a key's text into a file name that holds no path separator.
 */
public class StringKeyFormat {

    public String format(String key) {
        try {
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
