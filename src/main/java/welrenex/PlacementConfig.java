/*
 * Serializable settings for one placement: source and trigger, slot, name, ids, priority, refresh
 * interval, two percentages, group id and weight, and a KitKat rich-media flag. Identity rests
 * only on the slot, so two configs with the same slot are equal and collide as duplicates in sets
 * and map keys, whatever their other values.
 */
package welrenex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PlacementConfig implements Serializable{
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -4358485432175755322L;

	private final int triggerId;
	private final int sourceType;

	private final int slot;
	private final List<Integer> ids;
	private final String name;

	private final int priority;
	private final int refreshInterval;
	private int firstPercentage = 100;
	private int subsequentPercentage = 100;
	private final boolean kitkatRichMediaEnabled;

	private final int groupId;

	private final int groupWeight;

	public PlacementConfig(int sourceType, int slot, String name, int priority, int refreshInterval, List<Integer> ids, int triggerId, int firstPercentage, int subsequentPercentage, boolean kitkatRichMediaEnabled, int groupId, int groupWeight){
		this.groupId = groupId;
		this.groupWeight = groupWeight;
		this.kitkatRichMediaEnabled = kitkatRichMediaEnabled;
		this.firstPercentage = firstPercentage;
		this.subsequentPercentage = subsequentPercentage;
		// Copies the list so that later changes to the caller's list do not reach this config.
		this.ids = new ArrayList<Integer>(ids);
		this.refreshInterval = refreshInterval;
		this.sourceType = sourceType;
		this.name = name;
		this.slot = slot;
		this.priority = priority;
		this.triggerId = triggerId;
	}


	public int getTriggerId() {
		return triggerId;
	}

	public int getSourceType() {
		return sourceType;
	}

	public int getSlot(){
		return slot;
	}

	public List<Integer> getIds() {
		// Returns a fresh copy, so callers cannot change the stored ids.
		return new ArrayList<Integer>(ids);
	}

	public String getName(){
		return name;
	}

	public int getPriority(){
		return priority;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}


	@Override
	public boolean equals(Object obj) {
		if(obj instanceof PlacementConfig){
			// Only the slot is compared; name, ids and every other field are ignored.
			return ((PlacementConfig)obj).getSlot() == getSlot();
		} else {
			return false;
		}
	}

	public int getFirstPercentage() {
		return firstPercentage;
	}


	@Override
	public int hashCode() {
		// Hashes the slot's decimal string, so slot 7 hashes as "7".hashCode(). Configs that are
		// equal by slot therefore share a hash.
		return String.valueOf(getSlot()).hashCode();
	}


	public int getSubsequentPercentage() {
		return subsequentPercentage;
	}


	public int getGroupId() {
		return groupId;
	}


	public int getGroupWeight() {
		return groupWeight;
	}


	public boolean isKitkatRichMediaEnabled() {
		return kitkatRichMediaEnabled;
	}


}
