package com.renriria.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public class FMSDKUtils
{

    /**
     * All members are static, so the class is not meant to be instantiated.
     */
    private FMSDKUtils() { };

    /**
     * Method is used to check whether input bitmask has flag<br>
     *
     * @param int bitmaskValue
     * @param int flagToCheck
     * @throws None
     * @return bool
     */
    public static boolean bitMaskHasFlag(int bitmaskValue, int flagToCheck)
    {
        // This is true if any bit of flagToCheck is set. A flag of 0 always gives false, and with
        // a multi-bit flag one matching bit is enough.
        return (bitmaskValue & flagToCheck) != 0;
    }

    /**
     * This method is used to convert to Dips. The value is divided by the display density and rounded.
     *
     * @param int value
     * @param displayMetrics dMetrics
     * @return int
     */
    public static int convertToDips(int px, DisplayMetrics dMetrics)
    {
        if (dMetrics != null)
        {
            // The result is rounded to the nearest value, for example 75 px at density 2.0 gives
            // 37.5 + 0.5, which becomes 38 dp.
            return (int) (px / dMetrics.density + 0.5f);
        }
        // Without display metrics the value is returned unchanged.
        return px;
    }

    /**
     * This method is used to convert to Pixels. The value is multiplied by the display density and truncated.
     *
     * @param int value
     * @param displayMetrics dMetrics
     * @return int
     */
    public static int convertToPixels(int dips, DisplayMetrics dMetrics)
    {
        if (dMetrics != null)
        {
            // The result is truncated, for example 50 dp at density 1.33 gives 66.5, which becomes
            // 66 px.
            return (int) (dips * dMetrics.density);
        }
        return dips;
    }


    public static String getVersion() {
        return "1.2.1";
    }

    /**
     * This method is used to check network availability
     *
     * @param Context context
     * @return boolean
     */
    public static boolean isNetworkAvailable(Context context)
    {
        if (context == null)
        {
            return false;
        } else
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This is false when there is no active network, or when that network is not
            // connected.
            NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
            if (ni != null && ni.isConnected())
            {
                return true;
            }
        }
        return false;
    }
}
