package welrenex;

/**
 * A ResultTask whose result is an ad's root view.
 */
public interface AdView extends ResultTask {
}
