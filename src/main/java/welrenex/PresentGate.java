/*
 * A flag that open sets; volatile, so other threads see the change.
 */
package welrenex;

/**
 * One-shot latch: opened once an ad has reached InterstitialAdController.onAdLoaded.
 */
public class PresentGate {
    private volatile boolean open;

    public void open() {
        open = true;
    }
}
