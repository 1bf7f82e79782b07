/*
 * Converts a dp value to pixels using the resources' display metrics, dropping the fractional
 * part.
 */
package welrenex;

import android.content.res.Resources;
import android.util.TypedValue;

public class DisplayUtils {
	public static int dpToPx(final Resources resources, final int dp) {
		final float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, resources.getDisplayMetrics());
		return (int) px;
	}
}
