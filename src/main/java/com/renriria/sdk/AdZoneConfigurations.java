/*
 * Holds SDK-wide settings in one shared instance reached through sharedConfigurations: whether web
 * view timers pause when an ad closes, the global log level, named callbacks and per-group log
 * levels. initializeConfig copies from a caller's map only values of the expected type, so a
 * missing or mistyped entry keeps the current value. Callback and group names are lowercased when
 * stored and when looked up, which makes lookups case-insensitive. AdZoneLogger reads the levels
 * held here on every log call.
 */
package com.renriria.sdk;

import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * What:            Internal configurations & log level mapping
 */
public class AdZoneConfigurations {

    // Private Properties
    private static final AdZoneConfigurations sharedInstance = new AdZoneConfigurations();
    private boolean shouldPauseWebViewTimers = false;
    /**
     * Starts at WARNING, while clear sets DEBUG, so the level after clear differs from the level
     * at startup.
     */
    private ELogLevel globalLogLevel = ELogLevel.WARNING;

    // Registered Callbacks & Group Log Levels
    private HashMap<String,Handler.Callback>    callbacks;
    /**
     * Both maps stay null until the first registration and are set back to null by clear, so the
     * getters must handle a null map.
     */
    private HashMap<String,ELogLevel>           groupLogLevels;

    // Constants
    public static final String SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE = "optimization.shouldPauseWebViewTimersOnAdClose";
    public static final String GLOBAL_LOG_LEVEL = "logging.globalLogLevel";

    // Private Constructor
    private AdZoneConfigurations(){

    }

    // Shared Accessor
    public static AdZoneConfigurations sharedConfigurations(){
        return sharedInstance;
    }

    // Clear / Reset
    public void clear(){
        this.callbacks = null;
        this.groupLogLevels = null;
        this.shouldPauseWebViewTimers = false;
        this.globalLogLevel = ELogLevel.DEBUG;
    }

    // Global Log Level
    public ELogLevel getGlobalLogLevel(){
        return this.globalLogLevel;
    }

    // Registered Callback
    public Handler.Callback getRegisteredCallback(String identifier){
        // Gives null when nothing was ever registered or the name is empty;
        // "privateCallbacks.ConsoleLogCallback" finds the entry stored as
        // "privateCallbacks.consoleLogCallback".
        return (this.callbacks == null || TextUtils.isEmpty(identifier)) ? null : this.callbacks.get(identifier.toLowerCase());
    }

    // Registered Group Log Level
    public ELogLevel getRegisteredGroupLogLevel(String group){

        return (this.groupLogLevels == null || TextUtils.isEmpty(group)) ? null : this.groupLogLevels.get(group.toLowerCase());
    }

    // Config Methods
    public void initializeConfig(@Nullable Map<String, Object> config){
        // Handle Null Dictionary
        if(config == null){
            return;
        }

        // Query For Config Values For Each Key & Set Properties
        setShouldPauseWebViewTimers(config.get(SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE));
        // Only an ELogLevel instance is taken; a String such as "DEBUG" is ignored and the level
        // stays as it was.
        setGlobalLogLevel(config.get(GLOBAL_LOG_LEVEL));

        // console.log Call-Back
        registerCallback("privateCallbacks.consoleLogCallback", config.get("privateCallbacks.consoleLogCallback"));
    }

    public boolean needToPauseWebviewTimersOnAdClose() {
        return this.shouldPauseWebViewTimers;
    }

    /**
     * Returns true only when the name is non-empty and cb is a Handler.Callback; an entry already
     * under the same lowercased name is replaced.
     */
    public boolean registerCallback(String identifier, Object cb){
        boolean result = false;

        // Make Sure Identifier & Callback Exist
        if(!TextUtils.isEmpty(identifier) && cb != null && cb instanceof Handler.Callback){
            // Lazy Load callbacks
            if(this.callbacks == null){
                this.callbacks = new HashMap<String,Handler.Callback>();
            }

            // Replace Any Old Entry
            this.callbacks.put(identifier.toLowerCase(), (Handler.Callback)cb);
            result = true;
        }

        return result;
    }

    /**
     * Returns false for an empty group or a null level. The logger uses the higher of this level
     * and the global one, so a group level can only widen what is logged, never narrow it.
     */
    public boolean registerGroupForLogLevel(String group, ELogLevel logLevel){
        boolean result = false;

        // Make Sure Group & Log Level Exist
        if(!TextUtils.isEmpty(group) && logLevel != null){
            // Lazy Load groupLogLevels
            if(this.groupLogLevels == null){
                this.groupLogLevels = new HashMap<String, ELogLevel>();
            }

            // Replace Any Old Entry
            this.groupLogLevels.put(group.toLowerCase(), logLevel);
            result = true;
        }

        return result;
    }

    // Private Property Setters
    private void setShouldPauseWebViewTimers(Object shouldPauseWebViewTimers){
        // Anything other than a Boolean leaves the current flag unchanged; the flag is logged in
        // both cases.
        if(shouldPauseWebViewTimers != null && shouldPauseWebViewTimers instanceof Boolean){
            this.shouldPauseWebViewTimers = (Boolean)shouldPauseWebViewTimers;
        }

        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZone configuration for " + SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE + " set to " + this.shouldPauseWebViewTimers);
    }

    private void setGlobalLogLevel(Object globalLogLevel){
        if(globalLogLevel != null && globalLogLevel instanceof ELogLevel){
            this.globalLogLevel = (ELogLevel)globalLogLevel;
        }

        AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZone configuration for " + GLOBAL_LOG_LEVEL + " set to " + this.globalLogLevel.toString());
    }
}
