/*
 * Value supplier that also accepts a new value through set.
 */
package welrenex;

public interface MutableValueSupplier<Value> extends ValueSupplier<Value> {

    public void set(Value value) throws ConversionException;
    
}
