package welrenex;

/**
 * <code>Enum</code> for orientation
 */
public enum Orientation {
	/** Portrait orientation */
	PORTRAIT,
	/** Landscape orientation */
	LANDSCAPE,
	/** No orientation */
	NONE
}
