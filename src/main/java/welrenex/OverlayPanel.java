/*
 * Shows one view in its own window through the WindowManager, placed from the top-left corner.
 * show, hide and dismiss post their work to the executor, so the added flag and the window calls
 * follow the order in which that executor runs them. The size and position setters change the
 * layout params directly.
 */
package welrenex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.Executor;

/**
 * A floating window holding one view, for contexts that are not an Activity. Window work runs on
 * the given executor.
 */
public class OverlayPanel {

	public enum Mode {
		/**
		 * OPAQUE pixel format: the window is drawn without transparency.
		 */
		TOUCHABLE_NOT_TRANSPARENT(PixelFormat.OPAQUE);

		final int format;

		Mode(int format) {
			this.format = format;
		}
	}

	private final View view;
	private final WindowManager windowManager;
	private final WindowManager.LayoutParams params;
	private final Executor executor;
	/**
	 * Tells whether the view is in the window now; only tasks run on the executor read or write
	 * it.
	 */
	private boolean added;

	/**
	 * focusable lets the panel take key input and focus away from the windows below it.
	 */
	public OverlayPanel(Context context, View view, Mode mode, boolean focusable, Executor executor) {
		this.view = view;
		this.executor = executor;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// A toast window needs no permission on the API levels below 19 where the list-box hook runs.
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST,
				focusable ? 0 : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, mode.format);
		params.gravity = Gravity.TOP | Gravity.LEFT;
	}

	public void show() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				view.setVisibility(View.VISIBLE);
				// Adding the view only once keeps repeated show calls from adding it twice, which
				// WindowManager rejects.
				if (!added) {
					windowManager.addView(view, params);
					added = true;
				}
			}
		});
	}

	public void hide() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// The window stays attached, so a later show only makes the view visible again.
				view.setVisibility(View.GONE);
			}
		});
	}

	public void dismiss() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (added) {
					windowManager.removeView(view);
					added = false;
				}
			}
		});
	}

	public void setWidth(int width) {
		params.width = width;
	}

	public void setHeight(int height) {
		params.height = height;
	}

	public void setX(int x) {
		params.x = x;
	}

	public void setY(int y) {
		params.y = y;
	}
}
