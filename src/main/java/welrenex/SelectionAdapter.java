/*
 * List adapter that shows each SelectionItem as a row with its text on the left and a checkbox on
 * the right. It tracks selected rows as a set of positions, not item ids. Ticking a checkbox
 * updates that set and then calls the listener with the row's position; in multiple mode it also
 * redraws every row. select and deselect change the set from outside and also force a redraw.
 */
package welrenex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectionAdapter extends BaseAdapter {
    private static final Logger logger = LoggerFactory
            .getLogger(SelectionAdapter.class);

	private boolean multiple;

	/**
	 * Must be set before any checkbox can change, because it is called without a null check.
	 */
	private Callback2<Void, Integer> listener;


	private List<SelectionItem> items = new ArrayList<SelectionItem>();
	/**
	 * Holds row positions. It is never cleared here, so it stays as it is across setItems.
	 */
	private final Set<Integer> selectedPositions = new HashSet<Integer>();

	public SelectionAdapter(){
		super();
	}

	public SelectionItem getEntry(int index) {
		return items.get(index);
	}

	public Set<Integer> getSelectedPositions() {
		// Returns a copy, so changes made by the caller do not affect the adapter.
		return new HashSet<Integer>(selectedPositions);
	}

	public void setListener(Callback2<Void, Integer> listener) {
		this.listener = listener;
	}

	/**
	 * The items are copied, but selectedPositions is kept, so positions selected before stay
	 * selected in the new list.
	 */
	public void setItems(List<SelectionItem> items, boolean multiple) {
		this.items = new ArrayList<SelectionItem>(items);
		this.multiple = multiple;
		notifyDataSetChanged();
	}

	public void select(int position) {
		selectedPositions.add(position);
		notifyDataSetInvalidated();
	}

	public boolean isMultiple() {
		return multiple;
	}

	public void deselect(int position) {
		selectedPositions.remove(position);
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the item's own id, not its position; SelectionDialog sends this value in single
		// mode.
		return items.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		SelectionItem item = items.get(position);

		// A new row is built on each call, and convertView is never reused.
		RelativeLayout row = new RelativeLayout(parent.getContext());

		if(!multiple){
			TextView tv = new TextView(parent.getContext());
			tv.setText(item.getText());

			RelativeLayout.LayoutParams params =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			row.addView(tv, params);

			CheckBox checbox = new CheckBox(parent.getContext());
			checbox.setFocusable(false);
			// The checked state is set before the listener is attached, so drawing a row does not
			// report a change.
			checbox.setChecked(selectedPositions.contains(position));


			checbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						selectedPositions.add(position);
					} else {
						selectedPositions.remove(position);
					}
					// In single mode there is no redraw here; the listener decides what happens
					// next.
					listener.call(position);
				}
			});

			RelativeLayout.LayoutParams params2 =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			row.addView(checbox, params2);
		} else {
			TextView tv = new TextView(parent.getContext());
			tv.setText(item.getText());

			RelativeLayout.LayoutParams params =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			row.addView(tv, params);

			CheckBox checbox = new CheckBox(parent.getContext());
			checbox.setFocusable(false);

			logger.debug("settting checked " + selectedPositions.contains(position));

			checbox.setChecked(selectedPositions.contains(position));

			checbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					logger.debug("checked " + isChecked);

					if(isChecked){
						selectedPositions.add(position);
					} else {
						selectedPositions.remove(position);
					}
					
					listener.call(position);
					
					// Rebuilds every row so that each checkbox matches selectedPositions.
					notifyDataSetInvalidated();

				}
			});

			RelativeLayout.LayoutParams params2 =
					new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			row.addView(checbox, params2);
		}
		return row;
	}
}
