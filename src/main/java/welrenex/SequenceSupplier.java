/*
 * Raw-typed supplier that returns consecutive longs starting at zero, one per call.
 */
package welrenex;

public class SequenceSupplier implements ValueSupplier {

    private long counter;

    public Long next() {
        return counter++;
    }

    @Override
    public Object get() {
        return next();
    }
}
