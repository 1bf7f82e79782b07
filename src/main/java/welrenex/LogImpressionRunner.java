/*
 * Drains analytics jobs from a queue in batches and posts each batch to the server through
 * ApiService. Each job is turned into one event by the converter registered for its runtime class,
 * the events are wrapped in an EventBatch with app and device details from the shared client
 * state, and a reply that differs from the request body replaces the stored device id. Errors are
 * split so that invalid responses are logged and dropped, while API and other failures become
 * RunnerException for the base runner to handle.
 */
package welrenex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends queued analytics jobs to the server as a single EventBatch per batch. Each job becomes
 * one event through the converter registered under its exact runtime class.
 */
public class LogImpressionRunner extends BatchJobRunner<Job> {

    private final static Logger log = LoggerFactory.getLogger(LogImpressionRunner.class);
    /**
     * Keyed by exact class, so a subclass of a registered job finds no converter.
     */
    private final Map<Class<? extends Job>, JobFactory<?>> converters = new HashMap<Class<? extends Job>, JobFactory<?>>();
    private final AdClient.ClientState settings;
    private final String appId;
    private final ApiService client;

    public LogImpressionRunner(Executor exec, Queue<Job> queue, String appId, ApiService client,
                               AdClient.ClientState settings) {
        super(queue, 1, 750, 25, exec, true);
        converters.put(ImpressionJob.class, new ImpressionJobConverter());
        converters.put(RequestJob.class, new RequestJobConverter());
        converters.put(RetrievedJob.class, new RetrievedJobConverter());
        converters.put(IdListJob.class, new IdListJobConverter());
        converters.put(TimeoutJob.class, new TimeoutJobConverter());
        converters.put(ClickedJob.class, new ClickedJobConverter());
        this.settings = settings;
        this.appId = appId;
        this.client = client;
    }

    @Override
    protected void onStart() {

    }

    @Override
    protected void sendBatch(List<Job> arg0) throws RunnerException {
        try {
            log.info("Starting batched jobs " + arg0.size());
            List<EventBatch.Event> data = new ArrayList<EventBatch.Event>();
            for (Job tmp : arg0) {
                // The raw cast is needed because a JobFactory<?> cannot accept a Job; an
                // unregistered job class yields null here, and the resulting NullPointerException
                // reaches the Throwable branch below.
                data.add(((JobFactory) converters.get(tmp.getClass())).buildRequest(tmp));
            }
            log.info("log event made events " + data.size());
            EventBatch cr = new EventBatch(settings.getConfigVersion(), data, appId,
                    AppInfo.getSdkVersion(), AppInfo.getAppVersion(), settings.getDeviceId(), "2");
            // The request body is captured before sending so the reply can be compared with it.
            String expected = cr.getBody();
            ApiResponse resp = client.logEvents(cr);
            try {
                String response = resp.getBody();
                // Any reply body that differs from the request body is stored as the new device
                // id; a null body throws NullPointerException, which is not caught here but by the
                // outer Throwable branch.
                if (!response.equals(expected)) {
                    settings.setDeviceId(response);
                }
            } catch (NumberFormatException e) {
                log.error("ERROR:", e);
            }
            log.info("Log event response: " + resp);
        } catch (InvalidResponseException e) {
            log.error("<LogImpressionRunner><1>, Invalid response: ", e);
        } catch (ApiException e) {
            log.error("<LogImpressionRunner><2>, ERROR:", e);
            throw new RunnerException("<LogImpressionRunner><3>, ERROR");
        } catch (Throwable t) {
            // Any other failure, including a missing converter, is wrapped so the base runner sees
            // a RunnerException.
            throw new RunnerException("<LogImpressionRunner><3>, ", t);
        }
    }

    @Override
    protected void onStop() {

    }

    @Override
    protected void onSendFailed(List<Job> b) {
        // Only logs the count; LogImpressionRunnerFactory's subclass adds the delayed restart.
        log.error("Failed to send jobs " + b.size());
    }


}
