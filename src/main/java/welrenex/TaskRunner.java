/*
 * Raw-typed ResultTask that also runs another ResultTask paired with a ResultMarker.
 */
package welrenex;

public interface TaskRunner extends ResultTask {

    void execute(ResultTask resultTask, ResultMarker resultMarker);

}
