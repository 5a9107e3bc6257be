/*
 * Stores the sign-in token, user id, registration id, registration time and review-prompt state in
 * one private SharedPreferences file, under keys prefixed "config_". String setters write an empty
 * string for null, and string getters turn an empty string back into null, so callers see null for
 * both unset and cleared values. Each setter uses commit, which writes synchronously before
 * returning. Try mode is kept in a static field rather than in preferences, so it resets when the
 * process restarts.
 */
package com.cydato.client;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {

    private static final String PREF_PREFIX_KEY = "config_";
    /**
     * This is held only in memory; LoginActivity sets it before going to sign-in, scanning or
     * trying the app.
     */
    private static boolean TryMode;

    public static String getRegTime(Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // For example the key is config_regtime, and the empty default means a missing entry also
        // comes back as null.
        String value = prefs.getString(PREF_PREFIX_KEY + "regtime", "");

        if (value.equals(""))
            value = null;

        return value;
    }

    public static void setRegTime (String value, Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Passing null clears the value: it is stored as an empty string, which getRegTime reads
        // as null.
        if (value == null)
            editor.putString(PREF_PREFIX_KEY + "regtime", "");
        else
            editor.putString(PREF_PREFIX_KEY + "regtime", value);

        // commit blocks until the write finishes, so a read made right after sees the new value.
        editor.commit();
    }

    public static String getmToken(Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(PREF_PREFIX_KEY + "token", "");

        if (value.equals(""))
            value = null;

        return value;
    }

    public static void setmToken (String value, Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        if (value == null)
            editor.putString(PREF_PREFIX_KEY + "token", "");
        else
            editor.putString(PREF_PREFIX_KEY + "token", value);

        editor.commit();
    }

    public static String getmRegId(Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(PREF_PREFIX_KEY + "regid", "");

        if (value.equals(""))
            value = null;

        return value;
    }

    public static void setmRegId (String value, Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        if (value == null)
            editor.putString(PREF_PREFIX_KEY + "regid", "");
        else
            editor.putString(PREF_PREFIX_KEY + "regid", value);

        editor.commit();
    }

    public static boolean isTryMode() {
        return TryMode;
    }

    public static void setTryMode(boolean value) {
        TryMode = value;
    }

    /**
     * This defaults to 0 when never set; LoginActivity adds one per start until the review prompt
     * is marked shown.
     */
    public static int getmReviewCounter(Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return prefs.getInt(PREF_PREFIX_KEY + "reviewcount", 0);
    }

    public static void setmReviewCounter (int value, Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(PREF_PREFIX_KEY + "reviewcount", value);
        editor.commit();
    }

    public static boolean ismReviewShowed(Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // This stays false until setmReviewShowed(true) is called, which stops the counter from
        // growing.
        return prefs.getBoolean(PREF_PREFIX_KEY + "reviewshowed", false);
    }

    public static void setmReviewShowed (boolean value, Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(PREF_PREFIX_KEY + "reviewshowed", value);
        editor.commit();
    }

    public static String getmUserId(Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(PREF_PREFIX_KEY + "userid", "");

        if (value.equals(""))
            value = null;

        return value;
    }

    public static void setmUserId(String value, Context context) {
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        if (value == null)
            editor.putString(PREF_PREFIX_KEY + "userid", "");
        else
            editor.putString(PREF_PREFIX_KEY + "userid", value);

        editor.commit();
    }

    /**
     * Every accessor uses this file name, so changing it would leave all previously saved values
     * unread.
     */
    private static final String PREFS_NAME = "com.cydato.client.Application";
}
