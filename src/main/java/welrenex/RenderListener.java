/*
 * Callbacks from a renderer to whoever shows the ad; RenderSession.show also forwards clicks here
 * from the component it builds.
 */
package welrenex;

/**
 * What a renderer reports while it renders and shows an ad. onVideoEnded(false) also tells that
 * the video was left through a click.
 */
public interface RenderListener {
	/**
	 * The ad's view, and the listener that the ad's own close goes to.
	 */
	void onReceived(AdView view, AdInstanceListener listener);

	void onDismissed();

	void onVideoStarted();

	void onVideoEnded(boolean skipped);

	void onError(AdError error);

	void onClicked();
}
