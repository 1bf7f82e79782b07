package welrenex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable placement settings. Equality and hashing use slot only.
 */
public class PlacementConfig implements Serializable{
	private static final long serialVersionUID = -4358485432175755322L;

	private final int weight;
	private final int order;

	private final int slot;
	private final List<Integer> ids;
	private final String name;

	private final int count;
	private final int kind;
	/**
	 * These defaults of 100 are always overwritten by the constructor.
	 */
	private int connectTimeout = 100;
	private int readTimeout = 100;
	private final boolean enabled;

	private final int width;

	private final int height;

	public PlacementConfig(int order, int slot, String name, int count, int kind, List<Integer> ids, int weight, int connectTimeout, int readTimeout, boolean enabled, int width, int height){
		this.width = width;
		this.height = height;
		this.enabled = enabled;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		// ids is copied here and again in getIds, so outside changes never reach this list. A null
		// ids throws here.
		this.ids = new ArrayList<Integer>(ids);
		this.kind = kind;
		this.order = order;
		this.name = name;
		this.slot = slot;
		this.count = count;
		this.weight = weight;
	}


	public int getWeight() {
		return weight;
	}

	public int getOrder() {
		return order;
	}

	public int getSlot(){
		return slot;
	}

	public List<Integer> getIds() {
		return new ArrayList<Integer>(ids);
	}

	public String getName(){
		return name;
	}

	public int getCount(){
		return count;
	}

	public int getKind() {
		return kind;
	}


	@Override
	public boolean equals(Object obj) {
		if(obj instanceof PlacementConfig){
			// Two configs with the same slot are equal whatever else differs, so a set keeps one
			// config per slot.
			return ((PlacementConfig)obj).getSlot() == getSlot();
		} else {
			return false;
		}
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}


	@Override
	public int hashCode() {
		// Hashes the slot's decimal string, consistent with equals; slot 7 hashes like "7".
		return String.valueOf(getSlot()).hashCode();
	}


	public int getReadTimeout() {
		return readTimeout;
	}


	public int getWidth() {
		return width;
	}


	public int getHeight() {
		return height;
	}


	public boolean isEnabled() {
		return enabled;
	}


}
