package com.renriria.sdk;

import android.content.Context;
import android.webkit.ValueCallback;

public class IDFA {
    private static String identifier = "00000000-0000-0000-0000-000000000000";
    private static boolean initialized = false;

    private IDFA(){};

    /**
     * Stores the received advertising identifier and reports the result to the callback.
     *
     * @param  idValue the received identifier
     * @param  callback receives whether an identifier was stored
     * @return None
     */
    private static void storeIdentifier(String idValue, ValueCallback<Boolean> callback){
        // A null or empty id leaves the stored identifier unchanged. The initialized flag is
        // cleared so that init can be tried again.
        if (idValue == null || idValue.equals(""))
        {
            initialized = false;
            // The callback is invoked without a null check.
            callback.onReceiveValue(false);
            return;
        }
        identifier = idValue;
        callback.onReceiveValue(true);
    }

    /**
     * Method for retrieving identifier
     *
     * @param  None
     * @return String
     */
    public static String get() {
        // This returns the initial value until a non-empty identifier has been stored.
        return identifier;
    }

    /**
     * Method for init AdvertisingIdentifier
     *
     * @param  context the android context used to fetch the identifier
     * @param  callback receives whether an identifier was stored
     * @return None
     */
    public static void init(Context context, final ValueCallback<Boolean> callback) {
        // The flag is set before the task starts, so repeated calls during a fetch are ignored and
        // their callbacks are never invoked.
        if (initialized == false && context != null) {
            initialized = true;
            new AdvertisingIdTask(context, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    onIdentifierReceived(value);
                }

                private void onIdentifierReceived(String idValue){
                    IDFA.storeIdentifier(idValue, callback);
                }
            }
            ).execute();

        }
    }

    /**
     * It will returned if identifier initialized
     *
     * @param  None
     * @return boolean
     */
    public static boolean isInitialized() {
        // This is true from the start of a fetch, not only after an identifier was stored.
        return initialized;
    }
};
