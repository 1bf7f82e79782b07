/*
 * Keeps the client's configuration current from queued ConfigUpdateJobs. Each batch uses its first
 * job: a carried ClientConfig is applied directly, otherwise a config is fetched from the server
 * with call value "2", and a failed attempt retries once with "0". Applying a config passes the
 * placement configs to a callback and copies each other setting into the shared client state.
 * Submitting while the runner is stopped or failed restarts it instead of queueing.
 */
package welrenex;

import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies configuration updates. A job either carries a ready ClientConfig or leads to a fetch
 * from the server.
 */
public class UpdateConfigRunner extends BatchJobRunner<ConfigUpdateJob> {
    private final static Logger log = LoggerFactory.getLogger(UpdateConfigRunner.class);
    /**
     * Receives the placement configs of every applied config.
     */
    private final Callback2<Void, Set<PlacementConfig>> termStore;
    private final AdClient.ClientState settings;
    private final String appId;
    private final ApiService client;

    public UpdateConfigRunner(Executor exec, Queue<ConfigUpdateJob> queue, String appId,
                              ApiService client, AdClient.ClientState settings, Callback2<Void, Set<PlacementConfig>> terms) {

        super(queue, 1, 750, 1, exec, false, "UpdateRunner");
        termStore = terms;
        this.settings = settings;
        this.appId = appId;
        this.client = client;
    }

    @Override
    protected void onStart() {

    }

    /**
     * The callback runs before any setting is written, so if it throws, the settings keep their
     * old values; a null placement set fails in the logging loop first.
     */
    private void applyConfig(ClientConfig resp) {

        Set<PlacementConfig> terms = resp.getPlacementConfigs();
        for (PlacementConfig c : terms) {
            log.debug("term " + c.getSlot() + " " + c.getName());
        }
        termStore.call(terms);
        settings.setInitialized(true);
        settings.setConfigVersion(resp.getConfigVersion());
        settings.setAdsEnabled(resp.isAdsEnabled());
        settings.setAdsPerDay(resp.getAdsPerDay());
        // The device id from the config replaces the one LogImpressionRunner may have stored from
        // a reply.
        settings.setDeviceId(resp.getDeviceId());
        settings.setInterval(resp.getInterval());
        settings.setEventsDisabled(resp.isEventsDisabled());
        settings.setAssets(resp.getAssets());
        settings.setHomescreens(resp.getHomescreens());
        settings.setRichMediaEnabled(resp.isRichMediaEnabled());
    }

    /**
     * The current device id and the given call value go into the request, and the result is
     * applied at once; any ApiException passes to the caller.
     */
    private void fetchConfig(String doCall) throws ApiException {
        ClientConfigRequest entry = new ClientConfigRequest(appId, AppInfo.getSdkVersion(),
                AppInfo.getAppVersion(), settings.getDeviceId(), doCall);
        ClientConfig resp = client.getClientConfig(entry);
        applyConfig(resp);
    }

    @Override
    public void submit(ConfigUpdateJob job) {
        // In this case the job is not added to the queue; only the restart happens.
        if (isStopped() || isFailed()) {
            super.start(false);
        } else {
            super.submit(job);
        }
    }

    @Override
    protected void sendBatch(List<ConfigUpdateJob> arg0) throws RunnerException {
        log.info("Running Updating config job.");
        try {
            // An empty batch does nothing. Otherwise only the first job is used and any further
            // jobs are ignored.
            if (arg0.size() != 0) {
                ConfigUpdateJob job = arg0.get(0);
                if (job.getResponse() != null) {
                    applyConfig(job.getResponse());
                } else {
                    fetchConfig("2");
                }
            }
        } catch (InvalidResponseException e) {
            log.error("<UpdateConfigRunner><1>, Invalid response: ", e);
            try {
                // Retries with call value "0"; if that fails too, the RunnerException thrown from
                // this catch is not caught by the later Throwable branch.
                fetchConfig("0");
            } catch (ApiException e2) {
                log.error("<UpdateConfigRunner><2>, ServiceDAOException: " + e2.getMessage(),
                        e2);
                throw new RunnerException("Failed to get config from other docaLl 0", e2);
            }
        } catch (ApiException e) {
            log.error("<UpdateConfigRunner><2>, ServiceDAOException: " + e.getMessage(), e);
            try {
                // Same retry with "0" as for an invalid response, so both failure kinds get one
                // more attempt.
                fetchConfig("0");
            } catch (ApiException e2) {
                log.error("<UpdateConfigRunner><2>, ServiceDAOException: " + e2.getMessage(), e2);
                throw new RunnerException("Failed to get config from docaLl 0", e2);
            }
        } catch (Throwable t) {
            // Failures outside the API, such as from the callback while applying a carried config,
            // are wrapped without a retry.
            throw new RunnerException("<UpdateConfigRunner><4>, ", t);
        }
    }

    @Override
    protected void onStop() {
    }

    /**
     * Does nothing; the delayed restart is added by UpdateConfigRunnerFactory's onStop override.
     */
    @Override
    protected void onSendFailed(List<ConfigUpdateJob> b) {

    }

}
