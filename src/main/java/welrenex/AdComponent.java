/*
 * Base for ad renderers that keeps its slot map; subclasses must implement render, while onShow
 * and release default to doing nothing.
 */
package welrenex;

import java.util.Map;

/**
 * A renderer of one ad, built from the ad's slots. render builds its view and hands it to the
 * listener; onShow runs when the ad is shown.
 */
public abstract class AdComponent {
	private final Map<String, String> params;

	public AdComponent(Map<String, String> params) {
		this.params = params;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public abstract void render(RenderListener listener);

	public void onShow() {
	}

	public void release() {
	}
}
