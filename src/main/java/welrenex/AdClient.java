/*
 * Loads ad client settings from a key-value store into ClientState and drives two batch job
 * runners, one fetching config updates and one sending logged ad events. The constructor builds
 * the API client, the state and both runners, and queues a config update when the state is not
 * marked initialized. Each ClientState setter changes memory under the instance lock and queues a
 * write of the value to the store. resume and pause work through serialExecutor and share the
 * running and shuttingDown flags with shutdown, which waits for each runner and stops it in turn.
 * Every logged event takes the next number of a persisted sequence.
 */
package welrenex;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * getState and getProperties return the instances built in the constructor, not copies, so callers
 * share them with the runners created there.
 */
public class AdClient implements AdSession {

    private static final Logger LOG = LoggerFactory.getLogger(AdClient.class);
    /**
     * Holds client settings in memory for the runners and callers. Every getter and setter
     * synchronizes on the instance, and each setter also queues a write of its value under a fixed
     * property key, which createState reads back on the next construction.
     */
    public static final class ClientState {
        /**
         * Keyed by the slot as decimal text. Configs sharing a slot keep only the last one put,
         * e.g. two configs with slot 3 leave one entry under "3".
         */
        private final Map<String, PlacementConfig> typesById = new HashMap<>();
        private final EventTypeJsonConverter typeSerializer = new EventTypeJsonConverter();
        private boolean richMediaEnabled;
        /**
         * Wraps the executor passed to the constructor in a SerialExecutor; every setter queues
         * its store write here instead of writing to the store inside the lock.
         */
        private final Executor executor;
        private volatile boolean eventsDisabled;
        private volatile int interval;
        private volatile int adsPerDay;
        private volatile boolean adsEnabled;
        private volatile String deviceId;
        private volatile boolean initialized;
        private volatile String configVersion;
        /**
         * Keys written here must match the keys createState reads, e.g. setInterval writes
         * "postitial-interval", which createState parses back with Integer.parseInt.
         */
        private final KeyValueStore<String, Serializable> properties;
        private volatile String assets;
        private volatile String homescreens;

        public ClientState(boolean initialized,
                           String configVersion,
                           String deviceId,
                           KeyValueStore<String, Serializable> properties,
                           boolean adsEnabled,
                           int interval,
                           int adsPerDay,
                           boolean eventsDisabled,
                           String assets,
                           Executor   executor,
                           String homescreens,
                           boolean richMediaEnabled) {
            this.richMediaEnabled = richMediaEnabled;
            this.executor = new SerialExecutor(executor);
            this.eventsDisabled = eventsDisabled;
            this.interval = interval;
            this.adsPerDay = adsPerDay;
            this.adsEnabled = adsEnabled;
            this.deviceId = deviceId;
            this.initialized = initialized;
            this.configVersion = configVersion;
            this.properties = properties;
            this.assets = assets;
            this.homescreens = homescreens;

            try {

                // setTypes saves the types as a JSON string under this key; a missing key or any
                // non-String value leaves typesById empty without error.
                Serializable nextValue = properties.get("ad-client-state-machine-named-types");
                LOG.debug("gotten types " + nextValue);
                if (nextValue instanceof String) {
                    String json = (String) nextValue;
                    List<PlacementConfig> loadedTypes = typeSerializer.fromJson(json);
                    for(int i = 0; i <  loadedTypes.size(); i++) {
                        PlacementConfig next = loadedTypes.get(i);
                        // Uses the same slot-to-text keying as setTypes and getType, so reloaded
                        // types are found under the same ids.
                        typesById.put(String.valueOf(next.getSlot()), next);
                    }
                }

            } catch (Throwable e) {
                LOG.error("<AdClient><9>, ERROR mapping termination type:", e);
                // Any failure while reading or parsing the saved types marks the state
                // uninitialized, so the AdClient constructor queues a fresh config update.
                this.initialized = false;
            }
        }

        /**
         * @return the assets address
         */
        public String getAssets() {
            synchronized (this) {
                return assets;
            }
        }

        public int getInterval() {
            synchronized (this) {
                return interval;
            }
        }

        public int getAdsPerDay() {
            synchronized (this) {
                return adsPerDay;
            }
        }

        /**
         * The field changes at once, while the store write runs later on executor, so the store
         * can briefly hold the old value.
         */
        public void setInterval(final int interval) {
            synchronized (this) {
                this.interval = interval;
                // The task captures the parameter, not the field, so each queued write stores the
                // value of its own call even when calls overlap; every setter below follows the
                // same pattern.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.set("postitial-interval", String.valueOf(interval));
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }

        }

        public void setAssets(final String assets) {
            synchronized (this) {
                this.assets = assets;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.set("postitial-assets", assets);
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }

        }

        /**
         * Replaces all types rather than merging; an empty collection clears typesById and saves a
         * JSON object whose types array is empty.
         */
        public void setTypes(Collection<PlacementConfig> types) {
            synchronized (this) {
                this.typesById.clear();
                // Copied so the queued save serializes the collection as passed, even if the
                // caller changes it afterwards; the PlacementConfig objects themselves are shared.
                final List<PlacementConfig> list = new ArrayList<>(types);
                for(int i = 0; i < list.size(); i++) {
                    PlacementConfig next = list.get(i);
                    typesById.put(String.valueOf(next.getSlot()), next);
                }
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If conversion fails the error is only logged; the in-memory types
                            // stay replaced, so a later construction reloads the previously saved
                            // list.
                            properties.set("ad-client-state-machine-named-types", typeSerializer.toJson(list));
                            LOG.debug("SAVED NAMED TYPES SUCCESS");
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving propery",e);
                        }
                    }
                });
            }
        }

        public void setInitialized(final boolean initialized) {
            synchronized (this) {
                this.initialized = initialized;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.set("postitial-initialized", String.valueOf(initialized));
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }
        }

        public Set<PlacementConfig> getTypes() {
            synchronized (this) {
                // Returns a new HashSet on each call, so callers cannot change typesById through
                // it; configs that are equal collapse into one element.
                return new HashSet<>(this.typesById.values());
            }
        }
        

        public void setAdsPerDay(final int adsPerDay) {
            synchronized (this) {
                this.adsPerDay = adsPerDay;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.set("postitial-ads-day", String.valueOf(adsPerDay));
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }
        }

        public void setDeviceId(final String deviceId) {
            synchronized (this) {
                this.deviceId = deviceId;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // String.valueOf turns a null id into the text "null" in the store,
                            // while setAssets, setConfigVersion and setHomescreens pass their
                            // value unchanged.
                            properties.set("postitial-device-id", String.valueOf(deviceId));
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }
        }


        public void setAdsEnabled(final boolean adsEnabled) {
            synchronized (this) {
                this.adsEnabled = adsEnabled;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.set("postitial-ads-enabled", String.valueOf(adsEnabled));
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }
        }


        public void setConfigVersion(final String configVersion) {
            synchronized (this) {
                this.configVersion = configVersion;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.set("postitial-config-version", configVersion);
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }
        }

        public void setEventsDisabled(final boolean eventsDisabled) {
            synchronized (this) {
                this.eventsDisabled = eventsDisabled;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.set("postitial-logevent-disabled", String.valueOf(eventsDisabled));
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }
        }

        public boolean isInitialized() {
            synchronized (this) {
                return initialized;
            }

        }

        public boolean isEventsDisabled() {
            synchronized (this) {
                return eventsDisabled;
            }
        }

        public PlacementConfig getType(String id) {
            synchronized (this) {
                // The id must be the slot in decimal text, e.g. slot 12 is looked up as "12"; an
                // unknown id returns null.
                return typesById.get(id);
            }

        }

        public String getDeviceId() {
            synchronized (this) {
                return deviceId;
            }
        }

        public void setRichMediaEnabled(final boolean richMediaEnabled) {
            synchronized (this) {
                this.richMediaEnabled = richMediaEnabled;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.set("postitial-rich-media-enable", String.valueOf(richMediaEnabled));
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }
        }

        public String getConfigVersion() {
            synchronized (this) {
                return configVersion;
            }
        }

        public void setHomescreens(final String homescreens) {
            synchronized (this) {
                this.homescreens = homescreens;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            properties.set("postitial-homescreens", homescreens);
                        } catch (ConversionException e) {
                            LOG.error("ERROR saving property",e);
                        }
                    }
                });
            }
        }

        public boolean isAdsEnabled() {
            synchronized (this) {
                return adsEnabled;
            }
        }

        /**
         * Returns types in ascending priority order. The sort is stable, but equal priorities keep the
         * unspecified order of the hash set they come from. Calling getTypes re-enters the lock
         * this method already holds.
         */
        public List<PlacementConfig> getSortedTypes() {
            synchronized (this) {
                List<PlacementConfig> temp = new ArrayList<>(getTypes());
                Collections.sort(temp, new Comparator<PlacementConfig>() {
                    public int compareConfigs(PlacementConfig termination, PlacementConfig other) {
                        // Negative when the first priority is smaller, e.g. priorities 2 and 5
                        // give -3, so the config with priority 2 sorts first.
                        return termination.getPriority() - other.getPriority();
                    }

                    @Override
                    public int compare(PlacementConfig key, PlacementConfig value) {
                        return compareConfigs(key, value);
                    }
                });
                // Returns a further copy, so the caller owns the list and changing it does not
                // touch typesById.
                return new ArrayList<>(temp);
            }
        }
    }

    /**
     * running and shuttingDown are changed by tasks on serialExecutor, except that shutdown clears
     * shuttingDown from executorService, and running too when a resume arrived meanwhile.
     */
    private boolean shuttingDown;
    private boolean running;
    /**
     * SerialExecutor over executorService; here it is used only to save the event sequence number
     * after each increment.
     */
    private final Executor mainExecutor;
    private final AppEnvironment context;
    private final ExecutorService executorService;
    private final String tag;
    /**
     * pause and resume queue all their reads and writes of running and shuttingDown on this
     * executor.
     */
    private final Executor serialExecutor;
    private final BatchJobRunner<ConfigUpdateJob> configRunner;
    private final BatchJobRunner<Job> logEventRunner;
    private final ClientState state;
    private final MutableValueSupplier<BooleanCallback> networkMonitor;
    private final ApiService requestFactory;
    private final ValueSupplier<Integer> eventSequence;
    private final KeyValueStore<String, Serializable> properties;
    private final ReadableCache<ApiService.ApiAction, HttpURLConnection> primaryConnector;
    private final ReadableCache<ApiService.ApiAction, HttpURLConnection> secondaryConnector;


    /**
     * Steps run in dependency order: connectors, event sequence and API client first, then state,
     * then the two runners, which need both state and the API client. The onNewInfo callback reads
     * configRunner only when called, so it must not fire before configRunner is assigned below.
     */
    public AdClient(AppEnvironment context,
                    KeyValueStore<String, Serializable> properties,
                    String tag,
                    ExecutorService executorService,
                    String adKey,
                    final FileUtil fileUtil) throws ConversionException {

        this.properties = properties;
        this.tag = tag;
        this.context = context;
        this.mainExecutor = new SerialExecutor(executorService);
        this.executorService = executorService;
        this.serialExecutor = ExecutorFactory.create(executorService,executorService,1);

        // adKey must not be null, since equals is called on it; the literal text undefined reaches
        // both connectors as an empty key.
        if(adKey.equals("undefined")) {
            primaryConnector = new PrimaryApiConnector("");
            secondaryConnector = new SecondaryApiConnector("");
        } else {
            primaryConnector = new PrimaryApiConnector(adKey);
            secondaryConnector = new SecondaryApiConnector(adKey);
        }


        // get delegates to next, which increments under the instance lock, queues the new number
        // for saving on mainExecutor and returns it. E.g. a stored "41" makes the first event
        // number 42.
        this.eventSequence = new AbstractValueSupplier<Integer>() {
            private int sequence;

            // Continues the event sequence persisted by a previous run
            {
                try {
                    // With no stored value the counter starts at 0, so the first event gets 1.
                    String existingSeq = (String) properties.get("postitial-logevent-sequence");
                    if(existingSeq != null) {
                        this.sequence = Integer.parseInt(existingSeq);
                    } else {
                        this.sequence = 0;
                    }
                } catch (ConversionException e) {
                    sequence = 0;
                    // When reading fails, 0 is written back so the next start finds a valid value.
                    properties.set("postitial-logevent-sequence", String.valueOf(sequence));
                }
            }

            public Integer next() {
                synchronized (this) {
                    this.sequence++;
                    // Local copy so the queued task saves this call's number, not whatever the
                    // field holds when the task runs.
                    final int sequence = this.sequence;
                    mainExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                properties.set("postitial-logevent-sequence", String.valueOf(sequence));
                            } catch (ConversionException e) {
                                LOG.error("ERROR", e);
                            }
                        }
                    });
                    return this.sequence;
                }
            }

            @Override
            public Integer get() {
                return next();
            }

        };
        // Called by the API client with a received ClientConfig; queues a ConfigUpdateJob that
        // carries it, unlike requestConfigUpdate, which queues one without a config.
        Callback2<Void,ClientConfig> onNewInfo = new Callback2<Void,ClientConfig>() {
            @Override
            public Void call(ClientConfig eventResponse) {
                configRunner.submit(new ConfigUpdateJob(eventResponse));
                return null;
            }
        };

        final String appVersion = context.getAppVersion();
        // Gives the API client the app version read once here; a later change in the environment
        // is not picked up.
        ValueHolder<String> holder = new ValueHolder<String>() {
            @Override
            public String get() {
                return getAppVersion();
            }

            public String getAppVersion() {
                return appVersion;
            }
        };

        this.requestFactory = new ApiClient(
                primaryConnector,
                secondaryConnector,
                onNewInfo,
                holder);

        // createState rethrows a store failure as RuntimeException, so construction fails rather
        // than going on without state.
        state  = createState(properties, context, executorService, fileUtil);

        UpdateConfigRunnerFactory configFactory = new UpdateConfigRunnerFactory(
                context,
                executorService,
                tag,
                requestFactory,
                state,
                new Callback2<Void, Set<PlacementConfig>>() {
                    @Override
                    public Void call(Set<PlacementConfig> eventTypes) {
                        // Types delivered by the config runner replace the current set through
                        // setTypes, which also saves them for the next start.
                        AdClient.this.state.setTypes(eventTypes);
                        return null;
                    }
                },fileUtil);

        configRunner = configFactory.getRunner();

        LogImpressionRunnerFactory eventFactory = new LogImpressionRunnerFactory(
                context,
                executorService,
                tag,
                requestFactory,
                state,
                fileUtil
        );

        this.logEventRunner = eventFactory.getRunner();

        // Creates the network callback lazily and returns the same instance until set is called,
        // so register and unregister act on the same callback. A change in either direction calls
        // resume; the value is only logged.
        this.networkMonitor = new SynchronizedMutableValue<>(new MutableValueSupplier<BooleanCallback>() {
            public BooleanCallback callback;

            @Override
            public BooleanCallback get() {
                return current();
            }

            public BooleanCallback current() {
                if(this.callback == null) {
                    LOG.debug("running provide network");
                    this.callback =new BooleanCallback() {

                        @Override
                        public void onResult(boolean val) {
                            LOG.debug("TIMINGLOGS: onNetworkChanged: " + val);
                            try {
                                // Each change posts resume to executorService; resume then queues
                                // onto serialExecutor, so while already running it only logs.
                                executorService.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        resume();
                                    }
                                });
                            } catch (Throwable e) {
                                LOG.error("ERROR:", e);
                            }
                        }
                    };
                }
                return this.callback;
            }

            @Override
            public void set(BooleanCallback nextValue) {
                // UnregisterListenerTask calls set(null) after unregistering, so the next
                // registration builds a fresh callback; the argument itself is ignored.
                callback = null;
            }
        });


        // A fresh store, or saved types that failed to load, leaves the state uninitialized; the
        // first config update is then queued on executorService.
        if(!state.isInitialized()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    configRunner.submit(new ConfigUpdateJob());
                }
            });

        }
    }


    /**
     * Reads each setting as a String and falls back to a default when the key is absent: false for
     * flags, "0" for config version and device id, 0 for counts, an empty homescreens string and a
     * built-in assets address. A ConversionException from the store becomes a RuntimeException.
     */
    private ClientState createState(KeyValueStore<String, Serializable> properties, AppEnvironment context, Executor executorService, FileUtil fileUtil) {
        try {
            final String loadedInitialized = (String) properties.get("postitial-initialized");
            final String loadedConfigVersion = (String) properties.get("postitial-config-version");
            final String loadedDeviceId = (String) properties.get("postitial-device-id");
            final String loadedAdsEnabled = (String) properties.get("postitial-ads-enabled");
            final String loadedInterval = (String) properties.get("postitial-interval");
            final String loadedAdsPerDay = (String) properties.get("postitial-ads-day");
            final String loadedEventsDisabled = (String) properties.get("postitial-logevent-disabled");
            final String assets = (String) properties.get("postitial-assets");
            final String homescreens = (String) properties.get("postitial-homescreens");
            final String kitkatRMEnable = (String) properties.get("postitial-rich-media-enable");

            boolean initialized = false;
            if (loadedInitialized != null) {
                // Boolean.parseBoolean is true only for "true" in any letter case, so a stored
                // "TRUE" gives true and "yes" gives false; the other flags parse the same way.
                initialized = Boolean.parseBoolean(loadedInitialized);
            } else {
                LOG.info("Did not find init Prop defaulting");
            }

            boolean kitkatEnable = false;
            if ( kitkatRMEnable != null) {
                kitkatEnable = Boolean.parseBoolean(kitkatRMEnable);
            } else {
                LOG.info("Did not find kitkatRMEnable Prop defaulting");
            }
            boolean eventsDisabled = false;
            if (loadedEventsDisabled != null) {
                eventsDisabled = Boolean.parseBoolean(loadedEventsDisabled);
            } else {
                LOG.info("Did not find eventsDisabled Prop defaulting");
            }
            String configVersion = "0";
            if (loadedConfigVersion != null) {
                configVersion = loadedConfigVersion;
            } else {
                LOG.info("Did not find configVersion Prop defaulting");
            }
            String deviceId = "0";
            if (loadedDeviceId != null) {
                deviceId = loadedDeviceId;
            } else {
                LOG.info("Did not find deviceID Prop defaulting");
            }
            boolean adsEnabled = false;
            if (loadedAdsEnabled != null) {
                adsEnabled = Boolean.parseBoolean(loadedAdsEnabled);
            } else {
                LOG.info("Did not find enabled Prop defaulting");
            }
            int interval = 0;
            if (loadedInterval != null) {
                // A stored value that is not a decimal integer makes parseInt throw
                // NumberFormatException, which passes out of this method and the constructor;
                // adsPerDay behaves the same.
                interval = Integer.parseInt(loadedInterval);
            } else {
                LOG.info("Did not find interval Prop defaulting");
            }
            int adsPerDay = 0;
            if (loadedAdsPerDay != null) {
                adsPerDay = Integer.parseInt(loadedAdsPerDay);
            } else {
                LOG.info("Did not find adsPerDay Prop defaulting");
            }

            // ClientState wraps the same executorService that the runner factories receive.
            return new ClientState(initialized, configVersion, deviceId, properties, adsEnabled, interval, adsPerDay, eventsDisabled, assets==null? "http://assets.example/a/":assets, executorService, homescreens==null?"":homescreens,kitkatEnable);
        } catch (ConversionException e) {
            LOG.error("<AdClient><8>, ERROR initializing states:",  e);
            throw new RuntimeException("<AdClient><8>, ERROR");
        }
    }

    /**
     * Runs on executorService. Unregisters the network listener first, then for each runner sets
     * send-now, polls isRunning every 50 ms until false and stops it; the config runner stops
     * before the log event runner.
     */
    private void shutdown(Callback2<Void,Boolean> callback) {
       try {
           LOG.info("do shutting down");
           unregisterNetworkListener();
           configRunner.setSendNow(true);
           while (configRunner.isRunning()) {
               try {
                   Thread.sleep(50);
               } catch (InterruptedException e) {
                   // An interrupt is only logged and polling goes on, so shutdown still waits for
                   // the runner to finish.
                   LOG.error("ERROR:", e);
               }
           }
           configRunner.stop();
           LOG.info("update config runner stopped");
           logEventRunner.setSendNow(true);
           while (logEventRunner.isRunning()) {
               try {
                   Thread.sleep(50);
               } catch (InterruptedException e) {
                   LOG.error("ERROR:", e);
               }
           }
           logEventRunner.stop();
           LOG.info("log event runner stopped");

       } finally {
           // The callback gets true even when a step above threw, since this runs in finally, and
           // it is called before the flags are cleared.
           if(callback != null) {
               callback.call(true);
           }
           shuttingDown = false;
           // A resume during the shutdown marked the client running without starting it.
           if(running) {
               running = false;
               resume();
           }
       }
    }

    private void registerNetworkListener() {
        // Register and unregister both run on the environment's scheduler and read the same
        // networkMonitor, so they act on the same callback instance.
        context.runOn(new RegisterListenerTask(context, networkMonitor), context.getScheduler());
    }

    private void unregisterNetworkListener() {
        context.runOn(new UnregisterListenerTask(context, networkMonitor), context.getScheduler());
    }

    /**
     * Gets the current callback from the supplier, creating it on first use, and registers it; a
     * ConversionException is logged and nothing is registered.
     */
    static class RegisterListenerTask implements Runnable {
        private final MutableValueSupplier<BooleanCallback> listenerProvider;
        private final AppEnvironment context;

        public RegisterListenerTask(AppEnvironment context, MutableValueSupplier<BooleanCallback> listenerProvider) {
            this.listenerProvider = listenerProvider;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                BooleanCallback runner = listenerProvider.get();
                context.registerListener(runner);
            } catch (ConversionException e) {
                LOG.error("<AdClient><2>, ERROR:",e);
            }
        }
    }

    /**
     * Unregisters the current callback; a failure is logged, an IllegalArgumentException only as a
     * warning.
     */
    static class UnregisterListenerTask implements Runnable {
        private final MutableValueSupplier<BooleanCallback> listenerProvider;
        private final AppEnvironment context;

        public UnregisterListenerTask(AppEnvironment context, MutableValueSupplier<BooleanCallback> listenerProvider) {
            this.listenerProvider = listenerProvider;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                BooleanCallback runner = listenerProvider.get();
                context.unregisterListener(runner);
            } catch (IllegalArgumentException e) {
                LOG.warn("<AdClient><3>, cant unregister",e);
            } catch (ConversionException e) {
                LOG.error("<AdClient><4>, ERROR:", e);
            }finally {
                try {
                    // In finally, so the supplier drops its callback even when unregistering
                    // failed, and the next register starts with a new one.
                    listenerProvider.set(null);
                } catch (ConversionException e) {
                    LOG.error("<AdClient><5>, ERROR:", e);
                }
            }
        }
    }


    @Override
    public ClientState getState() {
        return state;
    }


    /**
     * Takes one of three paths: a null adType or disabled events only queue a config update;
     * otherwise a RequestJob with the time, the next event number and the type's code is queued
     * and the runner set to send now. Only that path uses a sequence number.
     */
    @Override
    public void logAdRequested(final PlacementType adType) {
        LOG.debug("log requested " + tag);
        try {

            if(adType == null) {
                LOG.debug("adding requested 2");
                requestConfigUpdate();
            } else if(!state.isEventsDisabled()){
                LOG.debug("adding requested");
                logEventRunner.submit(
                        new RequestJob(
                                System.currentTimeMillis(),
                                eventSequence.get(),
                                ImpressionJobConverter.eventCode(adType)));
                logEventRunner.setSendNow(true);
            } else {
                LOG.debug("adding requested 3");
                requestConfigUpdate();
            }
        } catch (ConversionException e) {
            // A ConversionException from the calls above is rethrown unchecked, so callers need
            // not handle it.
            throw new RuntimeException( "<AdClient><10>, This should never happen");
        }
    }

    /**
     * With events disabled nothing is queued and no sequence number is used. With events enabled,
     * config must not be null, since its source type is read for the job.
     */
    @Override
    public void logImpression(PlacementConfig config,
                       int adTypeId,
                       final PlacementType adType,
                       String appVersion,
                       int sdkVersion) {

        try {
            if(!state.isEventsDisabled()) {
                LOG.debug("adding impression job");
                // The config's source type goes into the job as decimal text, e.g. 4 becomes "4".
                logEventRunner.submit(new ImpressionJob(
                        config,
                        ImpressionJobConverter.eventCode(adType),
                        System.currentTimeMillis(),
                        eventSequence.get(),
                        adTypeId,
                        sdkVersion,
                        appVersion,
                        String.valueOf(config.getSourceType())));
            }
        } catch (ConversionException e) {
            throw new RuntimeException( "<AdClient><11>, This should never happen");
        }
    }


    @Override
    public void pause(final Callback2<Void,Boolean> callback) {
        // Everything runs on serialExecutor. When not running, the task does nothing and the
        // callback is never called.
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(running) {
                    // Gives pending work a grace period before the runners are stopped
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        LOG.error("ERROR interrupted", e);
                        if(callback != null) {
                            // On interrupt the callback gets false and both flags stay as they
                            // were, so the runners keep running.
                            callback.call(false);
                        }
                        return;
                    }
                    // Both flags change before the shutdown task is queued, so a resume arriving
                    // meanwhile does not start the runners.
                    shuttingDown = true;
                    running = false;
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            shutdown(callback);
                        }
                    });
                }
            }
        });
    }

    /**
     * Queues an IdListJob with the ids list as given, only when events are enabled; otherwise
     * nothing happens and no event number is used.
     */
    @Override
    public void logSuitable(List<Integer> ids, PlacementType adType) {
        try {
            if(!state.isEventsDisabled()){
                logEventRunner.submit(
                        new IdListJob(
                                ImpressionJobConverter.eventCode(adType),
                                System.currentTimeMillis(),
                                eventSequence.get(),
                                ids));
            }
        } catch (ConversionException e) {
            throw new RuntimeException( "<AdClient><11-a>, This should never happen");
        }
    }

    @Override
    public void requestConfigUpdate() {
        // Queues a ConfigUpdateJob with no config attached; logAdRequested also calls this for a
        // null type or disabled events.
        configRunner.submit(new ConfigUpdateJob());
    }


    @Override
    public void resume() {
        LOG.debug("doing resume");
        serialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if(!running) {
                    // Set even while shutting down. E.g. pause sets running false and shuttingDown
                    // true; a resume then sets running true but starts nothing; when shutdown ends
                    // it sees running, clears it and calls resume, which now starts the runners.
                    running = true;
                    if(!shuttingDown) {
                        configRunner.start(false);
                        logEventRunner.start(false);
                        configRunner.setSendNow(true);
                        logEventRunner.setSendNow(true);
                        // Network changes from here on call resume, which only logs while running
                        // is true.
                        registerNetworkListener();
                    } else {
                        LOG.debug("still shutting down");
                    }
                } else {
                    LOG.debug("already running");
                }
            }
        });

    }


    @Override
    public KeyValueStore<String, Serializable> getProperties() {
        // The same store that ClientState saves its settings to.
        return properties;
    }


}
