/*
 * Empty abstract base for value suppliers; subclasses must still implement get.
 */
package welrenex;

public abstract class AbstractValueSupplier<Value> implements ValueSupplier<Value> {

}
