/*
 * Callback that receives one boolean result through onResult.
 */
package welrenex;

public interface BooleanCallback {

	void onResult(boolean wasSuccess);

}
