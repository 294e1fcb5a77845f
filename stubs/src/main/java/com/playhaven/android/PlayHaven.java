// Stand-in for the ad SDK: its settings, kept in one SharedPreferences file, and its log.
package com.playhaven.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.playhaven.android.compat.VendorCompat;

import java.util.Arrays;
import java.util.Locale;

public class PlayHaven {

    public enum Config { APIServer, Token, Secret, GCMProjectNumber, OptOut }

    private static int _logLevel = Log.INFO;

    private static VendorCompat _vendorCompat;

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("ad_sdk", Context.MODE_PRIVATE);
    }

    public static void configure(Context context, String token, String secret) throws PlayHavenException {
        configure(context, token, secret, null);
    }

    public static void configure(Context context, String token, String secret, String gcmProjectNumber) throws PlayHavenException {
        if (token == null || token.isEmpty() || secret == null || secret.isEmpty()) {
            throw new PlayHavenException("no token or secret");
        }
        getPreferences(context).edit()
            .putString(Config.Token.name(), token)
            .putString(Config.Secret.name(), secret)
            .putString(Config.GCMProjectNumber.name(), gcmProjectNumber)
            .commit();
    }

    public static boolean getOptOut(Context context) throws PlayHavenException {
        return getPreferences(context).getBoolean(Config.OptOut.name(), false);
    }

    public static void setOptOut(Context context, boolean optOut) throws PlayHavenException {
        getPreferences(context).edit().putBoolean(Config.OptOut.name(), optOut).commit();
    }

    public static void setVendorCompat(Context context, VendorCompat vendorCompat) {
        _vendorCompat = vendorCompat;
    }

    public static VendorCompat getVendorCompat() {
        return _vendorCompat;
    }

    public static void setLogLevel(String level) {
        int index = Arrays.asList("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR").indexOf(level.toUpperCase(Locale.US));
        if (index >= 0) {
            _logLevel = Log.VERBOSE + index;
        }
    }

    public static void i(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public static void e(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    private static void log(int level, String format, Object... args) {
        if (level >= _logLevel) {
            Log.println(level, "AdSDK", String.format(format, args));
        }
    }
}
