/*
 * Callbacks marking a placement's ad as requested, ready, then closed.
 */
package welrenex;

public interface AdLifecycleListener {

     public void onAdRequested(PlacementType pt);

     public void onAdReady(PlacementType pt);

     public void onAdClosed(PlacementType pt);
}
