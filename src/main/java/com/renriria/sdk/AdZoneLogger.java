package com.renriria.sdk;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * What:            Internal logging wrapper. Integrate with console.log.
 */
public class AdZoneLogger {

    // Private Properties
    private static final AdZoneLogger sharedInstance = new AdZoneLogger();

    // Private Constructor
    private AdZoneLogger(){

    }

    // Shared Accessor
    public static AdZoneLogger sharedLogger(){
        return sharedInstance;
    }

    // Get Effective Log Level - Compare Group & Global Log Level
    ELogLevel getEffectiveLogLevel(String group){
        // Get Global Log Level
        ELogLevel effectiveLevel = AdZoneConfigurations.sharedConfigurations().getGlobalLogLevel();

        // Get Group Log Level
        ELogLevel groupLogLevel = AdZoneConfigurations.sharedConfigurations().getRegisteredGroupLogLevel(group);

        // Set The Effective Level
        if(groupLogLevel != null && groupLogLevel.getIntValue() > effectiveLevel.getIntValue()){
            effectiveLevel = groupLogLevel;
        }

        return effectiveLevel;
    }

    // Standardized Log Formatting Method
    String formatMessage(ELogLevel logLevel, String tag, String message) {
        // Returns null when the tag or message is empty, the level is null, or the level is
        // filtered out. Callers treat null as "don't log".
        String result = null;

        // Validate Group & Message Non-Empty
        if(!hasContent(tag, message) || logLevel == null){
            return result;
        }

        // Get Effective Level
        ELogLevel effectiveLevel = getEffectiveLogLevel(tag);
        // A message passes when its level's int value is at most the effective level's. The output
        // looks like "[LEVEL - tag] message".
        if(logLevel.getIntValue() <= effectiveLevel.getIntValue()){
            result = String.format("[%s - %s] %s", logLevel.toString(), tag, message);
        }

        return result;
    }

    // Utility Method To Confirm That Both Tag & Message Are Non-Empty
    boolean hasContent(String tag, String message){
        return !TextUtils.isEmpty(tag) && !TextUtils.isEmpty(message);
    }

    // Notifies Registered Console Log Callback With Inputs Provided (if such a callback exists)
    void notifyConsoleCallback(String logLevel, String message){
        // Validate Inputs
        if(!hasContent(logLevel, message)){
            return;
        }

        // Load Previously Registered Console Log Callback If it Exists
        Handler.Callback consoleLogCallback = AdZoneConfigurations.sharedConfigurations().getRegisteredCallback("privateCallbacks.consoleLogCallback");
        if(consoleLogCallback != null){
            // Build Message Object & Execute Log Callback
            HashMap<String,String> dataHashMap = new HashMap<String,String>();
            dataHashMap.put("level",   logLevel);  //dict.level
            dataHashMap.put("message", message); //dict.message
            Message msg = new Message();
            msg.obj = dataHashMap;
            consoleLogCallback.handleMessage(msg);
        }
    }

    // Debug
    public void debug(String tag, String message){
        // The tag is used for filtering, but Android's log receives the fixed tag "AdZone" here.
        // The other levels pass the tag through.
        String formattedMessage = this.formatMessage(ELogLevel.DEBUG, tag, message);

        if(!TextUtils.isEmpty(formattedMessage)){
            // Notify Console Callback
            this.notifyConsoleCallback(ELogLevel.DEBUG.toString(), formattedMessage);

            // Use Android Logger
            Log.d("AdZone", formattedMessage);
        }
    }

    // Error
    public void error(String tag, String message){
        String formattedMessage = this.formatMessage(ELogLevel.ERROR, tag, message);

        if(!TextUtils.isEmpty(formattedMessage)){
            // Notify Console Callback
            this.notifyConsoleCallback(ELogLevel.ERROR.toString(), formattedMessage);

            // Use Android Logger
            Log.e(tag, formattedMessage);
        }
    }

    // Info
    public void info(String tag, String message){
        String formattedMessage = this.formatMessage(ELogLevel.INFO, tag, message);

        if(!TextUtils.isEmpty(formattedMessage)){
            // Notify Console Callback
            this.notifyConsoleCallback(ELogLevel.INFO.toString(), formattedMessage);

            // Use Android Logger
            Log.i(tag, formattedMessage);
        }
    }

    // Log
    public void log(String tag, String message){
        String formattedMessage = this.formatMessage(ELogLevel.LOG, tag, message);

        if(!TextUtils.isEmpty(formattedMessage)){
            // Notify Console Callback
            this.notifyConsoleCallback(ELogLevel.LOG.toString(), formattedMessage);

            // Use Android Logger
            Log.v(tag, formattedMessage);
        }
    }

    // Warning
    public void warning(String tag, String message){
        String formattedMessage = this.formatMessage(ELogLevel.WARNING, tag, message);

        if(!TextUtils.isEmpty(formattedMessage)){
            // Notify Console Callback
            this.notifyConsoleCallback(ELogLevel.WARNING.toString(), formattedMessage);

            // Use Android Logger
            Log.w(tag, formattedMessage);
        }
    }
}
