/*
 * An immutable holder: text is what the list shows, and id identifies the entry when it is chosen.
 */
package welrenex;

/**
 * One entry of an intercepted list box: its text, enabled state and the id sent back on choice.
 */
public class SelectionItem {
	private final String text;
	private final int enabled;
	private final int id;

	public SelectionItem(String text, int enabled, int id) {
		this.text = text;
		this.enabled = enabled;
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public int getId() {
		return id;
	}
}
