/*
 * Fixed int ids let code find its views with findViewById without any resource file.
 */
package welrenex;

/**
 * Ids of the views the SDK builds in code (it has no layouts). They stay clear of the small ids
 * that View.generateViewId hands out and of the 88 that SelectionDialog uses.
 */
public class ViewIds {
	/**
	 * Each id is one above the last; any new id must stay distinct from these.
	 */
	public static final int ROOT_VIEW = 0x0ad00001;
	public static final int PROGRESS_BAR = 0x0ad00002;
	public static final int VIDEO_VIEW = 0x0ad00003;
	public static final int CLOSE_BUTTON = 0x0ad00004;
	public static final int AD_CONTAINER = 0x0ad00005;
}
