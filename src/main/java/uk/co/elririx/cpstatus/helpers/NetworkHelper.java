/*
 * Static queries over the active network: whether it is connected, whether it is wifi or mobile, a
 * rough generation class for mobile, a 1 to 5 strength score and whether background data is
 * allowed. Most methods start from getNetworkInfo, the ConnectivityManager's active NetworkInfo,
 * and treat a null result as not connected. getConnectionStrength scores wifi from the signal
 * level and mobile from the network subtype, falling back on getMobileNetworkClass for subtypes it
 * does not list; getNetworkDescription joins these into one readable line.
 */
package uk.co.elririx.cpstatus.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class NetworkHelper {

    /**
     * Generation bucket returned by getMobileNetworkClass; getName gives the label shown by
     * getNetworkDescription.
     */
    public enum MobileNetworkClass {
        Unknown ("Unknown"),
        _2G ("2G"),
        _3G ("3G"),
        _4G ("4G"),
        _5G ("5G");

        private final String name;

        MobileNetworkClass(String n) {
            name = n;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Strength scale for getConnectionStrength, ordered so isFastConnection can compare with >=;
     * the private UNKNOWN value of -1 falls below all of them.
     */
    public static final int CONNECTION_STRENGTH_POOR = 1;
    public static final int CONNECTION_STRENGTH_FAIR = 2;
    public static final int CONNECTION_STRENGTH_GOOD = 3;
    public static final int CONNECTION_STRENGTH_GREAT = 4;
    public static final int CONNECTION_STRENGTH_EXCELLENT = 5;

    private static final int CONNECTION_STRENGTH_UNKNOWN = -1;

    public static String getNetworkDescription(Activity act) {
        String text = "Not connected";
        if(isConnected(act)) {
            if (isConnectedWifi(act)) {
                // The number comes from getConnectionStrength(Context), so without
                // ACCESS_WIFI_STATE this reads "wireless (strength 3)".
                text = String.format(Locale.UK, "wireless (strength %d)", getConnectionStrength(act));
            } else if (isConnectedMobile(act)) {
                // Only wifi and mobile get a label; any other connected type, such as ethernet,
                // keeps the text "Not connected".
                text = String.format("mobile (%s)", getMobileNetworkClass(act).getName());
            }
        }
        return text;
    }

    public static MobileNetworkClass getMobileNetworkClass(Context context) {
        // Without READ_PHONE_STATE the TelephonyManager is not queried at all.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.w("StatusManager", "No READ_PHONE_STATE permission. Returning unknown.");
            return MobileNetworkClass.Unknown;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // This reads the telephony network type rather than the subtype of the active NetworkInfo,
        // so the answer does not depend on which network is currently active.
        int networkType = telephonyManager.getNetworkType();
        switch (networkType) {
            //4G
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return MobileNetworkClass._4G;

            case TelephonyManager.NETWORK_TYPE_NR:
                return MobileNetworkClass._5G;


            //3G
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return MobileNetworkClass._3G;

            //2G
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return MobileNetworkClass._2G;

            default:
                return MobileNetworkClass.Unknown;
        }
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and the connection checks
        // below treat that as not connected.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected());
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    /**
     * The active network's subtype, a TelephonyManager network type: 1 is GPRS, a slow link.
     */
    public static int getNetworkType(Context context) {
        return getNetworkInfo(context).getSubtype();
    }

    /**
     * The mobile subtype name (e.g. "GPRS"), or the type name (e.g. "WIFI") for other networks.
     */
    public static String getNetworkTypeName(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        if (networkInfo == null) {
            return "Not connected";
        }
        return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ? networkInfo.getSubtypeName() : networkInfo.getTypeName();
    }

    /**
     * Needs both a connected state and the wifi type; a wifi network that is still connecting
     * gives false.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected() &&
                networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile(Context context) {
        NetworkInfo networkInfo = getNetworkInfo(context);
        return (networkInfo != null && networkInfo.isConnected() &&
                networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isFastConnection(Context context) {
        // True for GOOD, GREAT and EXCELLENT, a score of 3 or more; 0 for no connection and -1 for
        // unknown both give false.
        return getConnectionStrength(context) >= CONNECTION_STRENGTH_GOOD;
    }

    public static int getConnectionStrength(Context context) {
        // Starts at 0, so with no connected network the result is 0, below POOR, while a connected
        // type other than wifi or mobile gets -1 from the overload.
        int conStr = 0;
        NetworkInfo networkInfo = getNetworkInfo(context);
        if(networkInfo != null && networkInfo.isConnected()) {
            conStr = getConnectionStrength(networkInfo.getType(), networkInfo.getSubtype(), context);
        }
        return conStr;
    }


    public static int getConnectionStrength(int networkType, int networkSubType, Context context) {
        // Stays -1 for any network type other than wifi or mobile, and for mobile when the
        // fallback class is Unknown.
        int strength = CONNECTION_STRENGTH_UNKNOWN;

        if (networkType == ConnectivityManager.TYPE_WIFI) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                // The WifiManager comes from the application context; e.g. a level of 2 from
                // calculateSignalLevel becomes 3, GOOD.
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                // Five levels, 0 to 4, moved up one onto POOR (1) to EXCELLENT (5)
                strength = WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5) + 1;
            } else {
                Log.w("StatusManager", "Connected to wifi, but no ACCESS_WIFI_STATE permission. Assuming good connection.");
                // Without the permission the signal cannot be read, so wifi is scored GOOD and
                // isFastConnection returns true.
                strength = CONNECTION_STRENGTH_GOOD;
            }
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {

            // Scores here follow the subtype directly and do not always match
            // getMobileNetworkClass: IDEN is 2G there but GOOD here, and CDMA is POOR while EDGE,
            // GPRS, GSM and 1xRTT are FAIR.
            switch (networkSubType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GSM:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    strength = CONNECTION_STRENGTH_FAIR;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_LTE:
                    strength = CONNECTION_STRENGTH_GOOD;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    strength = CONNECTION_STRENGTH_POOR;
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    strength = CONNECTION_STRENGTH_GREAT;
                    break;
                default:
                    // Unlisted subtypes are scored from the telephony generation instead; e.g.
                    // when telephony reports TD_SCDMA the class is 3G and the score FAIR, and
                    // without READ_PHONE_STATE the class is Unknown and the score stays -1.
                    MobileNetworkClass mobileClass = getMobileNetworkClass(context);

                    switch (mobileClass) {
                        case _5G:
                            strength = CONNECTION_STRENGTH_GREAT;
                            break;
                        case _4G:
                            strength = CONNECTION_STRENGTH_GOOD;
                            break;
                        case _3G:
                            strength = CONNECTION_STRENGTH_FAIR;
                            break;
                        case Unknown:
                            // unknown should be CONNECTION_STRENGTH_UNKNOWN
                            break;
                        // Reached only by _2G, the one enum value not named above, which scores
                        // POOR.
                        default:
                            strength = CONNECTION_STRENGTH_POOR;
                            break;
                    }
            }
        }

        return strength;
    }

    public static boolean isBackgroundDataAccessAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Starts true, so a missing ConnectivityManager or an unmetered network counts as allowed.
        boolean hasAccess = true;
        if(connectivityManager != null) {
            if (connectivityManager.isActiveNetworkMetered()) {
                // Queried only on metered networks; an unmetered one skips this check.
                int bgPolicy = connectivityManager.getRestrictBackgroundStatus();

                // on a metered network, access is only blocked when background restriction is enabled
                hasAccess = bgPolicy != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
            }
        }
        return hasAccess;
    }
}
