/*
 * Shows loaded selection items in a full-screen overlay with a list above an Ok and Cancel bar,
 * and sends the user's answer through a WebViewCoreProxy. In single mode, tapping a row or ticking
 * its checkbox sends that item's id and closes the overlay. In multiple mode, taps toggle rows, Ok
 * sends the row count with the selected positions, and Cancel sends a cancel; both then dismiss.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

public class SelectionDialog implements SelectionCallback {

	private final SelectionAdapter adapter;
	private final OverlayPanel dialog;
	private Button okButton;
	private Button cancelButton;

	public SelectionDialog(Context context, final WebViewCoreProxy proxy, Executor executor) {
		RelativeLayout parent = new RelativeLayout(context);


		ListView listView = new ListView(context);

		adapter = new SelectionAdapter();

		listView.setAdapter(adapter);

		okButton = new Button(context);
		cancelButton = new Button(context);


		okButton.setText("Ok");
		cancelButton.setText("Cancel");

		LinearLayout childParent = new LinearLayout(context);

		childParent.addView(okButton);
		childParent.addView(cancelButton);

		RelativeLayout.LayoutParams childParentRL = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		childParentRL.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		// The bar's id 88 must match the ABOVE rule on the list, so the list fills only the space
		// above the buttons.
		childParent.setId(88);

		parent.addView(childParent, childParentRL);

		RelativeLayout.LayoutParams listRL = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		listRL.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		listRL.addRule(RelativeLayout.ABOVE, 88);

		parent.addView(listView, listRL);

		dialog = new OverlayPanel(context, parent, OverlayPanel.Mode.TOUCHABLE_NOT_TRANSPARENT, true, executor);


		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// With 4 rows and positions 0 and 2 selected, this sends count 4 and a sparse
				// array holding true at 0 and 2.
				SparseBooleanArray items = new SparseBooleanArray();

				for(Integer selected : adapter.getSelectedPositions()){
					items.append(selected, true);	
				}

				proxy.sendSelection(adapter.getCount(), items);
				dialog.dismiss();
			}

		});


		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				proxy.sendCancel();
				dialog.dismiss();
			}

		});


		adapter.setListener(new Callback2<Void, Integer>() {

			@Override
			public Void call(Integer position) {
				// Checkbox changes send a result only in single mode; in multiple mode they wait
				// for Ok.
				if(!adapter.isMultiple()){
					proxy.sendMessageWithId((int)adapter.getItemId(position));
					dialog.dismiss();
				}
				return null;
			}
		});

		parent.setBackgroundColor(Color.BLACK);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {


				Set<Integer> selected = adapter.getSelectedPositions();

				if(!adapter.isMultiple()){
					proxy.sendMessageWithId((int)id);
					dialog.dismiss();
				} else {
					if(!selected.contains(position)){
						adapter.select(position);
					} else {
						adapter.deselect(position);
					}
				}



			}
		});

		dialog.setWidth(RelativeLayout.LayoutParams.MATCH_PARENT);
		dialog.setHeight(RelativeLayout.LayoutParams.MATCH_PARENT);
		dialog.setX(0);
		dialog.setY(0);
	}

	@Override
	public void onCancel() {
		// Hides the overlay without sending anything to the proxy.
		dialog.hide();
	}


	@Override
	public void onItemsLoaded(List<SelectionItem> items, boolean multiple) {
		adapter.setItems(items, multiple);

		// The Ok and Cancel buttons are shown only in multiple mode; single mode answers on the
		// first choice.
		if(multiple){
			cancelButton.setVisibility(View.VISIBLE);
			okButton.setVisibility(View.VISIBLE);
		} else {
			cancelButton.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
		}
		dialog.show();
	}



}
