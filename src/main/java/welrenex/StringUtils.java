/*
 * Joins a collection or an array into one string. Each element is followed by the delimiter, and
 * the text from the last delimiter onward is cut off. For example, [a, b] with ", " builds "a, b,
 * " and returns "a, b". Empty input returns "".
 */
package welrenex;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

public final class StringUtils {

    private static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    private static DateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
    private static DateFormat shortFormat = new SimpleDateFormat("MM/dd HH:mm");

    public static String join(Collection<?> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext()) {
            // Each element's toString is called directly, so a null element throws here, while the
            // array version writes "null".
            builder.append(iter.next().toString()).append(delimiter);
        }
        return s.size() == 0 ? "" : builder.substring(0, builder.lastIndexOf(delimiter));
    }

    public static String join(Object[] s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (Object aS : s) {
            builder.append(String.valueOf(aS)).append(delimiter);
        }
        return s.length == 0 ? "" : builder.substring(0, builder.lastIndexOf(delimiter));
    }

}
