package com.renriria.sdk;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What:    AdZone - Static class & entry point for AdZone SDK
 */
public abstract class AdZone {
    /**
     * Keys are identifier.hashCode(), so a later registration whose identifier has an equal hash
     * replaces the earlier entry. Weak references let requests be collected while still listed
     * here.
     */
    private static SparseArray<WeakReference<AdRequest>> requestMap = new SparseArray<WeakReference<AdRequest>>();
    private static String host;
    private static String path = null;
    private static String userAgent;

    /**
     * notifyIfReady reports success only when the first three flags are true and initFailed is
     * false.
     */
    private static Boolean networkAvailable = false;
    private static Boolean idfaReady = false;
    private static Boolean initFailed = false;
    private static Boolean resourcesValid = false;

    //Get Version Function
    public static String getVersion(){
        return FMSDKUtils.getVersion();
    }

    // Entry point to AdZone SDK
    public static void Start(@NotNull final Application application,
                             @NonNull final InitializationListener listener,
                             final @Nullable Map<String, Object> initParams){

        // A new Start clears an earlier failure, so that it reports again.
        initFailed = false;

        // Register the init log group at INFO level
        AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel("AdZoneSDKInit", ELogLevel.INFO);

        // This is logged before the null check below, so string concatenation prints "null" for a
        // missing application.
        AdZoneLogger.sharedLogger().info("AdZoneSDKInit", "Initializing AdZone: v" + getVersion());

        // Confirm that we have an application context
        AdZoneLogger.sharedLogger().info("AdZoneSDKInit", "Attaching to " + application);
        // On this path no flag is touched and only the listener hears of the failure.
        if (application == null) {
            if(listener != null) {
                listener.onFailure(AdZoneError.E_30101);
            }

            return;
        }

        // Load host & userAgent info for later use
        loadHostConfig(application.getApplicationContext());

        // Initialize our IDFA
        IDFA.init(application, new ValueCallback<Boolean>() {
            // Success can be reported from here or from the final notifyIfReady in Start, by
            // whichever call first sees every flag set. An early callback finds resourcesValid
            // still false and does nothing. Without an advertising id Start fails with E_30000,
            // unless it has already reported another failure.
            public void onIdfaReady(Boolean canLoadAd) {
                idfaReady = canLoadAd;

                if (!idfaReady && !initFailed) {
                    initFailed = true;
                    if (listener != null) {
                        listener.onFailure(AdZoneError.E_30000);
                    }
                }

                notifyIfReady(listener);
            }

            @Override
            public void onReceiveValue(Boolean value) {
                onIdfaReady(value);
            }
        });

        // Network state is sampled once for init. Each ad request checks it again in
        // checkPreconditions.
        networkAvailable = FMSDKUtils.isNetworkAvailable(application);

        if (application.getResources().getBoolean(R.bool.is_tablet)) {
            AdZoneLogger.sharedLogger().debug("AdZone", "Detected a tablet");
        } else {
            AdZoneLogger.sharedLogger().debug("AdZone", "Detected a phone");
        }


        // Make sure we have wireless data or wifi
        if (!networkAvailable) {
            AdZoneLogger.sharedLogger().error("AdZone", "No internet connection available.");
            // initFailed holds until the next Start, so a later IDFA callback reports nothing.
            initFailed = true;

            if(listener != null) {
                listener.onFailure(AdZoneError.E_30600);
            }

            return;
        }

        // Confirm resource integrity
        if (!validateResources(application.getResources())){
            initFailed = true;

            if (listener != null){
                listener.onFailure(AdZoneError.E_30102);
            }

            return;
        }

        // Initialize configurations
        AdZoneConfigurations.sharedConfigurations().initializeConfig(initParams);

        // Register the request map log group at INFO level
        AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel("AdZoneRequestMap", ELogLevel.INFO);

        // At this point we have confirmed we have an application context, host definition
        // network availability. Now we have to confirm we have an IDFA and then we good.
        notifyIfReady(listener);
    }

    // Interstitial Request
    public static AdRequest Interstitial (@NotNull Context context,
                                          @NotNull String zoneId,
                                          @Nullable AdRequestListener listener){

        // Every failure path returns null after calling the listener with a null request.
        if(!checkPreconditions(context, listener)){
            return null;
        }

        // Remove any unreferenced requests
        AdZone.removeUnreferencedRequests();

        // Create a web view for the request
        WebView webView = new WebView(context);


        // Create request
        InterstitialAdRequest interstitialAdRequest = null;
        // Construction failures are split two ways. UnsupportedOperationException maps to E_30401.
        // Any other exception leaves the request null, which becomes E_30402 below.
        try{
            interstitialAdRequest = new InterstitialAdRequest(webView, zoneId, listener);
        }
        catch(UnsupportedOperationException e){
            if (listener != null) {
                listener.OnFailed(null, AdZoneError.E_30401);
            }
            return null;
        }
        catch(Exception e){
            // Reported below as an internal error
        }

        if (interstitialAdRequest == null) {
            if (listener != null) {
                listener.OnFailed(null, AdZoneError.E_30402);
            }

            return null;
        }

        // The ad is requested only after construction has succeeded.
        interstitialAdRequest.requestAd();
        return interstitialAdRequest;
    }

    // Rewarded Video Request
    public static AdRequest Rewarded (@NotNull Context context,
                                      @NotNull String zoneId,
                                      @Nullable RewardedAdRequestListener listener){
        // Rewarded mirrors Interstitial, with the same error mapping and null-on-failure return.
        if(!checkPreconditions(context, listener)){
            return null;
        }

        // Remove any unreferenced requests
        AdZone.removeUnreferencedRequests();

        // Create a web view for the request
        WebView webView = new WebView(context);

        // Create request
        RewardedAdRequest rewardedAdRequest = null;
        try{
            rewardedAdRequest = new RewardedAdRequest(webView, zoneId, listener);
        }
        catch(UnsupportedOperationException e){
            if (listener != null) {
                listener.OnFailed(null, AdZoneError.E_30401);
            }
            return null;
        }
        catch(Exception e){
            // Reported below as an internal error
        }

        if (rewardedAdRequest == null) {
            if (listener != null) {
                listener.OnFailed(null, AdZoneError.E_30402);
            }

            return null;
        }

        rewardedAdRequest.requestAd();
        return rewardedAdRequest;
    }

    // Expandable Creative Request Creator
    static AdRequest createExpandableRequest(WebView webView, String zoneId, AdRequestListener listener){
        // The null check must come before webView.getContext() below.
        if(webView == null){
            AdZoneLogger.sharedLogger().error("AdZone", AdZoneError.E_30400.toString() + " Empty Webview");
            if (listener != null){
                listener.OnFailed(null, AdZoneError.E_30400);
            }
            return null;
        }

        // Remove any unreferenced requests
        AdZone.removeUnreferencedRequests();

        Context context = webView.getContext();
        if(!checkPreconditions(context, listener)){
            return null;
        }

        AdRequest expandableRequest = null;
        try{
            expandableRequest = new ExpandableAdRequest(webView, zoneId, listener);
        }
        catch(UnsupportedOperationException e){
            if(listener != null){
                listener.OnFailed(null, AdZoneError.E_30401);
            }

            return null;
        }
        catch (Exception e){
            // Reported below as an internal error
        }

        if(expandableRequest == null) {
            if (listener != null) {
                listener.OnFailed(null, AdZoneError.E_30402);
            }
            return null;
        }

        expandableRequest.requestAd();
        return expandableRequest;
    }

    // Request Map Functions
    static AdRequest findRequest(@NonNull String identifier){
        synchronized (AdZone.class) {
            if(identifier == null) {
                return null;
            }

            // This returns null both for an unknown identifier and for a request that has already
            // been garbage collected.
            WeakReference<AdRequest> requestWeakReference = requestMap.get(identifier.hashCode());
            return requestWeakReference == null ? null : requestWeakReference.get();
        }
    }

    static void registerRequest(@NonNull AdRequest adRequest){
        synchronized (AdZone.class) {
            if (adRequest == null) {
                return;
            }

            String identifier = adRequest.getIdentifier();
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Adding request: " + identifier);
            // A put on an existing hash key replaces the previous entry.
            requestMap.put(identifier.hashCode(),  new WeakReference<AdRequest>(adRequest));
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Request map count: " + requestMap.size());
        }
    }

    static void unregisterRequest(@NonNull AdRequest adRequest){
        synchronized (AdZone.class) {
            if (adRequest == null) {
                return;
            }

            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Removing request: " + adRequest.getIdentifier().toString());
            requestMap.remove(adRequest.getIdentifier().hashCode());
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Request map count: " + requestMap.size());
        }
    }

    // Shared properties getters
    static String getHost() {
        return host;
    }
    static String getPath(){
        return path;
    }
    static String getUserAgent() { return userAgent; }


    static void removeUnreferencedRequests(){
        ArrayList<Integer> deadEntries = new ArrayList<>();
        // Dead keys are collected first and removed afterwards. Removing inside this index loop
        // would shift later entries and skip some of them.
        for(int i = 0; i < requestMap.size(); i++) {
            int key = requestMap.keyAt(i);
            WeakReference<AdRequest> requestWeakReference = requestMap.valueAt(i);
            if(requestWeakReference == null || requestWeakReference.get() == null){
                deadEntries.add(key);
            }
        }

        for(int deadEntry : deadEntries){
            AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Removing unreferenced request");
            requestMap.remove(deadEntry);
        }
    }

    // Initialization Functions
    private static boolean checkPreconditions(Context context, AdRequestListener listener){
        // A null context fails before the network check, with E_30400.
        if (context == null){
            AdZoneLogger.sharedLogger().error("AdZone", AdZoneError.E_30400.toString() + " Empty Webview");
            if (listener != null){
                listener.OnFailed(null, AdZoneError.E_30400);
            }

            return false;
        }

        if (!FMSDKUtils.isNetworkAvailable(context)){
            AdZoneLogger.sharedLogger().error("AdZone", AdZoneError.E_30600.toString());
            if (listener != null){
                listener.OnFailed(null, AdZoneError.E_30600);
            }

            return false;
        }

        return true;
    }

    /**
     * This runs only while host is empty, so repeated Start calls keep the first host, path and
     * user agent.
     */
    static void loadHostConfig(@NonNull Context context){

        // Confirm that we have an application context
        if(context == null) {
            return;
        }

        // Only get host and path name if we haven't before
        if (TextUtils.isEmpty(host)) {
            host            = context.getResources().getString(R.string.adZoneHost);
            path            = context.getResources().getString(R.string.adZonePath);
            // A WebView is built only to read the default user agent string. Android requires
            // WebViews to be created on the UI thread.
            WebView webView = new WebView(context);
            userAgent       = webView.getSettings().getUserAgentString();
        }
    }

    /**
     * With a null listener, success is only logged at debug level.
     */
    private static void notifyIfReady(InitializationListener listener){
        // Validate that everything is ready
        if (networkAvailable && idfaReady && resourcesValid && !initFailed) {
            if(listener != null) {
                listener.onSuccess();
            } else {
                AdZoneLogger.sharedLogger().debug("AdZone", "AdZone SDK version " + getVersion() + " initialized.");
            }
        }
    }

    /**
     * resourcesValid is set only when every check below passes. Any failure leaves it false.
     */
    private static boolean validateResources(Resources resources){
        if(resources == null){
            return false;
        }

        // Validate ID's
        if(R.raw.mraid == 0 || R.raw.fm == 0 || R.raw.fm == R.raw.mraid){
            AdZoneLogger.sharedLogger().debug("AdZone", AdZoneError.E_30102 + " IDS Are Invalid");
            return false;
        }

        //Validate Raw Resource accessibility
        InputStream inputStream = resources.openRawResource(R.raw.fm);
        if(inputStream == null) {
            AdZoneLogger.sharedLogger().error("AdZone", AdZoneError.E_30102 + " Raw Resources Are Invalid");
            return false;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            // The stream was only opened to check that it can be read.
        }

        //Validate Strings
        String adZoneHost = resources.getString(R.string.adZoneHost);
        String adZonePath = resources.getString(R.string.adZonePath);
        String clearURLPath = resources.getString(R.string.clearURLPath);
        // The host, path and clear-URL strings must all be non-empty.
        if (adZoneHost.length() == 0 || adZonePath.length() == 0 || clearURLPath.length() == 0) {
            AdZoneLogger.sharedLogger().error("AdZone", AdZoneError.E_30102 + " Strings Are Invalid");
            return false;
        }

        //Validate Drawables
        Drawable closeButton = resources.getDrawable(R.drawable.close_button);
        if(closeButton == null){
            AdZoneLogger.sharedLogger().error("AdZone", AdZoneError.E_30102 + " Close Button is Invalid");
            return false;
        }

        // Set resources to valid
        resourcesValid = true;
        return true;
    }

    //JS Version
    public static String getJSVersionString() {
        return JsVersionInfo.getVersion();
    }
}
