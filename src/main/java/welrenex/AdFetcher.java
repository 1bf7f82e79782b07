/*
 * Builds one header map describing the device, network, locale and caller extras, then loads an ad
 * for the client's sorted placements. fetch syncs assets under a lock shared by all instances,
 * checks each placement with shouldSkip, stopping at the first true result, and groups placements
 * by group id. Groups run in ascending id order with one worker thread per placement, and the
 * heaviest finished ad wins once no pending loader in its group outweighs it. loadWithFallback is
 * a separate static path that retries one loader across a list of ad types.
 */
package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdFetcher {

    private static final Logger log = LoggerFactory.getLogger(AdFetcher.class);
    private final AppEnvironment deviceInfo;
    private final ShowPolicy policy;
    /**
     * Handed unchanged to each ConcurrentAdLoader created in fetch.
     */
    private final ReadableCache<PlacementConfig, AdRequestFactoryProvider> store;
    /**
     * Caller-supplied pairs copied into the request headers with a USER_DATA_ prefix.
     */
    private final Map<String, String> extras;
    /**
     * Seeded from the clock and read only inside shouldSkip, where access is synchronized on this
     * instance.
     */
    private final Random random = new Random(System.currentTimeMillis());
    private final Callback tracker;
    private final AdClient.ClientState state;


    public AdFetcher(AppEnvironment deviceInfo, Callback tracker, AdClient.ClientState state,
                     ShowPolicy policy, ReadableCache<PlacementConfig, AdRequestFactoryProvider> store,
                     Map<String, String> extras) {
        this.extras = extras;
        this.store = store;
        this.policy = policy;
        this.deviceInfo = deviceInfo;
        this.tracker = tracker;
        this.state = state;
    }

    /**
     * Tries adType first, then each entry of kinds in order, until the loader returns an
     * AdInstance. An exception or any other Ad type counts as failure, and the head of kinds is
     * removed from the caller's own list, so the list is consumed. Each attempt gets its own copy
     * of headers so loader changes never reach the next try. An exhausted list yields NoAdResult
     * instead of null. Example: adType 1 and kinds [2, 3] with type 2 succeeding leaves kinds as
     * [3].
     */
    public static LoadedAd3 loadWithFallback(AdLoader instant, Integer adType, PlacementConfig config, List<Integer> kinds, Map<String, String> headers) {
        LoadedAd3 ret = null;
        try {

            Ad ad = instant.loadAd(SchemaParser.toAdType(adType), new HashMap<String, String>(headers));
            log.info("doRefreshCall loaded ad " + ad);
            if (ad instanceof AdInstance) {
                ret = new LoadedAd((AdInstance) ad, config, adType);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            log.debug("UNCAUGHT EXCEPTION " + t.getMessage(), t);
        }

        if (ret == null) {
            if (kinds.size() > 0) {
                Integer next = kinds.remove(0);
                ret = loadWithFallback(instant, next, config, kinds, new HashMap<String, String>(headers));
            } else {
                ret = new NoAdResult();
            }
        }

        return ret;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex digits.
     */
    private static String md5Hex(String md5) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] array = md.digest(md5.getBytes("UTF-8"));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            // OR-ing 0x100 forces three hex digits so the substring keeps two with any leading
            // zero, e.g. byte 0x0A gives "10a" and then "0a".
            sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first; 48 is '0' and 97 is 'a'.
     * Example: byte 0xA5 gives nibbles 10 and 5, so "a5".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder buff = new StringBuilder();
        for (byte aByte : bytes) {
            char c;
            // The mask after the unsigned shift drops sign-extension bits, so negative bytes still
            // yield a nibble from 0 to 15.
            int val = ((int) aByte >>> 4) & 0x0F;
            if (val >= 0 && val <= 9)
                c = (char) (val + 48);
            else
                c = (char) (val - 10 + 97);
            buff.append(c);
            val = (int) aByte & 0x0F;
            if (val >= 0 && val <= 9)
                c = (char) (val + 48);
            else
                c = (char) (val - 10 + 97);
            buff.append(c);
        }
        return buff.toString();
    }

    /**
     * Picks the first percentage when the policy reports FIRST_POSSIBILITY, else the subsequent
     * one, and returns false when the draw sets skip, true otherwise; on true it also calls
     * policy.recordSkip. fetch returns SkippedAdResult at the first placement for which this
     * returns true. Example: percentage 30 draws 1 to 99; 1 to 30 returns false and loading goes
     * on, 31 to 99 returns true. Percentage 0 always returns true and 100 always returns false.
     */
    private boolean shouldSkip(PlacementConfig config) {
        boolean ret = true;
        // Locked on this instance so the policy check, the draw and the recordSkip call happen
        // together and the shared Random is not used concurrently.
        synchronized (this) {
            boolean skip = false;
            int percentage = 0;
            if (policy.evaluate(config) == ShowPolicy.PolicyResult.FIRST_POSSIBILITY) {
                // The first percentage applies on a first possibility, and otherwise the
                // subsequent one.
                percentage = config.getFirstPercentage();
            } else {
                percentage = config.getSubsequentPercentage();
            }
            if (percentage == 0) {
                skip = false;
            } else if (percentage == 100) {
                skip = true;
            } else {
                // nextInt(99) plus one yields 1 to 99, never 100.
                int compare = random.nextInt(99) + 1;
                log.debug("random " + compare);
                log.debug("chance " + percentage);
                if (compare <= percentage) {
                    skip = true;
                }
            }
            if (!skip) {
                policy.recordSkip(config);
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Returns the SHA-1 digest of the string's ISO-8859-1 bytes as lowercase hex via toHex.
     */
    private static String sha1Hex(String string) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(string.getBytes("iso-8859-1"), 0, string.length());
        String sha1 = toHex(md.digest());
        return sha1;
    }

    /**
     * Builds the headers once and shares the same map with every loader in every group. Throws
     * LoadException when the client has no placements; otherwise it returns an ad, NoAdResult or
     * SkippedAdResult.
     */
    public LoadedAd3 fetch() throws LoadException {

        // Locking on the class object serializes asset syncing across every AdFetcher instance.
        synchronized (AdFetcher.class) {
            new AssetSync(deviceInfo, new AbstractValueSupplier() {
                public String get() {
                    return state.getAssets();
                }
            }).sync();
        }

        List<PlacementConfig> fullPriority = state.getSortedTypes();
        int psize = fullPriority.size();
        if (psize == 0) {
            throw new LoadException("priority size 0");
        }
        StopWatch publicIpWatch = new StopWatch();
        publicIpWatch.start();
        // An invalid address only flags a refresh; this request still sends whatever getPublicIp
        // returns now.
        if (!Validator.isValid(NetworkUtils.getPublicIp())) {
            NetworkUtils.setRefreshIp(true);
        }
        log.debug("TIMINGLOGS getpublicip: " + publicIpWatch.getElapsedTime());
        log.debug("1");
        String id = deviceInfo.getAppVersion();
        log.debug("3");

        Map<String, String> headers = new HashMap<String, String>();

        try {
            for (Map.Entry<String, String> pair : extras.entrySet()) {
                headers.put("USER_DATA_" + pair.getKey(), pair.getValue());
            }
            headers.put("DEVICE_IP_ADDRESS", NetworkUtils.getPublicIp());
            headers.put("DEVICE_IP_ADDRESS_SECONDARY", NetworkUtils.getPublicIp());
            // A size of -1 is sent as an empty string.
            headers.put("SCREEN_WIDTH", deviceInfo.getScreenSize()[0] != -1?
                    Integer.toString(deviceInfo.getScreenSize()[0]) : "");
            headers.put("SCREEN_HEIGHT", deviceInfo.getScreenSize()[1] != -1?
                    Integer.toString(deviceInfo.getScreenSize()[1]) : "");
            log.debug("4");
            Map<String,String> gps = deviceInfo.getGpsInfo();
            headers.put("GPS_FOUND", gps.get("GPS_FOUND"));
            headers.put("GPS_LAT", gps.get("GPS_LAT"));
            headers.put("GPS_LONG", gps.get("GPS_LONG"));
            log.debug("5");
            String connectionType = deviceInfo.getConnectionType();
            log.debug("5");
            headers.put("NETWORK_CONNECTION", connectionType);
            // Any connection type other than wifi, compared case-insensitively, is sent as "3".
            headers.put("NETWORK_TYPE", connectionType.equalsIgnoreCase("wifi") ? "2" : "3");
            headers.put("CARRIER", deviceInfo.getCarrier());
            log.debug("6");
            headers.put("APPLICATION_NAME", deviceInfo.getAppName());
            headers.put("IMEI", deviceInfo.getImei());
            headers.put("UNHASHED_APPLE_IDFA_OR_GOOGLE_ADID", id);
            headers.put("GOOGLE_ID", id);
            headers.put("LOCALE", Locale.getDefault().toString());
            String timeZone = "";
            try {
                TimeZone z = TimeZone.getDefault();
                // Offset from UTC in milliseconds at the current instant, daylight saving
                // included, e.g. UTC+2 gives "7200000"; on failure TIMEZONE is sent empty.
                int offset = z.getOffset(System.currentTimeMillis());
                timeZone = String.valueOf(offset);
            } catch (Exception e) {
                e.printStackTrace();
            }
            headers.put("TIMEZONE", timeZone);
            headers.put("COUNTRY", Locale.getDefault().getCountry());
            headers.put("LANGUAGE", Locale.getDefault().getLanguage());
            headers.put("DEVICE_MAKE", deviceInfo.getBrand());
            headers.put("DEVICE_MANUFACTURER", deviceInfo.getManufacturer());
            headers.put("DEVICE_PRODUCT", deviceInfo.getProduct());
            headers.put("DEVICE_MODEL", deviceInfo.getModel());
            headers.put("DEVICE_OS", deviceInfo.getOsName());
            headers.put("DEVICE_OSV", deviceInfo.getApiLevel());
            headers.put("DEVICE_OSV_NAME", deviceInfo.getOsVersion());
            headers.put("DEVICE_TYPE", deviceInfo.isTablet() ? "tablet" : "phone");
            headers.put("PACKAGE_NAME", deviceInfo.getPackageName());
            headers.put("IOS_IDA", id);
            headers.put("IOS_IDV", deviceInfo.getIosVendorId());
            log.debug("7");
            // Values range from 100 to 1000099, drawn from a fresh Random separate from the seeded
            // field.
            headers.put("CACHEBUSTER", Integer.toString(new Random().nextInt(1000000) + 100));
            String androidId = deviceInfo.getAndroidId();
            headers.put("ANDROID_ID", androidId);
            // If hashing fails the header is left out and building continues.
            try {
                headers.put("ANDROID_ID_SHA1", sha1Hex(androidId));
            } catch (NoSuchAlgorithmException e) {
                log.error("ERROR: ", e);
            } catch (UnsupportedEncodingException e) {
                log.error("ERROR: ", e);
            }
            try {
                headers.put("ANDROID_ID_MD5", md5Hex(androidId));
            } catch (NoSuchAlgorithmException e) {
                log.error("ERROR: ", e);
            } catch (UnsupportedEncodingException e) {
                log.error("ERROR: ", e);
            }
        } catch (Throwable t) {
            // Failures are logged and rethrown unchanged, so fetch stops before any loader is
            // created.
            log.error("ERROR", t);
            throw t;
        }

        String uaClear = "";
        try {
            UrlEncoder encoder1 = new UrlEncoder();

            AltEncoder encoder3 = new AltEncoder();
            String encodedModel = "";
            String uaAlt = "";
            String uaEnc = "";
            String model = "";
            try {
                uaClear = deviceInfo.getUserAgent();
                // A missing user agent is sent and encoded as an empty string.
                if (uaClear == null) {
                    uaClear = "";
                }
                uaEnc = encoder1.encode(uaClear);
                uaAlt = encoder3.encode(uaClear);

                log.debug("USERAGENT = " + uaEnc);

                model = encoder1.encode(deviceInfo.getModelForEncoding());
            } catch (ConversionException e) {
                log.error("ERROR:", e);
                // on any encoding failure none of the encoded values are sent
                uaEnc = "";
                uaAlt = "";
                model = "";
            }
            encodedModel = model;

            headers.put("DEVICE_MODEL_ENCODED", encodedModel);
            headers.put("ENCODED_USER_AGENT", uaEnc);
            headers.put("ENCODED_USER_AGENT_ALT", uaAlt);
            headers.put("USER_AGENT", uaClear);
        } catch (Throwable t) {
            log.error("ERROR", t);
            throw t;
        }

        Map<Integer, Set<PlacementConfig>> grouped = new HashMap<Integer, Set<PlacementConfig>>();

        // Every placement passes shouldSkip before any loading starts; a single true result ends
        // the whole fetch.
        for (PlacementConfig config : fullPriority) {
            log.debug("determining group " + config.getGroupId() + " " + config.getGroupWeight());
            if (shouldSkip(config)) {
                log.debug("skipping " + config.getName());
                return new SkippedAdResult();
            }
            // Placements sharing a group id land in one set, so each set has at least one entry,
            // which keeps the thread pool size valid.
            Set<PlacementConfig> group = grouped.get(config.getGroupId());
            if (group == null) {
                group = new HashSet<PlacementConfig>();
                grouped.put(config.getGroupId(), group);
            }
            group.add(config);
        }


        List<Integer> groups = new ArrayList<Integer>(grouped.keySet());
        // Groups are keyed by group id and tried from the smallest id up. A later group runs only
        // if every loader in the earlier one came back with NoAdResult.
        Collections.sort(groups);
        for (Integer group : groups) {
            log.debug("dana, running group " + group);
            Set<PlacementConfig> priority = grouped.get(group);
            Map<PlacementConfig, ConcurrentAdLoader> loaders = new HashMap<PlacementConfig, ConcurrentAdLoader>();
            // One thread per placement lets all loaders in the group run at once.
            ExecutorService executor = new ExecutorWrapper(Executors.newFixedThreadPool(priority.size()));
            StopWatch entireWatch1 = new StopWatch();
            entireWatch1.start();
            try {
                for (PlacementConfig config : priority) {
                    ConcurrentAdLoader loader = new ConcurrentAdLoader(deviceInfo, config, store, headers, executor);
                    loaders.put(config, loader);
                }
                // poll until the best finished ad outranks every loader still pending,
                // or every loader in the group came back without an ad
                while (true) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {
                        log.warn("Interrupted, thread probably shut down", e);
                        Thread.currentThread().interrupt();
                        // Restoring the interrupt flag lets callers see it; the finally block
                        // still cancels this group's loaders.
                        return new NoAdResult();
                    }
                    // Largest weight among loaders that have not finished yet; it stays at
                    // MIN_VALUE once all have finished.
                    int highestUnused = Integer.MIN_VALUE;
                    PlacementConfig firstFinisher = null;
                    // Stays true only while every result seen is a finished NoAdResult; a pending
                    // loader or a real ad clears it.
                    boolean nulls = true;
                    for (PlacementConfig config : priority) {
                        ConcurrentAdLoader loader = loaders.get(config);
                        LoadedAd3 result = loader.getAd();
                        if (nulls) {
                            if (result == null) {
                                nulls = false;
                            } else if (!(result instanceof NoAdResult)) {
                                nulls = false;
                            }
                        }
                        if (result == null) {
                            if (config.getGroupWeight() > highestUnused) {
                                highestUnused = config.getGroupWeight();
                            }
                        } else if (!(result instanceof NoAdResult)) {
                            // Group weight ranks results. The heaviest finished ad wins.
                            if (firstFinisher == null
                                    || firstFinisher.getGroupWeight() < config.getGroupWeight()) {
                                // Strict comparison keeps the first of equally weighted ads in the
                                // set's iteration order.
                                firstFinisher = config;
                            }
                        }
                    }
                    // Example: A with weight 5 has an ad and B with weight 8 is pending, so the
                    // loop waits. If B finishes with NoAdResult, highestUnused drops to MIN_VALUE
                    // and A is returned; if B finishes with an ad, B is returned. Equal weights
                    // favour the finished ad.
                    if (nulls) {
                        break;
                    } else if (firstFinisher != null
                            && firstFinisher.getGroupWeight() >= highestUnused) {
                        return loaders.get(firstFinisher).getAd();
                    }
                }
            } finally {
                // Runs on every exit, including a returned ad, whose value is read before the
                // loaders are cancelled and the pool is shut down.
                for (ConcurrentAdLoader loader : loaders.values()) {
                    loader.cancel();
                }
                executor.shutdownNow();
            }
        }
        // Reached when every group ended with only NoAdResult values.
        return new NoAdResult();
    }

}
