/*
 * Adds nothing to ExecutorWrapper, so every call reaches the given service.
 */
package welrenex;

import java.util.concurrent.ExecutorService;

/**
 * Runs each task on the given ExecutorService.
 */
public class ExecutorAdapter extends ExecutorWrapper {

    public ExecutorAdapter(ExecutorService service) {
        super(service);
    }
}
