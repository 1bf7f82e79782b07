/*
 * Memberless type that AppEnvironment.openStorage returns for a file.
 */
package welrenex;

public interface StorageHandle {
}
