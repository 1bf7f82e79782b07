/*
 * A thin VideoView subclass whose stop ends playback through stopPlayback.
 */
package welrenex;

import android.content.Context;
import android.widget.VideoView;

/**
 * The player view of a video ad.
 */
public class VideoControls extends VideoView {

	public VideoControls(Context context) {
		super(context);
	}

	public void stop() {
		stopPlayback();
	}
}
