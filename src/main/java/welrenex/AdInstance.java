/*
 * Contract for a loaded ad, set apart from other Ad kinds, exposing its state, view task, expiry
 * flag and listeners.
 */
package welrenex;

/**
 * A loaded ad that can be shown: its properties, its view, its lifecycle listener and its event
 * listener.
 */
public interface AdInstance extends Ad {

    PropertyStates getPropertyStates();

    ResultTask adView();

    boolean expires();

    TimedCallback getLoadedParams();

    AdInstanceListener getListener();
}
