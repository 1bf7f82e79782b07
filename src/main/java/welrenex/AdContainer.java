/*
 * Wraps a root view so it can be passed around as an AdView.
 */
package welrenex;

import android.view.View;

/**
 * Holds an ad's root view and gives it back from getView.
 */
public class AdContainer implements AdView {

    private final View view;

    public AdContainer(AppEnvironment env, View view) {
        this.view = view;
    }

    @Override
    public View getView() {
        return view;
    }
}
