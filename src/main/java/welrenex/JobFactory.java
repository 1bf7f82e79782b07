package welrenex;

/**
 * Builds the request sent for one queued job of the given type.
 */
public interface JobFactory<JobType extends Job> {
    ConfigRequest.Event buildRequest(JobType commandMap);

}
