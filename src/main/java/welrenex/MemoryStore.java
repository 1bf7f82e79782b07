/*
 * Keeps values in an access-ordered map beside a map of each value's size; set keeps the running
 * total in step with both.
 */
package welrenex;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A store in memory. With a sizer, the least recently used values are dropped while the sizes of
 * all values add up to more than the maximum.
 */
public class MemoryStore<K, V> implements KeyValueStore<K, V> {
	/**
	 * Access order (true) makes get move a key to the end, so iteration starts at the least
	 * recently used key.
	 */
	private final LinkedHashMap<K, V> values = new LinkedHashMap<K, V>(16, 0.75f, true);
	private final Map<K, Integer> sizes = new LinkedHashMap<K, Integer>();
	private final ValueSizer sizer;
	private final int maxSize;
	private int size;

	public MemoryStore() {
		this(null, 0);
	}

	public MemoryStore(ValueSizer sizer, int maxSize) {
		this.sizer = sizer;
		this.maxSize = maxSize;
	}

	@Override
	public synchronized V get(K key) {
		return values.get(key);
	}

	@Override
	public synchronized boolean contains(K key) {
		return values.containsKey(key);
	}

	@Override
	public synchronized void set(K key, V value) {
		values.remove(key);
		Integer old = sizes.remove(key);
		size -= old == null ? 0 : old;
		if (value == null) {
			return;
		}
		values.put(key, value);
		if (sizer != null) {
			int valueSize = sizer.sizeOf(value);
			sizes.put(key, valueSize);
			size += valueSize;
			// Walks from the eldest key. Example: maxSize 10 and held sizes 4 and 5; a new 3 gives
			// 12, so the 4 is dropped, leaving 8. A value larger than maxSize drops everything,
			// itself included.
			for (Iterator<K> eldest = values.keySet().iterator(); size > maxSize && eldest.hasNext();) {
				size -= sizes.remove(eldest.next());
				eldest.remove();
			}
		}
	}
}
