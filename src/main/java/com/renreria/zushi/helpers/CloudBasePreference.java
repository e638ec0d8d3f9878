/*
 * Static wrapper over one private SharedPreferences file for string, int, long and boolean values.
 * setSharedPreference must run first; until then every other method throws an Exception with the
 * message "Preference not initialised yet". Writes use commit, so each one is saved synchronously
 * before the call returns. clearPreference wipes the file but carries three device keys across.
 */
package com.renreria.zushi.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public final class CloudBasePreference
{
    private static SharedPreferences prefSetting;
    /**
     * Name of the preferences file opened in setSharedPreference.
     */
    private static String CLOUDBASE_PREFERENCE = "CloudBasePreference";
    /**
     * The same key that clearPreference keeps, where it is written as a literal.
     */
    public static final String KEY_EDINBURGH_INSTALLER_ID = "edinburgh-installer-id";
    public static final String KEY_LAST_UPDATE_DATE = "inkpsace-last-update-date";
    private static Context context;

    /**
     * Reads the three kept keys, clears everything, then writes them back. A kept key that was
     * absent reads as "" and so comes back as a stored empty string. Errors after the init check
     * are printed and swallowed, so a failure during the restore can leave those keys missing.
     */
    public static void clearPreference() throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        try
        {
            // keep these values across the clear
            String deviceName = getPreference("edinburgh-device-name");
            String appInitId = getPreference("edinburgh-app-init-id");
            String installerId = getPreference("edinburgh-installer-id");

            SharedPreferences.Editor prefEditor = prefSetting.edit();
            // clear and commit on one editor remove every key, including the ones just copied into
            // locals.
            prefEditor.clear();
            prefEditor.commit();

            //restoring the values
            setPreference("edinburgh-device-name", deviceName);
            setPreference("edinburgh-app-init-id", appInitId);
            setPreference("edinburgh-installer-id", installerId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Getters fall back to false, 0, 0L or "" for a missing key. Reading a key stored under a
     * different type makes SharedPreferences throw ClassCastException, which is not caught here.
     */
    public static boolean getBooleanPreference(String key) throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        return prefSetting.getBoolean(key, false);
    }

    public static int getIntPreference(String key) throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        return prefSetting.getInt(key, 0);
    }

    public static long getLongPreference(String key) throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        return prefSetting.getLong(key, 0);
    }

    public static String getPreference(String key) throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        return prefSetting.getString(key, "");
    }

    /**
     * Unlike the setters, this prints any failure during removal and does not rethrow it.
     */
    public static void removePreference(String key) throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        try
        {
            SharedPreferences.Editor edit = prefSetting.edit();
            edit.remove(key);
            edit.commit();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The overloads store by type, so a later read of the key must use the getter of the matching
     * type.
     */
    public static void setPreference(String key, String value) throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        SharedPreferences.Editor edit = prefSetting.edit();
        edit.putString(key, value);
        edit.commit();
    }

    public static void setSharedPreference(final Context c)
    {
        context = c;
        // Mode 0 is Context.MODE_PRIVATE. Calling this again replaces the stored reference, so
        // later calls use the new context's file.
        prefSetting = c.getSharedPreferences(CLOUDBASE_PREFERENCE, 0);
    }

    public static void setPreference(String key, int value) throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        SharedPreferences.Editor edit = prefSetting.edit();
        edit.putInt(key, value);
        edit.commit();
    }

    public static void setPreference(String key, long value) throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        SharedPreferences.Editor edit = prefSetting.edit();
        edit.putLong(key, value);
        edit.commit();
    }

    public static void setPreference(String key, boolean value) throws Exception
    {
        if(prefSetting == null)
        {
            throw new Exception("Preference not initialised yet");
        }

        SharedPreferences.Editor edit = prefSetting.edit();
        edit.putBoolean(key, value);
        edit.commit();
    }
}
