/*
 * Holds one ad's slots until show builds and renders the component. start and show may come in
 * either order: whichever of the two finishes second calls onShow.
 */
package welrenex;

import java.util.Map;

/**
 * One ad loaded from the own server: its slots, and the renderer that show builds for them
 * through the environment's load methods (AppEnvironment.loadSync picks one by RENDER_ENGINE).
 */
public class RenderSession {
	private final AppEnvironment env;
	private final Map<String, String> params;
	private AdComponent renderer;
	private boolean started;

	public RenderSession(AppEnvironment env, Map<String, String> params) {
		this.env = env;
		this.params = params;
	}

	public Map<String, String> getParams() {
		return params;
	}

	/**
	 * Builds the renderer and renders to listener, which also hears of clicks. Runs on the main
	 * thread, since renderers build views.
	 */
	public void show(final RenderListener listener) throws AdError {
		AdComponent component = env.loadSync(env, params, new AdClickListener() {
			@Override
			public void onClicked() {
				listener.onClicked();
			}
		});
		component.render(listener);
		// renderer and started are set and checked under one lock, so with one call of each,
		// exactly one of show and start sees the other done and calls onShow.
		synchronized (this) {
			renderer = component;
			if (!started) {
				return;
			}
		}
		component.onShow();
	}

	/**
	 * The ad is shown: the renderer's onShow runs now, or as soon as show has built it.
	 */
	public void start() {
		synchronized (this) {
			started = true;
			if (renderer == null) {
				return;
			}
		}
		renderer.onShow();
	}
}
