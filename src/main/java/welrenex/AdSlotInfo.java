/*
 * Extracts one slot's value from a response string in three steps: narrowing the text, matching
 * the expression and choosing the result. A failure at any step gives the default.
 */
package welrenex;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * How one slot is cut out of a response. The text is first narrowed to what follows start and
 * precedes end (each marker moved by its offset, an empty marker leaving its side open); the
 * expression, a regular expression, is then searched in it and gives its first group, or the whole
 * match when it has none. With a true value set, a match gives that value instead. Without a match
 * the slot gets the default.
 */
public class AdSlotInfo implements Serializable {
	private final String expression;
	private final String defaultValue;
	private final String start;
	private final String end;
	private final int endOffset;
	private final int startOffset;
	private final String trueValue;

	public AdSlotInfo(String expression, String defaultValue, String start, String end, int endOffset, int startOffset,
			String trueValue) {
		this.expression = expression;
		this.defaultValue = defaultValue;
		this.start = start;
		this.end = end;
		this.endOffset = endOffset;
		this.startOffset = startOffset;
		this.trueValue = trueValue;
	}

	public String extract(String text) {
		if (!start.isEmpty()) {
			int at = text.indexOf(start);
			if (at < 0) {
				return defaultValue;
			}
			// Example: for text "a[xy]b" with start "[" and offset 0, the start marker is at 1 and
			// "xy]b" remains. The min and max clamps keep a negative or too-large offset inside
			// the string.
			text = text.substring(Math.min(text.length(), Math.max(0, at + start.length() + startOffset)));
		}
		if (!end.isEmpty()) {
			int at = text.indexOf(end);
			if (at < 0) {
				return defaultValue;
			}
			// The end marker is searched for in the already narrowed text, and an endOffset of 0
			// cuts just before it: "xy]b" with end "]" gives "xy".
			text = text.substring(0, Math.min(text.length(), Math.max(0, at + endOffset)));
		}
		// The expression is compiled on every call, and an invalid one throws
		// PatternSyntaxException to the caller.
		Matcher matcher = Pattern.compile(expression).matcher(text);
		if (!matcher.find()) {
			return defaultValue;
		}
		if (!trueValue.isEmpty()) {
			return trueValue;
		}
		// Only group 1 is used even when there are more groups, and an optional group 1 that did
		// not take part in the match gives null.
		return matcher.groupCount() > 0 ? matcher.group(1) : matcher.group();
	}
}
