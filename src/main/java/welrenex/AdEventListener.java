package welrenex;

/**
 * What a renderer reports while it renders and shows an ad. The names are the renderers' own:
 * onLoaded means the ad is done (closed), onClosed that its video started, and
 * onVisibilityChanged(false) that the video ended or was left through a click.
 */
public interface AdEventListener {
	/**
	 * The ad's view, and the listener that the ad's own close goes to.
	 */
	void onReceived(AdView view, AdEventListener2 listener);

	void onLoaded();

	void onClosed();

	void onVisibilityChanged(boolean visible);

	void onError(AdError error);

	void onClicked();
}
