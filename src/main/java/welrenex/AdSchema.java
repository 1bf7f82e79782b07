/*
 * Applies every slot's AdSlotInfo to one response and returns the values keyed by slot name; each
 * slot gets its extracted text or its default.
 */
package welrenex;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The slots a response gives, each cut out by its AdSlotInfo.
 */
public class AdSchema implements Serializable {
	private final Map<String, AdSlotInfo> slots;

	public AdSchema(Map<String, AdSlotInfo> slots) {
		// The map is kept by reference, so changes to it change later extractions.
		this.slots = slots;
	}

	public Map<String, String> extract(String response) {
		Map<String, String> values = new HashMap<String, String>();
		for (Map.Entry<String, AdSlotInfo> slot : slots.entrySet()) {
			values.put(slot.getKey(), slot.getValue().extract(response));
		}
		return values;
	}
}
