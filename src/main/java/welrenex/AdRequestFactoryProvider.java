/*
 * Exposes an AdLoader through its single getter, getRequestFactory.
 */
package welrenex;

public interface AdRequestFactoryProvider {

    AdLoader getRequestFactory();
    
}
