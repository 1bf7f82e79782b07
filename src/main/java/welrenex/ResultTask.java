package welrenex;

/**
 * A task that yields its result of type R from getView.
 */
public interface ResultTask<R> {

    R getView();
}
