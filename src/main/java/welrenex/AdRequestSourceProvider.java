/*
 * Exposes a ValueSupplier of PlacementConfig through its single getter, getRequestStream.
 */
package welrenex;

public interface AdRequestSourceProvider {

    ValueSupplier<PlacementConfig> getRequestStream();
    
}
