/*
 * Keeps two app-wide strings, a device token and a server address, in one private
 * SharedPreferences file, and hex-encodes bytes and strings. getToken creates a random
 * 32-character hex token on first use and saves it through setToken, so later calls return the
 * same value. An empty stored string counts as no value.
 */
package com.ralnenex.metroplex360;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

public class GravUtilities {
    private static String SHARED_PREF_NAME = "global.SHARED_PREF_NAME";
    private static String DEVICE_TOKEN_NAME = "global.token.value";
    private static String SERVER_NAME = "global.serverurl.value";
    /**
     * Integer.toHexString gives one to eight digits with no leading zeros, so the loop runs until
     * at least numchars digits exist and then cuts to exactly numchars.
     */
    private static String getRandomHexString(int numchars){
        SecureRandom r = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        while(sb.length() < numchars){
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }
    public static String getToken(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String token = settings.getString(DEVICE_TOKEN_NAME, "");
        if (token.length() == 0) {
            // We need make a new token
            token = getRandomHexString(32);
            setToken(context, token);
        }
        return token;
    }
    public static void setToken(Context context, String token) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor SPE = settings.edit();
        SPE.putString(DEVICE_TOKEN_NAME, token);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read straight after sees the new value.
        SPE.apply();
    }
    public static String getServer(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return settings.getString(SERVER_NAME, "");
    }
    public static void setServer(Context context, String server) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor SPE = settings.edit();
        SPE.putString(SERVER_NAME, server);
        SPE.apply();
    }
    public static String bytesToHex(byte[] in) {
        final StringBuilder builder = new StringBuilder();
        for(byte b : in) {
            // %02x formats a negative byte as its unsigned value, so every byte gives exactly two
            // digits, e.g. -1 gives "ff" and 10 gives "0a".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
    // Returns the hex encoding of the string's UTF-8 bytes
    public static String utf8ToHex(String original) {
        byte[] bytes = new byte[0];
        try {
            bytes = original.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        // e.g. "é" is the bytes C3 A9 and returns "c3a9"; if the encoding lookup failed, bytes
        // stays empty and the result is "".
        return(bytesToHex(bytes));
    }
}
