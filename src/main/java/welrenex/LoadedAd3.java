package welrenex;

import java.io.Serializable;

/**
 * Base type for load results. NoAdResult is assigned wherever a load yields nothing.
 */
public class LoadedAd3 implements Serializable {

}
