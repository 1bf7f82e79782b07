package welrenex;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Runs each task on the given ExecutorService.
 */
public class ExecutorAdapter implements Executor {

    private final ExecutorService service;

    public ExecutorAdapter(ExecutorService service) {
        this.service = service;
    }

    @Override
    public void execute(Runnable command) {
        service.execute(command);
    }
}
