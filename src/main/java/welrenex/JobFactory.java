/*
 * Turns one job of the given job type into an EventBatch event.
 */
package welrenex;

public interface JobFactory<JobType extends Job> {
    EventBatch.Event buildRequest(JobType job);

}
