package welrenex;

/**
 * The result of a load that yields no ad.
 */
public interface EmptyAd extends Ad {
}
