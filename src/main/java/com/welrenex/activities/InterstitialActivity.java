/*
 * Hands an engine and controller from start to onCreate through static fields rather than through
 * the Intent, then builds the layout in code and asks the engine to present. While this activity
 * is resumed, AndroidEnvironment points at it, and on pause it points back at the activity that
 * started it. Closing, by the button or by an allowed back press, releases the controller and
 * finishes.
 */
package com.welrenex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.welrenex.postitial.AdEngine;

import welrenex.AndroidEnvironment;
import welrenex.InterstitialAdController;
import welrenex.ViewIds;

/**
 * Full-screen holder of one presented interstitial: an ad container and a close button. The
 * controller is attached to these views before the engine presents its ad, and released when the
 * activity closes.
 */
public class InterstitialActivity extends Activity {
    /**
     * The pending pair holds one handoff at a time; a second start before onCreate replaces the
     * first.
     */
    private static AdEngine pendingEngine;
    private static InterstitialAdController pendingController;
    /**
     * The app's Activity that opened this one, or null: the networks get it back when this one pauses.
     */
    private static Activity appActivity;

    private InterstitialAdController controller;
    private boolean yuMeClicked;

    /**
     * Opens the activity for the controller; the engine presents its ad once the views exist.
     */
    public static void start(Context context, AdEngine engine, InterstitialAdController controller) {
        // Written under the class lock, matching the read-and-clear in onCreate.
        synchronized (InterstitialActivity.class) {
            pendingEngine = engine;
            pendingController = controller;
            appActivity = context instanceof Activity ? (Activity) context : null;
        }
        Intent intent = new Intent(context, InterstitialActivity.class);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdEngine engine;
        synchronized (InterstitialActivity.class) {
            engine = pendingEngine;
            controller = pendingController;
            // Clearing the pair means a recreated activity, for instance after a configuration
            // change, finds null and finishes at once instead of showing the ad again.
            pendingEngine = null;
            pendingController = null;
        }
        if (controller == null) {
            finish();
            return;
        }
        RelativeLayout holder = new RelativeLayout(this);
        FrameLayout adContainer = new FrameLayout(this);
        adContainer.setId(ViewIds.AD_CONTAINER);
        holder.addView(adContainer, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageButton closeButton = new ImageButton(this);
        closeButton.setId(ViewIds.CLOSE_BUTTON);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        holder.addView(closeButton, closeParams);
        setContentView(holder);
        controller.attachViews(holder, this);
        engine.presentIfLoaded(controller);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume, including a return from another screen, points the environment back at this
        // activity.
        AndroidEnvironment.setActivity(this);
    }

    @Override
    protected void onPause() {
        AndroidEnvironment.setActivity(appActivity);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // A refused back press is swallowed: super is not called, so the activity stays.
        if (controller != null && controller.isBackAllowed()) {
            close();
        }
    }

    @Override
    protected void onDestroy() {
        if (controller != null) {
            // Release also runs here for a destroy that did not come through close.
            controller.release();
        }
        super.onDestroy();
    }

    private void close() {
        controller.release();
        finish();
    }

    /**
     * Records that the presented YuMe ad was clicked.
     */
    public void setYuMeClicked() {
        yuMeClicked = true;
    }
}
