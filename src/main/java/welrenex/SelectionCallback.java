/*
 * Receives loaded selection items with a multiple-choice flag, or a cancel.
 */
package welrenex;

import java.util.List;

public interface SelectionCallback {
	public void onItemsLoaded(List<SelectionItem> items, boolean multiple);

	public void onCancel();
}
