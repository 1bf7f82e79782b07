package welrenex;

/**
 * A loaded ad that can be shown: its properties, its view and its lifecycle listener.
 */
public interface AdInstance extends Ad {

    PropertyStates getPropertyStates();

    ResultTask adView();

    boolean expires();

    TimedCallback getLoadedParams();
}
