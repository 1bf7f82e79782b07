/*
 * Holds named string properties behind the object's lock and tells registered listeners of every
 * setValue call, even one that leaves the value unchanged. addListener replays each current value
 * with a null old value. Listeners run on the caller's thread while the lock is held.
 */
package welrenex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PropertyStates {
    private Set<PropertyListener> listeners = new HashSet<PropertyListener>();
    private final Map<String, String> values;

    public PropertyStates(Map<String, String> initialValues) {
        // Copied, so later changes to the caller's map are not seen.
        values = new HashMap<String, String>(initialValues);
    }

    public String getValue(String name) {
        synchronized (this) {
            return values.get(name);
        }
    }

    public Map<String, String> getValues() {
        synchronized (this) {
            return new HashMap<String, String>(values);
        }
    }

    public void addListener(PropertyListener listener) {
        synchronized (this) {
            listeners.add(listener);
            // Registering the same listener twice keeps one entry but replays the values twice.
            for (Map.Entry<String, String> ent : values.entrySet()) {
                listener.onPropertyChanged(ent.getKey(), ent.getValue(), null);
            }
        }
    }

    public void setValue(String name, String value) {
        synchronized (this) {
            String oldVal = values.get(name);
            values.put(name, value);
            for (PropertyListener listener : listeners) {
                listener.onPropertyChanged(name, value, oldVal);
            }
        }
    }
}
