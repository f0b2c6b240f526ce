/*
 * Wraps the app's default SharedPreferences with typed load and save helpers, and adds blocking
 * HTTP GET helpers for a remote notice version and link. The preference helpers share one static
 * SharedPreferences, created from whichever context reaches it first. Each save commits
 * synchronously, so a load afterwards sees the value. The network helpers run the request on the
 * calling thread and turn every failure into an empty string or 0.
 */
package com.telredex.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Pref
{
    public static final String KEY_TODAY_NOTY       = "today_noty";
    public static final String KEY_WIDGET_LARGE_RESIZETEXT   = "widget_large_resizeText";
    public static final String KEY_WIDGET_LARGE_TITLESIZE    = "widget_large_title_Textsize";
    public static final String KEY_WIDGET_LARGE_DATESIZE     = "widget_large_date_Textsize";
    public static final String KEY_WIDGET_SMALL_RESIZETEXT   = "widget_small_resizeText";
    public static final String KEY_WIDGET_SMALL_TITLESIZE    = "widget_small_title_Textsize";
    public static final String KEY_WIDGET_SMALL_DATESIZE     = "widget_small_date_Textsize";

    /**
     * The first context passed in fixes this instance for the life of the process; later contexts
     * are ignored.
     */
    private static SharedPreferences mSharedPreference = null;

    public static String load(Context context, String key)
    {
        if (mSharedPreference == null) {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // A missing key loads as an empty string, as loadInt gives 0 and loadBoolean gives false.
        // A key stored under another type throws ClassCastException.
        return mSharedPreference.getString(key, "");
    }

    public static void save(Context context, String key, String value)
    {
        if (mSharedPreference == null) {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        }

        SharedPreferences.Editor ed = mSharedPreference.edit();
        ed.putString(key, value);
        ed.commit();
    }

    public static int loadInt(Context context, String key)
    {
        if (mSharedPreference == null) {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return mSharedPreference.getInt(key, 0);
    }

    public static void saveInt(Context context, String key, int value)
    {
        if (mSharedPreference == null) {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        }

        SharedPreferences.Editor ed = mSharedPreference.edit();
        ed.putInt(key, value);
        ed.commit();
    }

    public static boolean loadBoolean(Context context, String key)
    {
        if (mSharedPreference == null) {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return mSharedPreference.getBoolean(key, false);
    }

    public static void saveBoolean(Context context, String key, boolean value)
    {
        if (mSharedPreference == null) {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        }

        SharedPreferences.Editor ed = mSharedPreference.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    public static int getNoticeVersion() {
        int version = 0;
        try {
            String url = "http://notice.example/notice/vcheck.php?idx=a_dday&c=v";
            // A failed request returns "", and a body with extra whitespace or text also fails to
            // parse; both give version 0.
            version = Integer.parseInt(httpGetData(url));
        } catch (NumberFormatException e) {
        }

        return version;
    }

    public static String getNoticeUrl() {
        String url = "http://notice.example/notice/vcheck.php?idx=a_dday&c=l";
        // Returns the raw response body, or "" when the request fails.
        return httpGetData(url);
    }

    /**
     * Any exception, including a failed connection or a response without an entity, ends in "", so
     * callers cannot tell an empty body from a failure.
     */
    public static String httpGetData(String address) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpGet get = new HttpGet(address);
            HttpResponse responseGet = client.execute(get);
            HttpEntity resEntityGet = responseGet.getEntity();
            if (resEntityGet != null) {
                return EntityUtils.toString(resEntityGet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each call builds its own client, and shutting its connection manager down here
            // releases the connections whether the request succeeded or not.
            client.getConnectionManager().shutdown();
        }

        return "";
    }
}
