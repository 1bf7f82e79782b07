/*
 * Callback for one property change, given the name, the new value and the previous one.
 */
package welrenex;

public interface PropertyListener {
    void onPropertyChanged(String name, String newValue, String oldValue);
}
