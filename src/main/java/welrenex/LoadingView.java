/*
 * Builds a full-screen black loading screen made of a RelativeLayout holding one centered
 * ProgressBar. Both views get fixed ids from ViewIds, so other code can look them up.
 */
package welrenex;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingView {

    private final Context context;

    public LoadingView(Context context)
    {

        this.context = context;
    }

    /**
     * Each call builds new views from the stored Context with nothing cached, so two calls give
     * two separate trees with the same ids.
     */
    public View buildView()
    {
        final RelativeLayout parentView = new RelativeLayout(context);
        parentView.setId(ViewIds.ROOT_VIEW);
        parentView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        parentView.setBackgroundColor(Color.BLACK);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setId(ViewIds.PROGRESS_BAR);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // The bar is made non-clickable and non-focusable, so it neither takes focus nor handles
        // clicks itself.
        progressBar.setClickable(false);
        progressBar.setFocusable(false);
        progressBar.setFocusableInTouchMode(false);

        parentView.addView(progressBar, progressBarParams);

        return parentView;
    }
}
