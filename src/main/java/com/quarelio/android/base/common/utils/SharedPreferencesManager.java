package com.quarelio.android.base.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.quarelio.android.base.xmpp.QuareLioProtocolsClient.qi.models.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the private preferences file "quarelio_prefs". Longs and booleans are also stored as
 * strings.
 */
public class SharedPreferencesManager {

    private static final String APP_SETTINGS = "quarelio_prefs";
    private static SharedPreferencesManager INSTANCE;
    private static SharedPreferences mPreferences;
    private static final String KEY = "iv_and_encrypted_key";


    /**
     * The first context passed in is the one used; later contexts are ignored.
     */
    public static SharedPreferencesManager getSharedPreferences(Context context) {
        if (INSTANCE==null) INSTANCE = new SharedPreferencesManager(context);
        return INSTANCE;
    }

    /**
     * mPreferences is static, so each new instance replaces it for all instances.
     */
    public SharedPreferencesManager(Context context) {
        mPreferences = context.getSharedPreferences(APP_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Retrieves a string value from the preferences.
     *
     * @param key     The name of the preference to retrieve.
     * @return Returns the preference value if it exists.
     */
    public String restoreStringValue(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * Store string value in the preferences.
     *
     * @param sKey The new preference key.
     * @param value The new preference value.
     */
    public void saveStringValue(String sKey, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // A null value removes the key instead of storing null.
        if (value != null) {
            editor.putString(sKey, value);
        } else {
            editor.remove(sKey);
        }
        // apply() writes asynchronously, but the new value is readable in memory immediately.
        editor.apply();
    }

    /**
     * Convert an object to a json string and store it in sharedPreferences
     * @param mKey The new preference key.
     * @param mObject object to store
     */
    public void saveObject(String mKey, Object mObject) {
        // Uri needs its own adapter; getObject registers the matching deserializer.
        Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new UriSerializer()).create();
        String json = gson.toJson(mObject);
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(mKey, json);
        editor.apply();
    }

    /**
     * Retrieve a objet from sharedPreferences
     * @param mKey The preference key to retrieve
     * @param classOfGeneralType Class of the object to retrieve
     * @param <T> Generic object
     * @return object
     */
    public <T> T getObject(String mKey, Class<T> classOfGeneralType) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Uri.class, new UriDeserializer()).create();
        String json = mPreferences.getString(mKey, null);
        if (!TextUtils.isEmpty(json)) {
            try {
                // Malformed JSON yields null, the same as a missing key.
                return gson.fromJson(json, classOfGeneralType);
            } catch (JsonSyntaxException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Remove object from sharedPreferences with given key
     * @param mKey The preference key to remove
     */
    public void removeObject(String mKey) {
        mPreferences.edit().remove(mKey).apply();
    }

    /**
     * Retrieves a long value from the preferences.
     *
     * @param key The name of the preference to retrieve.
     * @param defValue Value to return if this preference does not exist.
     * @return Returns the preference value if it exists, or defValue.
     */
    public long restoreLongValue(String key, long defValue) {
        // The value must be a numeric string. A non-numeric string throws NumberFormatException.
        return (Long.valueOf(mPreferences.getString(key, String.valueOf(defValue))));
    }

    /**
     * Store boolean value in the preferences.
     *
     * @param sKey The new preference key.
     * @param value The new preference value.
     */
    public void saveBoolean(String sKey, boolean value) {
        // Stored as a JSON string literal. restoreBoolean parses it back, and a missing key reads
        // as false.
        String json = new Gson().toJson(value ? "1":"0");
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(sKey, json);
        editor.apply();
    }

    /**
     * Retrieves a boolean value from the preferences
     *
     * @param key     The name of the preference to retrieve.
     * @return Returns the preference value if it exists.
     */
    public boolean restoreBoolean(String key) {
        return new Gson().fromJson(String.valueOf(mPreferences.getString(key, "0")), String.class).equals("1");
    }

    /**
     * Clears all stored preferences
     */
    public void forceLogout() {
        mPreferences.edit().clear().apply();
    }

    /**
     * Delete all qi and keys associated to the specified email
     * @param email user email
     */
    public void logout(String email) {
        // Removes only these five per-email keys; every other preference remains.
        mPreferences.edit().remove(email+"kPart1")
                .remove(email+"kPart3")
                .remove(email+"qiid")
                .remove(email+"expo")
                .remove(email +"passHash").apply();

        User.getInstance().clearUserData();
    }

    /**
     * Serializes a list as a Json and stores it in the preferences
     * @param key key used to store the list
     * @param list list with elements, can be empty
     */
    public <T> void setList(String key, List<T> list) {
        Gson gson = new Gson();
        setList(key, gson.toJson(list));
    }

    /**
     * Stores in the preferences a string
     * @param key key used to store the string
     * @param value string, can be empty
     */
    private void setList(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    /**
     * Receives an string stored under a key and returns it as a list
     * @param key added with setList
     * @return list with elements
     */
    public List<String> getStringList(String key) {
        Gson gson = new Gson();
        // A missing key gives "", which Gson parses to null, so an empty list is returned.
        String json = String.valueOf(mPreferences.getString(key, ""));
        List<String> list = gson.fromJson(json, new TypeToken<List<String>>(){}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    private static String encode(byte[] input) {
        // Encodes with NO_WRAP; decode uses DEFAULT, which accepts input with or without line
        // breaks.
        return input == null ? null : Base64.encodeToString(input, Base64.NO_WRAP);
    }

    private static byte[] decode(String input) {
        return input == null ? null : Base64.decode(input, Base64.DEFAULT);
    }


    /**
     * Serializes the key encrypted and the Initialization Vector (IV) used and stores them in the preferences as a string
     */
    public void save(byte[] input) {
        // Stored under the fixed KEY. A null input encodes to null, which removes the entry.
        mPreferences.edit().putString(KEY, encode(input)).apply();
    }

    /**
     * Loads the serialized data and returns it as a byte array
     */
    public byte[] load() {
        String temp = mPreferences.getString(KEY, null);
        return temp == null ? null : decode(temp);
    }

}
