/*
 * Holds the settings of one ad and builds it from a JSONObject. createWithJsonData reads every
 * key, gives optional keys their defaults and turns each JSON array of URLs into an ArrayList
 * through jsonArrayToArrayList. It parses everything into locals first, then copies the values
 * into a new AppAd through the setters. It returns null when the input is null or a read throws
 * JSONException. Most other members are getters and setters over that state, plus unscramble, an
 * XOR helper, and a toString that expects the list fields to be set. The class is Serializable,
 * but its HTML resource list is transient and is not stored.
 */
package com.apptracker.android.module;

import com.apptracker.android.util.AppConstants;
import com.apptracker.android.util.AppEncryption;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppAd implements Serializable {

    /**
     * Used as a default value, not as a lookup key: html and appDetectedTrackingUrl fall back to
     * it when their keys are absent.
     */
    private final static String EMPTY_KEY = "";
    /**
     * Must stay the same for serialized AppAd instances to keep loading; Java serialization
     * rejects a stored object whose class declares a different value.
     */
    private static final long serialVersionUID = 6143504164927898177L;
    private final static String HTML_KEY = "html";
    private final static String WIDTH_KEY = "";
    private final static String HEIGHT_KEY = "";
    /**
     * positionX, positionY, closeTrackingUrls, clickTrackingUrls and fullScreen are the top-level
     * keys createWithJsonData reads with no has() check. A JSON object missing any of them, or
     * holding one that cannot be read as the expected type, gives a null result.
     */
    private final static String POSITION_X_KEY = "positionX";
    private final static String POSITION_Y_KEY = "positionY";
    private final static String FULL_SCREEN_KEY = "fullScreen";
    private final static String MASK_ALPHA_KEY = "maskAlpha";
    private final static String CLOSE_TRACKING_URLS_KEY = "closeTrackingUrls";
    private final static String CLICK_TRACKING_URLS_KEY = "clickTrackingUrls";
    /**
     * Names a nested object. cache, allowSkip, autoPlay, keepAspectRatio, mediaUrl, the five *Html
     * fragments, all media*Urls arrays, mediaId, mediaExpiry and rewardNotifierPercent are looked
     * up inside it. orientation and displayOnComplete are read from the top level.
     */
    private final static String VIDEO_KEY = "video";
    private final static String CACHE_KEY = "cache";
    private final static String ALLOW_SKIP_KEY = "allowSkip";
    private final static String AUTO_PLAY_KEY = "autoPlay";
    private final static String KEEP_ASPECT_RATIO_KEY = "keepAspectRatio";
    private final static String ORIENTATION_KEY = "orientation";
    private final static String MEDIA_URL_KEY = "mediaUrl";
    private final static String BACKGROUND_HTML_KEY = "backgroundHtml";
    private final static String STARTING_HTML_KEY = "startingHtml";
    private final static String OVERLAY_HTML_KEY = "overlayHtml";
    private final static String ENDING_HTML_KEY = "endingHtml";
    private final static String INVITATION_HTML_KEY = "invitationHtml";
    private final static String MEDIA_START_URLS_KEY = "mediaStartUrls";
    private final static String MEDIA_END_URLS_KEY = "mediaEndUrls";
    private final static String MEDIA_SKIP_URLS_KEY = "mediaSkipUrls";
    private final static String MEDIA_REPLAY_URLS_KEY = "mediaReplayUrls";
    /**
     * Read inside the video object with getInt into mediaExpiry, not cacheExpiry, and defaults to
     * 0 when absent.
     */
    private final static String CACHE_MEDIA_EXPIRY_KEY = "mediaExpiry";
    private final static String MEDIA_MUTE_URLS_KEY = "mediaMuteUrls";
    private final static String MEDIA_UNMUTE_URLS_KEY = "mediaUnmuteUrls";
    private final static String MEDIA_PAUSE_URLS_KEY = "mediaPauseUrls";
    private final static String MEDIA_RESUME_URLS_KEY = "mediaResumeUrls";
    private final static String MEDIA_FULL_SCREEN_URLS_KEY = "mediaFullscreenUrls";
    private final static String MEDIA_EXIT_FULL_SCREEN_URLS_KEY = "mediaExitFullscreenUrls";
    private final static String MEDIA_ACCEPT_INVITATION_URLS_KEY = "mediaAcceptInvitationUrls";
    private final static String MEDIA_PROGRESS25_URLS_KEY = "mediaProgress25Urls";
    private final static String MEDIA_PROGRESS50_URLS_KEY = "mediaProgress50Urls";
    private final static String MEDIA_PROGRESS75_URLS_KEY = "mediaProgress75Urls";
    private final static String DISPLAY_ON_COMPLETE_KEY = "displayOnComplete";
    private final static String REWARD_NOTIFIER_PERCENT_KEY = "rewardNotifierPercent";
    private final static String MARKETPLACE_APP_ID_KEY = "marketplaceAppId";
    private final static String RESOURCE_URL_KEY = "resourceUrl";
    private final static String CLOSE_DELAY_KEY = "closeDelay";
    private final static String CLOSE_POSITION_KEY = "closePosition";
    private final static String CLOSE_SIZE_KEY = "closeSize";
    private static final String APP_DETECTED_OPEN_KEY = "appDetectedOpen";
    private static final String APP_DETECTED_TIME_KEY = "appDetectedTime";
    private static final String APP_DETECTED_TRACKING_URL_KEY = "appDetectedTrackingUrl";
    private static final String HTML_RESOURCE_URLS_KEY = "htmlResourceUrls";
    private static final String IMPRESSION_URLS_KEY = "impressionUrls";
    private static final String CLICK_OPEN_NATIVE_KEY = "clickOpenNative";
    /**
     * Values meant for the cache field. createWithJsonData uses CACHE_DISPLAY_OR_CACHE (2) when
     * the video object has no cache key, and otherwise stores whatever integer it finds without
     * checking it against these three.
     */
    public final static int CACHE_CACHE_ONLY = 1;
    public final static int CACHE_DISPLAY_OR_CACHE = 2;
    public final static int CACHE_DISPLAY_ONLY = 0;
    private static final String MEDIA_ID_KEY = "mediaId";
    /**
     * Top-level key, read with getLong in its own try block, so a missing or unreadable value just
     * keeps the 259200 default.
     */
    private static final String EXPIRY_KEY = "expiry";
    /**
     * Top-level int, 0 when absent.
     */
    private final static String ALLOW_REWARD_NOTIFIER_KEY = "allowRewardNotifier";

    /**
     * Set by createWithJsonData to the progress arrays of the video object, or to an empty list
     * when an array is absent; toString calls toString() on these lists and relies on them not
     * being null.
     */
    private ArrayList<String> mediaProgress25Urls;
    private ArrayList<String> mediaProgress50Urls;
    private ArrayList<String> mediaProgress75Urls;
    /**
     * createWithJsonData sets this to 0; only setTimeStamp changes it.
     */
    private long timeStamp;
    private String html;
    private int height;
    private int width;
    private int positionX;
    private int positionY;
    private boolean fullScreen;
    /**
     * 0.5 after parsing when maskAlpha is absent or not a JSON string.
     */
    private float maskAlpha;
    /**
     * 86400 * 3 = 259200. createWithJsonData always overwrites this with the parsed expiry or the
     * same 259200 default, so the initializer only matters for instances built another way.
     */
    private long cacheExpiry = 86400 * 3;
    private ArrayList<String> closeTrackingUrls;
    private ArrayList<String> clickTrackingUrls;
    /**
     * Unlike the ArrayList fields, this stays null when impressionUrls is absent, because it is
     * not passed through jsonArrayToArrayList in that case.
     */
    private List<String> impressionUrls;
    /**
     * Derived by createWithJsonData: true only when the video object supplied a mediaUrl, not
     * merely when a video object exists.
     */
    private boolean video;
    /**
     * cache behaviour, one of CACHE_DISPLAY_ONLY, CACHE_CACHE_ONLY, CACHE_DISPLAY_OR_CACHE
     */
    private int cache;
    /**
     * Raw integer from the video object, 0 when absent; no meaning is given to other values here.
     */
    private int allowSkip;
    private boolean autoPlay;
    private boolean keepAspectRatio;
    private int orientation;
    private String mediaUrl;
    /**
     * createWithJsonData sets this to null; only setMediaLocalPath fills it in.
     */
    private String mediaLocalPath;
    private String backgroundHtml;
    private String startingHtml;
    private String overlayHtml;
    private String endingHtml;
    private String invitationHtml;
    private ArrayList<String> mediaStartUrls;
    private ArrayList<String> mediaEndUrls;
    private ArrayList<String> mediaSkipUrls;
    private ArrayList<String> mediaReplayUrls;
    private ArrayList<String> mediaMuteUrls;
    private ArrayList<String> mediaUnmuteUrls;
    private ArrayList<String> mediaPauseUrls;
    private ArrayList<String> mediaResumeUrls;
    private ArrayList<String> mediaFullscreenUrls;
    private ArrayList<String> mediaExitFullscreenUrls;
    private ArrayList<String> mediaAcceptInvitationUrls;
    /**
     * 0 unless the video object has mediaExpiry.
     */
    private long mediaExpiry;
    /**
     * 100 after parsing when the video object has no rewardNotifierPercent; an AppAd built without
     * the factory starts at 0.
     */
    private int rewardNotifierPercent;
    private boolean displayOnComplete = false;
    private String marketplaceAppId;
    private String resourceUrl;
    /**
     * True only when clickOpenNative equals 1.
     */
    private boolean openNative = false;
    private int closeDelay;
    private int closePosition;
    /**
     * 30 after parsing when closeSize is absent.
     */
    private int closeSize;
    /**
     * Transient, so Java serialization skips it and a restored AppAd has null here. Each Triple
     * pairs a URL with two strings taken from the same JSON entry.
     */
    private transient List<Triple<URL, String, String>> htmlResourceUrls;
    /**
     * Stamped from AppConstants.getSdkVersion() at parse time, not read from the JSON.
     */
    private String sdkVersion;
    /**
     * Either the mediaId from the video object or the SHA-1 of its mediaUrl; null when there is no
     * video object.
     */
    private String mediaId;
    private boolean appDetectedAutoOpen;
    /**
     * 2592000 (30 × 86400) after parsing when appDetectedTime is absent.
     */
    private int appDetectedTimeWindow;
    /**
     * "" rather than null when the key is absent.
     */
    private String appDetectedTrackingUrl;
    /**
     * Raw integer, 0 after parsing when absent.
     */
    private int allowRewardNotifier;

    /**
     * Given a JSONObject creates an AppAd object
     * Will return null if JSONObject is malformed
     */
    public static AppAd createWithJsonData(JSONObject jsonObject) {
        // A null input is logged and answered with null before any key is read.
        if (jsonObject == null) {
            AppLog.e("", AppFileEncryption.I(""));
            return null;
        } else {
            // Parsed in its own try block ahead of the main one, so a bad expiry cannot make the
            // whole ad fail; it keeps 259200.
            long expiry = 86400 * 3;
            try {
                expiry = jsonObject.getLong(EXPIRY_KEY);
            } catch (Exception ex) {
            }
            // This try catches only JSONException. A missing required key or a value of the wrong
            // type for a getInt or getJSONArray call ends in the log and a null result. Exceptions
            // of other types raised in this block are not caught here.
            try {
                // Fetched with get() and cast, so the value must be a JSON string; an absent key
                // gives "".
                String html = (jsonObject.has(HTML_KEY)) ? (String) jsonObject.get(HTML_KEY) : (EMPTY_KEY);
                int width = (jsonObject.has(WIDTH_KEY)) ? jsonObject.getInt(WIDTH_KEY) : 0;
                int height = (jsonObject.has(HEIGHT_KEY)) ? jsonObject.getInt(HEIGHT_KEY) : 0;
                // True only for the integer 1; for example, 2 or 0 both give false.
                boolean displayOnComplete = (jsonObject.has(DISPLAY_ON_COMPLETE_KEY)) ? jsonObject.getInt(DISPLAY_ON_COMPLETE_KEY) == 1 : false;
                int orientation = (jsonObject.has(ORIENTATION_KEY)) ? jsonObject.getInt(ORIENTATION_KEY) : 0;
                // No has() check: getInt throws JSONException when the key is missing or not
                // readable as an int, and that makes the result null.
                int positionX = jsonObject.getInt(POSITION_X_KEY);
                int positionY = jsonObject.getInt(POSITION_Y_KEY);
                JSONArray closeTrackingUrlsArray = jsonObject.getJSONArray(CLOSE_TRACKING_URLS_KEY);
                JSONArray clickTrackingUrlsArray = jsonObject.getJSONArray(CLICK_TRACKING_URLS_KEY);
                // Required key; 1 gives true and any other int gives false.
                boolean fullScreen = jsonObject.getInt(FULL_SCREEN_KEY) == 1;
                float maskAlpha = 0.5f;
                try {
                    // The value must be a JSON string such as "0.7". A JSON number fails the
                    // String cast and, like an absent key, leaves 0.5, because this inner block
                    // catches every exception.
                    maskAlpha = Float.parseFloat((String) jsonObject.get(MASK_ALPHA_KEY));
                } catch (Exception ex) {
                    //do nothing just use default
                }
                // resourceUrl and marketplaceAppId stay null when absent, while
                // appDetectedTrackingUrl falls back to "".
                String resourceUrl = (jsonObject.has(RESOURCE_URL_KEY)) ? jsonObject.getString(RESOURCE_URL_KEY) : null;
                boolean openNative = (jsonObject.has(CLICK_OPEN_NATIVE_KEY)) ? jsonObject.getInt(CLICK_OPEN_NATIVE_KEY) == 1 : false;
                int closeDelay = (jsonObject.has(CLOSE_DELAY_KEY)) ? jsonObject.getInt(CLOSE_DELAY_KEY) : 0;
                int closePosition = (jsonObject.has(CLOSE_POSITION_KEY)) ? jsonObject.getInt(CLOSE_POSITION_KEY) : 0;
                // closeSize defaults to 30, while closeDelay and closePosition default to 0.
                int closeSize = (jsonObject.has(CLOSE_SIZE_KEY)) ? jsonObject.getInt(CLOSE_SIZE_KEY) : 30;
                String marketplaceAppId = (jsonObject.has(MARKETPLACE_APP_ID_KEY)) ? jsonObject.getString(MARKETPLACE_APP_ID_KEY) : null;
                String appDetectedUrl = (jsonObject.has(APP_DETECTED_TRACKING_URL_KEY)) ? jsonObject.getString(APP_DETECTED_TRACKING_URL_KEY) : EMPTY_KEY;
                boolean appDetectedAutoOpen = (jsonObject.has(APP_DETECTED_OPEN_KEY)) ? jsonObject.getInt(APP_DETECTED_OPEN_KEY) == 1 : false;
                // 2592000 is 30 × 86400.
                int appDetectedTime = (jsonObject.has(APP_DETECTED_TIME_KEY)) ? jsonObject.getInt(APP_DETECTED_TIME_KEY) : 2592000;
                //parsing html resource urls
                List<Triple<URL, String, String>> htmlUrls = null;
                // htmlUrls stays null when the key is absent and becomes a list, possibly empty,
                // when it is present.
                if (jsonObject.has(HTML_RESOURCE_URLS_KEY)) {
                    JSONArray urlPairs = jsonObject.getJSONArray(HTML_RESOURCE_URLS_KEY);
                    htmlUrls = new ArrayList<Triple<URL, String, String>>();
                    int length = urlPairs.length();
                    for (int index = 0; index < length; index++) {
                        // getJSONObject sits outside the inner try, so a non-object entry throws
                        // JSONException and nulls the whole ad. Errors inside the inner try, such
                        // as a missing field or a malformed URL, only drop that entry.
                        JSONObject currentJSONPair = urlPairs.getJSONObject(index);
                        try {
                            // Compares one field of the entry against two fixed strings from
                            // AppFileEncryption.I. Each matching branch builds a Triple of a URL
                            // and two strings, and an entry matching neither branch adds nothing.
                            if (AppFileEncryption.I("").equals(currentJSONPair.getString(AppFileEncryption.I("")))) {
                                htmlUrls.add(new Triple<URL, String, String>(new URL(currentJSONPair.getString(AppFileEncryption.I(""))),
                                        currentJSONPair.getString(AppFileEncryption.I("")), currentJSONPair.getString(AppFileEncryption.I(""))));
                            } else if (AppFileEncryption.I("").equals(currentJSONPair.getString(AppFileEncryption.I("")))) {
                                htmlUrls.add(new Triple<URL, String, String>(new URL(currentJSONPair.getString(AppFileEncryption.I(""))),
                                        currentJSONPair.getString(AppFileEncryption.I("")), currentJSONPair.getString(AppFileEncryption.I(""))));
                            }
                        } catch (Exception e) { /*do nothing*/ }
                    }
                }
                //parsing impressionUrls
                List<String> impressionUrls = (jsonObject.has(IMPRESSION_URLS_KEY)) ? jsonArrayToArrayList(jsonObject.getJSONArray(IMPRESSION_URLS_KEY)) : null;
                // Read from the top level, not the video object.
                int allowRewardNotifier = (jsonObject.has(ALLOW_REWARD_NOTIFIER_KEY)) ? jsonObject.getInt(ALLOW_REWARD_NOTIFIER_KEY) : 0;
                //try parsing video params
                int cache = CACHE_DISPLAY_OR_CACHE;
                // These defaults apply unchanged when there is no video object, and one by one
                // when a key inside it is absent: cache 2, allowSkip 0, autoPlay and
                // keepAspectRatio true, rewardNotifierPercent 100, cacheMediaExpiry 0, everything
                // else null.
                int allowSkip = 0;
                boolean autoPlay = true;
                boolean keepAspectRatio = true;
                String mediaUrl = null;
                String backgroundHtml = null;
                String startingHtml = null;
                String overlayHtml = null;
                String endingHtml = null;
                String invitationHtml = null;
                JSONArray mediaProgress25Urls = null;
                JSONArray mediaProgress50Urls = null;
                JSONArray mediaProgress75Urls = null;
                JSONArray mediaStartUrls = null;
                JSONArray mediaEndUrls = null;
                JSONArray mediaSkipUrls = null;
                JSONArray mediaReplayUrls = null;
                JSONArray mediaMuteUrls = null;
                JSONArray mediaUnmuteUrls = null;
                JSONArray mediaPauseUrls = null;
                JSONArray mediaResumeUrls = null;
                JSONArray mediaFullScreenUrls = null;
                JSONArray mediaExitFullScreenUrls = null;
                JSONArray mediaAcceptInvitationUrls = null;
                int rewardNotifierPercent = 100;
                String mediaId = null;
                long cacheMediaExpiry = 0;
                // Every lookup in this block goes through videoObject, so the same key names at
                // the top level are ignored.
                if (jsonObject.has(VIDEO_KEY)) {
                    JSONObject videoObject = jsonObject.getJSONObject(VIDEO_KEY);
                    if (videoObject.has(CACHE_KEY)) {
                        cache = videoObject.getInt(CACHE_KEY);
                    }
                    if (videoObject.has(ALLOW_SKIP_KEY)) {
                        allowSkip = videoObject.getInt(ALLOW_SKIP_KEY);
                    }
                    if (videoObject.has(AUTO_PLAY_KEY)) {
                        // Once the key is present, only 1 keeps autoPlay true; 0 or any other
                        // value turns it off.
                        autoPlay = videoObject.getInt(AUTO_PLAY_KEY) == 1;
                    }
                    if (videoObject.has(KEEP_ASPECT_RATIO_KEY)) {
                        keepAspectRatio = videoObject.getInt(KEEP_ASPECT_RATIO_KEY) == 1;
                    }
                    if (videoObject.has(MEDIA_START_URLS_KEY)) {
                        mediaStartUrls = videoObject.getJSONArray(MEDIA_START_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_END_URLS_KEY)) {
                        mediaEndUrls = videoObject.getJSONArray(MEDIA_END_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_SKIP_URLS_KEY)) {
                        mediaSkipUrls = videoObject.getJSONArray(MEDIA_SKIP_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_REPLAY_URLS_KEY)) {
                        mediaReplayUrls = videoObject.getJSONArray(MEDIA_REPLAY_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_URL_KEY)) {
                        mediaUrl = videoObject.getString(MEDIA_URL_KEY);
                    }
                    if (videoObject.has(BACKGROUND_HTML_KEY)) {
                        backgroundHtml = videoObject.getString(BACKGROUND_HTML_KEY);
                    }
                    if (videoObject.has(STARTING_HTML_KEY)) {
                        startingHtml = videoObject.getString(STARTING_HTML_KEY);
                    }
                    if (videoObject.has(OVERLAY_HTML_KEY)) {
                        overlayHtml = videoObject.getString(OVERLAY_HTML_KEY);
                    }
                    if (videoObject.has(ENDING_HTML_KEY)) {
                        endingHtml = videoObject.getString(ENDING_HTML_KEY);
                    }
                    if (videoObject.has(INVITATION_HTML_KEY)) {
                        invitationHtml = videoObject.getString(INVITATION_HTML_KEY);
                    }
                    if (videoObject.has(MEDIA_PROGRESS25_URLS_KEY)) {
                        mediaProgress25Urls = videoObject.getJSONArray(MEDIA_PROGRESS25_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_PROGRESS50_URLS_KEY)) {
                        mediaProgress50Urls = videoObject.getJSONArray(MEDIA_PROGRESS50_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_PROGRESS75_URLS_KEY)) {
                        mediaProgress75Urls = videoObject.getJSONArray(MEDIA_PROGRESS75_URLS_KEY);
                    }
                    if (videoObject.has(REWARD_NOTIFIER_PERCENT_KEY)) {
                        rewardNotifierPercent = videoObject.getInt(REWARD_NOTIFIER_PERCENT_KEY);
                    }
                    if (videoObject.has(MEDIA_MUTE_URLS_KEY)) {
                        mediaMuteUrls = videoObject.getJSONArray(MEDIA_MUTE_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_UNMUTE_URLS_KEY)) {
                        mediaUnmuteUrls = videoObject.getJSONArray(MEDIA_UNMUTE_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_PAUSE_URLS_KEY)) {
                        mediaPauseUrls = videoObject.getJSONArray(MEDIA_PAUSE_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_RESUME_URLS_KEY)) {
                        mediaResumeUrls = videoObject.getJSONArray(MEDIA_RESUME_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_FULL_SCREEN_URLS_KEY)) {
                        mediaFullScreenUrls = videoObject.getJSONArray(MEDIA_FULL_SCREEN_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_EXIT_FULL_SCREEN_URLS_KEY)) {
                        mediaExitFullScreenUrls = videoObject.getJSONArray(MEDIA_EXIT_FULL_SCREEN_URLS_KEY);
                    }
                    if (videoObject.has(MEDIA_ACCEPT_INVITATION_URLS_KEY)) {
                        mediaAcceptInvitationUrls = videoObject.getJSONArray(MEDIA_ACCEPT_INVITATION_URLS_KEY);
                    }
                    // An explicit mediaId wins. Otherwise the id is the SHA-1 of the mediaUrl
                    // bytes, so two ads with the same mediaUrl share a mediaId.
                    if (videoObject.has(MEDIA_ID_KEY)) {
                        mediaId = videoObject.getString(MEDIA_ID_KEY);
                    } else {
                        // getString throws JSONException when mediaUrl is also missing, so a video
                        // object with neither mediaId nor mediaUrl makes the whole result null.
                        // getBytes uses the platform default charset.
                        mediaId = AppEncryption.sha1(videoObject.getString(MEDIA_URL_KEY).getBytes());
                    }
                    if (videoObject.has(CACHE_MEDIA_EXPIRY_KEY)) {
                        // Read with getInt although the field is a long.
                        cacheMediaExpiry = videoObject.getInt(CACHE_MEDIA_EXPIRY_KEY);
                    }
                    // String concatenation prints an absent progress array as null.
                    AppLog.d("", AppFileEncryption.I("") + mediaProgress25Urls + AppFileEncryption.I("") + mediaProgress50Urls + AppFileEncryption.I("") + mediaProgress75Urls);
                }
                //construct ad
                AppAd ad = new AppAd();
                // The ad is created only after every value has parsed, so a JSONException never
                // leaves a half-filled AppAd for the caller.
                ad.setWidth(width);
                ad.setHeight(height);
                ad.setFullScreen(fullScreen);
                ad.setPositionX(positionX);
                ad.setPositionY(positionY);
                ad.setMaskAlpha(maskAlpha);
                // jsonArrayToArrayList never returns null, so every list set through it is
                // non-null, even when its array was absent.
                ad.setCloseTrackingUrls(jsonArrayToArrayList(closeTrackingUrlsArray));
                ad.setClickTrackingUrls(jsonArrayToArrayList(clickTrackingUrlsArray));
                ad.setHtml(html);
                // Tied to mediaUrl; a video object carrying only mediaId still gives isVideo()
                // false.
                ad.setVideo(mediaUrl != null);
                ad.setCache(cache);
                // Uses the expiry parsed before the main try, or 259200.
                ad.setCacheExpiry(expiry);
                ad.setAllowSkip(allowSkip);
                ad.setAutoPlay(autoPlay);
                ad.setKeepAspectRatio(keepAspectRatio);
                ad.setOrientation(orientation);
                ad.setMediaUrl(mediaUrl);
                // No local copy of the media exists at parse time; setMediaLocalPath fills this in
                // later.
                ad.setMediaLocalPath(null);
                ad.setBackgroundHtml(backgroundHtml);
                ad.setStartingHtml(startingHtml);
                ad.setOverlayHtml(overlayHtml);
                ad.setEndingHtml(endingHtml);
                ad.setInvitationHtml(invitationHtml);
                // 0 until a caller records a time with setTimeStamp.
                ad.setTimeStamp(0);
                ad.setMediaStartUrls(jsonArrayToArrayList(mediaStartUrls));
                ad.setMediaEndUrls(jsonArrayToArrayList(mediaEndUrls));
                ad.setMediaSkipUrls(jsonArrayToArrayList(mediaSkipUrls));
                ad.setMediaReplayUrls(jsonArrayToArrayList(mediaReplayUrls));
                ad.setMediaMuteUrls(jsonArrayToArrayList(mediaMuteUrls));
                ad.setMediaUnmuteUrls(jsonArrayToArrayList(mediaUnmuteUrls));
                ad.setMediaPauseUrls(jsonArrayToArrayList(mediaPauseUrls));
                ad.setMediaResumeUrls(jsonArrayToArrayList(mediaResumeUrls));
                ad.setMediaFullscreenUrls(jsonArrayToArrayList(mediaFullScreenUrls));
                ad.setMediaExitFullscreenUrls(jsonArrayToArrayList(mediaExitFullScreenUrls));
                ad.setMediaAcceptInvitationUrls(jsonArrayToArrayList(mediaAcceptInvitationUrls));
                // The progress lists go through the same null-to-empty conversion, which toString
                // depends on.
                ad.setMediaProgress25Urls(jsonArrayToArrayList(mediaProgress25Urls));
                ad.setMediaProgress50Urls(jsonArrayToArrayList(mediaProgress50Urls));
                ad.setMediaProgress75Urls(jsonArrayToArrayList(mediaProgress75Urls));
                ad.setRewardNotifierPercent(rewardNotifierPercent);
                ad.setMediaId(mediaId);
                ad.setMediaExpiry(cacheMediaExpiry);
                ad.setDisplayOnComplete(displayOnComplete);
                ad.setMarketplaceAppId(marketplaceAppId);
                ad.setOpenNative(openNative);
                ad.setResourceUrl(resourceUrl);
                ad.setCloseDelay(closeDelay);
                ad.setClosePosition(closePosition);
                ad.setCloseSize(closeSize);
                ad.setAppDetectedAutoOpen(appDetectedAutoOpen);
                ad.setAppDetectedTimeWindow(appDetectedTime);
                ad.setAppDetectedTrackingUrl(appDetectedUrl);
                // htmlUrls and impressionUrls may be null here, unlike the lists set above.
                ad.setHtmlResourceUrls(htmlUrls);
                ad.setImpressionUrls(impressionUrls);
                // Records the SDK version in effect when this ad was parsed.
                ad.setSdkVersion(AppConstants.getSdkVersion());
                ad.setAllowRewardNotifier(allowRewardNotifier);
                return ad;
            } catch (JSONException ex) {
                // Logs the parse error; the caller sees only a null result.
                AppLog.e("", AppFileEncryption.I("") + ex);
                return null;
            }
        }
    }

    /**
     * Given a JSONArray object, returns a regular ArrayList
     * If JSonArray is null, will return empty ArrayList
     */
    public static ArrayList<String> jsonArrayToArrayList(JSONArray array) {
        // A new list on every call; a null or empty array yields it empty.
        ArrayList<String> retArray = new ArrayList<String>();
        if (array != null && array.length() != 0) {
            for (int index = 0; index < array.length(); index++) {
                try {
                    // Entries that getString rejects are skipped, so the result can be shorter
                    // than the array and later entries move down.
                    retArray.add(array.getString(index));
                } catch (Exception ex) {
                    //do nothing
                }
            }
        }
        return retArray;
    }

    /**
     * Unscrambles input string by XOR-ing its characters with alternating keys
     */
    public static String unscramble(String input) {
        //little scrambling
        int len = input.length();
        // Same length as the input; an empty input returns an empty string, and a null input
        // throws NullPointerException at length().
        char[] chars = new char[len];
        // Walks back from the last character two positions per pass: the index-- inside the store
        // below and the loop's own decrement.
        for (int index = len - 1; index >= 0; index--) {
            char a = input.charAt(index);
            // The last character, and every second one counting back from it, is XORed with 0x58;
            // the others use 0x2D. With length 4, positions 3 and 1 use 0x58 and 2 and 0 use 0x2D.
            // With length 3, positions 2 and 0 use 0x58 and 1 uses 0x2D.
            chars[index--] = (char) (a ^ 0x58);
            // For odd lengths the index reaches -1 after the 0x58 step, so the pass stops before
            // reading position -1.
            if (index < 0) {
                break;
            }
            a = input.charAt(index);
            chars[index] = (char) (a ^ 0x2D);
        }
        // The keys depend only on position and length, so applying unscramble twice gives back the
        // input.
        String retVal = new String(chars);
        return retVal;
    }

    /**
     * 0 after parsing when the key is absent, else the raw integer.
     */
    public int getAllowRewardNotifier() {
        return allowRewardNotifier;
    }

    /**
     * Getter of allowSkip
     */
    public int getAllowSkip() {
        // Raw integer from the video object, 0 by default.
        return allowSkip;
    }

    /**
     * Specifies application detected time window
     */
    public int getAppDetectedTimeWindow() {
        // 2592000 after parsing when the JSON gave no window.
        return appDetectedTimeWindow;
    }

    /**
     * Specifies application detected tracking url
     */
    public String getAppDetectedTrackingUrl() {
        // "" rather than null when the JSON lacked the key.
        return appDetectedTrackingUrl;
    }

    /**
     * Getter of backgroundHtml
     */
    public String getBackgroundHtml() {
        // null unless the video object supplied backgroundHtml.
        return backgroundHtml;
    }

    /**
     * Getter of cache - how the ads is gonna be cached
     */
    public int getCache() {
        // Not limited to the three CACHE_ constants, since parsing stores any integer.
        return cache;
    }

    /**
     * Getter of cacheExpiry - how long the cache should be valid
     */
    public long getCacheExpiry() {
        // 259200 unless the JSON gave expiry.
        return cacheExpiry;
    }

    /**
     * Getter of clickTrackingUrl - the clickTracking url of this ad
     */
    public ArrayList<String> getClickTrackingUrls() {
        // Returns the stored list itself, so a caller's changes alter this ad.
        return clickTrackingUrls;
    }

    public int getCloseDelay() {
        // 0 when the JSON lacked closeDelay.
        return closeDelay;
    }

    public int getClosePosition() {
        // 0 when the JSON lacked closePosition.
        return closePosition;
    }

    public int getCloseSize() {
        // 30 when the JSON lacked closeSize.
        return closeSize;
    }

    /**
     * Getter of closeTrackingUrl - the closeTracking url of this ad
     */
    public ArrayList<String> getCloseTrackingUrls() {
        // Returns the stored list itself; not null for ads built by createWithJsonData.
        return closeTrackingUrls;
    }

    /**
     * Getter of endingHtml
     */
    public String getEndingHtml() {
        return endingHtml;
    }

    /**
     * Getter of height
     */
    public int getHeight() {
        // 0 when its key is absent.
        return height;
    }

    public String getHtml() {
        // "" when the JSON had no html.
        return html;
    }

    public List<Triple<URL, String, String>> getHtmlResourceUrls() {
        // null when the JSON lacked the key and on any deserialized AppAd, because the field is
        // transient.
        return htmlResourceUrls;
    }

    public List<String> getImpressionUrls() {
        // Can be null, unlike the ArrayList getters, for ads parsed without impressionUrls.
        return impressionUrls;
    }

    /**
     * Getter of invitationHtml
     */
    public String getInvitationHtml() {
        return invitationHtml;
    }

    /**
     * Getter of marketplaceAppId
     */
    public String getMarketplaceAppId() {
        // null when the JSON lacked marketplaceAppId.
        return marketplaceAppId;
    }

    /**
     * Getter of maskAlpha - how faded should the mask be
     */
    public float getMaskAlpha() {
        // 0.5 when parsing found no string value.
        return maskAlpha;
    }

    /**
     * Getter of mediaAcceptInvitationUrls
     */
    public ArrayList<String> getMediaAcceptInvitationUrls() {
        return mediaAcceptInvitationUrls;
    }

    /**
     * Getter of mediaEndUrls
     */
    public ArrayList<String> getMediaEndUrls() {
        // Empty, not null, for parsed ads whose video object lacked the array.
        return mediaEndUrls;
    }

    /**
     * Getter of mediaExitFullscreenUrls
     */
    public ArrayList<String> getMediaExitFullscreenUrls() {
        return mediaExitFullscreenUrls;
    }

    public long getMediaExpiry() {
        // Kept apart from getCacheExpiry; 0 unless the video object gave mediaExpiry.
        return mediaExpiry;
    }

    public void setMediaExpiry(long mediaExpiry) {
        this.mediaExpiry = mediaExpiry;
    }

    /**
     * Getter of mediaFullscreenUrls
     */
    public ArrayList<String> getMediaFullscreenUrls() {
        return mediaFullscreenUrls;
    }

    public String getMediaId() {
        // null for ads without a video object.
        return mediaId;
    }

    public String getMediaLocalPath() {
        // null until setMediaLocalPath is called.
        return mediaLocalPath;
    }

    /**
     * Getter of mediaMuteUrls
     */
    public ArrayList<String> getMediaMuteUrls() {
        return mediaMuteUrls;
    }

    /**
     * Getter of mediaPauseUrls
     */
    public ArrayList<String> getMediaPauseUrls() {
        return mediaPauseUrls;
    }

    public ArrayList<String> getMediaProgress25Urls() {
        // Empty rather than null for parsed ads whose video object lacked the array.
        return mediaProgress25Urls;
    }

    public ArrayList<String> getMediaProgress50Urls() {
        return mediaProgress50Urls;
    }

    public ArrayList<String> getMediaProgress75Urls() {
        return mediaProgress75Urls;
    }

    /**
     * Getter of mediaReplayUrls
     */
    public ArrayList<String> getMediaReplayUrls() {
        return mediaReplayUrls;
    }

    /**
     * Getter of mediaResumeUrls
     */
    public ArrayList<String> getMediaResumeUrls() {
        return mediaResumeUrls;
    }

    /**
     * Getter of mediaSkipUrls
     */
    public ArrayList<String> getMediaSkipUrls() {
        return mediaSkipUrls;
    }

    /**
     * Getter of mediaStartUrls
     */
    public ArrayList<String> getMediaStartUrls() {
        return mediaStartUrls;
    }

    /**
     * Getter of mediaUnmuteUrls
     */
    public ArrayList<String> getMediaUnmuteUrls() {
        return mediaUnmuteUrls;
    }

    /**
     * Getter of mediaUrl
     */
    public String getMediaUrl() {
        // For parsed ads this is non-null exactly when isVideo() is true.
        return mediaUrl;
    }

    /**
     * Getter of orientation
     */
    public int getOrientation() {
        // Read from the top level, 0 by default.
        return orientation;
    }

    /**
     * Getter of overlayHtml
     */
    public String getOverlayHtml() {
        return overlayHtml;
    }

    /**
     * Getter of positionX
     */
    public int getPositionX() {
        return positionX;
    }

    /**
     * Getter of positionY
     */
    public int getPositionY() {
        return positionY;
    }

    public String getResourceUrl() {
        // null when the JSON lacked resourceUrl.
        return resourceUrl;
    }

    /**
     * Getter of rewardNotifierPercent
     */
    public int getRewardNotifierPercent() {
        // 100 when the video object gave no value.
        return rewardNotifierPercent;
    }

    public String getSdkVersion() {
        // The version stamped at parse time, which may differ from the running SDK for a restored
        // ad.
        return sdkVersion;
    }

    /**
     * Getter of startingHtml
     */
    public String getStartingHtml() {
        return startingHtml;
    }

    public long getTimeStamp() {
        // 0 until setTimeStamp is called.
        return timeStamp;
    }

    /**
     * Getter of width
     */
    public int getWidth() {
        return width;
    }

    public boolean isAppDetectedAutoOpen() {
        // True only when appDetectedOpen was 1.
        return appDetectedAutoOpen;
    }

    /**
     * Getter of autoPlay - whether the video would start playing upon load
     */
    public boolean isAutoPlay() {
        // Defaults to true when parsing; only an explicit value other than 1 turns it off.
        return autoPlay;
    }

    public boolean isDisplayOnComplete() {
        // True only when displayOnComplete was 1.
        return displayOnComplete;
    }

    /**
     * Getter of fullScreen - whether this is gonna take up the whole width of the phone
     */
    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Getter of keepAspectRatio
     */
    public boolean isKeepAspectRatio() {
        // Defaults to true when parsing, like autoPlay.
        return keepAspectRatio;
    }

    public boolean isOpenNative() {
        // True only when clickOpenNative was 1.
        return openNative;
    }

    public boolean isVideo() {
        // Reflects the stored flag, not the current mediaUrl.
        return video;
    }

    /**
     * Setter of allowRewardNotifier
     */
    public void setAllowRewardNotifier(int allowRewardNotifier) {
        this.allowRewardNotifier = allowRewardNotifier;
    }

    /**
     * Setter of allowSkip
     */
    public void setAllowSkip(int allowSkip) {
        this.allowSkip = allowSkip;
    }

    /**
     * Specifies whether the ad opens automatically on application detection
     */
    public void setAppDetectedAutoOpen(boolean appDetectedAutoOpen) {
        this.appDetectedAutoOpen = appDetectedAutoOpen;
    }

    /**
     * Specifies application detected time window
     */
    public void setAppDetectedTimeWindow(int appDetectedTimeWindow) {
        this.appDetectedTimeWindow = appDetectedTimeWindow;
    }

    /**
     * Specifies application detected tracking url
     */
    public void setAppDetectedTrackingUrl(String appDetectedTrackingUrl) {
        this.appDetectedTrackingUrl = appDetectedTrackingUrl;
    }

    /**
     * Setter of autoPlay
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Setter of backgroundHtml
     */
    public void setBackgroundHtml(String backgroundHtml) {
        this.backgroundHtml = backgroundHtml;
    }

    /**
     * Setter of cache - indicates how to cache the ad
     */
    public void setCache(int cache) {
        // Stores the value without checking it against the CACHE_ constants.
        this.cache = cache;
    }

    /**
     * Setter of cacheExpiry - indicates for how long the cache should be valid
     */
    public void setCacheExpiry(long cacheExpiry) {
        // Overrides the 259200 field default.
        this.cacheExpiry = cacheExpiry;
    }

    /**
     * Setter of clickTrackingUrl - the clickTracking url of this ad
     */
    public void setClickTrackingUrls(ArrayList<String> clickTrackingUrls) {
        this.clickTrackingUrls = clickTrackingUrls;
    }

    public void setCloseDelay(int closeDelay) {
        this.closeDelay = closeDelay;
    }

    public void setClosePosition(int closePosition) {
        this.closePosition = closePosition;
    }

    public void setCloseSize(int closeSize) {
        this.closeSize = closeSize;
    }

    /**
     * Setter of closeTrackingUrl - the closeTracking url of this ad
     */
    public void setCloseTrackingUrls(ArrayList<String> closeTrackingUrls) {
        this.closeTrackingUrls = closeTrackingUrls;
    }

    public void setDisplayOnComplete(boolean displayOnComplete) {
        this.displayOnComplete = displayOnComplete;
    }

    /**
     * Setter of endingHtml
     */
    public void setEndingHtml(String endingHtml) {
        this.endingHtml = endingHtml;
    }

    /**
     * Setter of fullScreen - whether this is gonna take up the whole width of the phone
     */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /**
     * Setter of height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public void setHtmlResourceUrls(List<Triple<URL, String, String>> htmlResourceUrls) {
        // Stores the list reference itself; it is lost when the ad is serialized.
        this.htmlResourceUrls = htmlResourceUrls;
    }

    public void setImpressionUrls(List<String> impressionUrls) {
        // Accepts null, which getImpressionUrls then returns.
        this.impressionUrls = impressionUrls;
    }

    /**
     * Setter of invitationHtml
     */
    public void setInvitationHtml(String invitationHtml) {
        this.invitationHtml = invitationHtml;
    }

    /**
     * Setter of keepAspectRatio
     */
    public void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public void setMarketplaceAppId(String marketplaceAppId) {
        this.marketplaceAppId = marketplaceAppId;
    }

    /**
     * Setter of maskAlpha - how opaque should the mask be
     */
    public void setMaskAlpha(float maskAlpha) {
        this.maskAlpha = maskAlpha;
    }

    /**
     * Setter of mediaAcceptInvitationUrls
     */
    public void setMediaAcceptInvitationUrls(ArrayList<String> mediaAcceptInvitationUrls) {
        this.mediaAcceptInvitationUrls = mediaAcceptInvitationUrls;
    }

    /**
     * Setter of mediaEndUrls
     */
    public void setMediaEndUrls(ArrayList<String> mediaEndUrls) {
        this.mediaEndUrls = mediaEndUrls;
    }

    /**
     * Setter of mediaExitFullscreenUrls
     */
    public void setMediaExitFullscreenUrls(ArrayList<String> mediaExitFullscreenUrls) {
        this.mediaExitFullscreenUrls = mediaExitFullscreenUrls;
    }

    /**
     * Setter of mediaFullscreenUrls
     */
    public void setMediaFullscreenUrls(ArrayList<String> mediaFullscreenUrls) {
        this.mediaFullscreenUrls = mediaFullscreenUrls;
    }

    public void setMediaId(String mediaId) {
        // Not recomputed from mediaUrl; parsing derives it once.
        this.mediaId = mediaId;
    }

    public void setMediaLocalPath(String mediaLocalPath) {
        // The only place in this class where the local media path is set.
        this.mediaLocalPath = mediaLocalPath;
    }

    /**
     * Setter of mediaMuteUrls
     */
    public void setMediaMuteUrls(ArrayList<String> mediaMuteUrls) {
        this.mediaMuteUrls = mediaMuteUrls;
    }

    /**
     * Setter of mediaPauseUrls
     */
    public void setMediaPauseUrls(ArrayList<String> mediaPauseUrls) {
        this.mediaPauseUrls = mediaPauseUrls;
    }

    public void setMediaProgress25Urls(ArrayList<String> mediaProgress25Urls) {
        this.mediaProgress25Urls = mediaProgress25Urls;
    }

    public void setMediaProgress50Urls(ArrayList<String> mediaProgress50Urls) {
        this.mediaProgress50Urls = mediaProgress50Urls;
    }

    public void setMediaProgress75Urls(ArrayList<String> mediaProgress75Urls) {
        // toString calls toString() on this list, so passing null makes toString throw.
        this.mediaProgress75Urls = mediaProgress75Urls;
    }

    /**
     * Setter of mediaReplayUrls
     */
    public void setMediaReplayUrls(ArrayList<String> mediaReplayUrls) {
        this.mediaReplayUrls = mediaReplayUrls;
    }

    /**
     * Setter of mediaResumeUrls
     */
    public void setMediaResumeUrls(ArrayList<String> mediaResumeUrls) {
        this.mediaResumeUrls = mediaResumeUrls;
    }

    /**
     * Setter of mediaSkipUrls
     */
    public void setMediaSkipUrls(ArrayList<String> mediaSkipUrls) {
        this.mediaSkipUrls = mediaSkipUrls;
    }

    /**
     * Setter of mediaStartUrls
     */
    public void setMediaStartUrls(ArrayList<String> mediaStartUrls) {
        this.mediaStartUrls = mediaStartUrls;
    }

    /**
     * Setter of mediaUnmuteUrls
     */
    public void setMediaUnmuteUrls(ArrayList<String> mediaUnmuteUrls) {
        this.mediaUnmuteUrls = mediaUnmuteUrls;
    }

    /**
     * Setter of mediaUrl
     */
    public void setMediaUrl(String mediaUrl) {
        // Does not update video or mediaId; callers that change the URL must set those too to keep
        // them consistent.
        this.mediaUrl = mediaUrl;
    }

    public void setOpenNative(boolean openNative) {
        this.openNative = openNative;
    }

    /**
     * Setter of orientation
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Setter of overlayHtml
     */
    public void setOverlayHtml(String overlayHtml) {
        this.overlayHtml = overlayHtml;
    }

    /**
     * Setter of positionX
     */
    public void setPositionX(int posX) {
        this.positionX = posX;
    }

    /**
     * Setter of positionY
     */
    public void setPositionY(int posY) {
        this.positionY = posY;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    /**
     * Setter of rewardNotifierPercent
     */
    public void setRewardNotifierPercent(int rewardNotifier) {
        this.rewardNotifierPercent = rewardNotifier;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    /**
     * Setter of startingHtml
     */
    public void setStartingHtml(String startingHtml) {
        this.startingHtml = startingHtml;
    }

    public void setTimeStamp(long timeStamp) {
        // No check; any long is kept.
        this.timeStamp = timeStamp;
    }

    public void setVideo(boolean video) {
        // Independent of mediaUrl once parsing is over.
        this.video = video;
    }

    /**
     * Setter of width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        // Each value is preceded by a label string from AppFileEncryption.I.
        StringBuilder coreBuilder = new StringBuilder(AppFileEncryption.I("")).append(width);
        coreBuilder.append(AppFileEncryption.I("")).append(height);
        coreBuilder.append(AppFileEncryption.I("")).append(positionX);
        coreBuilder.append(AppFileEncryption.I("")).append(positionY);
        coreBuilder.append(AppFileEncryption.I("")).append(fullScreen);
        coreBuilder.append(AppFileEncryption.I("")).append(maskAlpha);
        coreBuilder.append(AppFileEncryption.I("")).append(cacheExpiry);
        // append(Object) prints a null list as "null", unlike the explicit toString() calls below.
        coreBuilder.append(AppFileEncryption.I("")).append(closeTrackingUrls);
        coreBuilder.append(AppFileEncryption.I("")).append(clickTrackingUrls);
        coreBuilder.append(AppFileEncryption.I("")).append(cacheExpiry);
        coreBuilder.append(AppFileEncryption.I("")).append(timeStamp);
        coreBuilder.append(AppFileEncryption.I("")).append(html);
        // The explicit toString() calls from here on throw NullPointerException if any of these
        // lists is null; createWithJsonData sets them all to non-null lists.
        coreBuilder.append(AppFileEncryption.I("")).append(mediaProgress25Urls.toString());
        coreBuilder.append(AppFileEncryption.I("")).append(mediaProgress50Urls.toString());
        coreBuilder.append(AppFileEncryption.I("")).append(mediaProgress75Urls.toString());
        coreBuilder.append(AppFileEncryption.I("")).append(mediaMuteUrls.toString());
        coreBuilder.append(AppFileEncryption.I("")).append(mediaUnmuteUrls.toString());
        coreBuilder.append(AppFileEncryption.I("")).append(mediaFullscreenUrls.toString());
        coreBuilder.append(AppFileEncryption.I("")).append(mediaExitFullscreenUrls.toString());
        coreBuilder.append(AppFileEncryption.I("")).append(mediaAcceptInvitationUrls.toString());
        coreBuilder.append(AppFileEncryption.I("")).append(mediaPauseUrls.toString());
        coreBuilder.append(AppFileEncryption.I("")).append(mediaResumeUrls.toString());
        return coreBuilder.toString();
    }
}
