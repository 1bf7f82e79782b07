/*
 * Each operation re-reads the id list from keyList, works on a copy and writes the changed list
 * back; the elements live in the store under those ids. New ids grow from the last one, so the
 * list order is the insertion order.
 */
package welrenex;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A FIFO queue kept on disk: the ids in order are the keyList value, each element is stored under
 * its id. A queue built on the same stores after a restart holds the same elements. A store failure
 * is thrown as an IllegalStateException.
 */
public class PersistentQueue<T> extends AbstractQueue<T> {

    private final MutableValueSupplier<LinkedList<Long>> keyList;
    private final KeyValueStore<Long, T> store;

    public PersistentQueue(MutableValueSupplier<LinkedList<Long>> keyList, KeyValueStore<Long, T> store) {
        this.keyList = keyList;
        this.store = store;
    }

    /**
     * Works on a copy, so the list held by the supplier changes only when set is called.
     */
    private LinkedList<Long> ids() {
        try {
            return new LinkedList<Long>(keyList.get());
        } catch (ConversionException e) {
            throw new IllegalStateException(e);
        }
    }

    private T load(Long id) {
        try {
            return store.get(id);
        } catch (ConversionException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean offer(T element) {
        LinkedList<Long> ids = ids();
        // The new id is one past the newest. Example: ids [3, 4] give 5, but once the queue is
        // drained the next offer gets 1 again.
        Long id = ids.isEmpty() ? 1L : ids.getLast() + 1;
        try {
            // The element is written before its id is listed, so a failure between the two leaves
            // no id pointing at a missing element.
            store.set(id, element);
            ids.add(id);
            keyList.set(ids);
        } catch (ConversionException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    @Override
    public T poll() {
        LinkedList<Long> ids = ids();
        if (ids.isEmpty()) {
            return null;
        }
        Long id = ids.removeFirst();
        T element = load(id);
        try {
            // The id is delisted before its element is deleted, so a failure in between leaves an
            // unlisted element, never a listed id without one.
            keyList.set(ids);
            store.set(id, null);
        } catch (ConversionException e) {
            throw new IllegalStateException(e);
        }
        return element;
    }

    @Override
    public T peek() {
        LinkedList<Long> ids = ids();
        return ids.isEmpty() ? null : load(ids.getFirst());
    }

    @Override
    public int size() {
        return ids().size();
    }

    @Override
    public Iterator<T> iterator() {
        // Iterates over a snapshot of the ids and loads each element only when next reaches it.
        final Iterator<Long> ids = ids().iterator();
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return ids.hasNext();
            }

            @Override
            public T next() {
                return load(ids.next());
            }
        };
    }
}
