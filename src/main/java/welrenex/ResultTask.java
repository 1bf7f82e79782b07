package welrenex;

/**
 * A task that yields its result of type R from get.
 */
public interface ResultTask<R> {

    R get();
}
