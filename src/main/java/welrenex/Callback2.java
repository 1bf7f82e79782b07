/*
 * A single call maps one value of type P to a result of type R.
 */
package welrenex;

/**
 * One-argument callback with a result.
 */
public interface Callback2<R, P> {

    R call(P p);
}
