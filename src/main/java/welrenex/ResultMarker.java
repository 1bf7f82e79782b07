/*
 * Marker type with no members, passed alongside a task to TaskRunner.execute.
 */
package welrenex;

public interface ResultMarker {
}
