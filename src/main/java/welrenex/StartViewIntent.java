/*
 * ClickCallback posts this 100 ms after a tap; it opens the click URL through the controller's
 * context, then notifies the click listener.
 */
package welrenex;

import android.content.Intent;

final class StartViewIntent implements Runnable {
	final ClickCallback click;
	final Intent intent;
	StartViewIntent(ClickCallback click, Intent intent) {
		super();
		this.click = click;
		this.intent = intent;
	}
	@Override
	public void run() {
		click.setup.task.controller.context.startActivity(intent);
		click.setup.task.controller.clickListener.onClicked();
	}
}
