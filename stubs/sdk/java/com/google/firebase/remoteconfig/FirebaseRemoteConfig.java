/*
 * Stand-in for Firebase Remote Config (com.google.firebase:firebase-config). That artifact is not
 * served here, and its values come only from Firebase's servers. This stand-in answers the
 * in-app defaults, and a fetch takes the values that a run or test hands it: the JSON object
 * (key to value) in the file named by the system property "firebase.remoteconfig.file", or what
 * {@link #setFetchedValues} was given. activate() makes the fetched values current, as with the
 * real one.
 */
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    public static final String PROPERTY_FILE = "firebase.remoteconfig.file";
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0.0;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;

    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Map<String, String> fetched;
    private Map<String, String> handed;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    /** What the next fetch returns, in place of the file (null goes back to the file). */
    public synchronized void setFetchedValues(Map<String, String> values) {
        handed = values == null ? null : new HashMap<>(values);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    /**
     * Unlike the real fetch, which goes to Firebase's servers and is throttled by the minimum
     * fetch interval, this one reads the handed values or the file on every call. With neither
     * given, it succeeds with no values, so a following activate empties the active values.
     */
    public synchronized Task<Void> fetch() {
        try {
            fetched = handed != null ? new HashMap<>(handed) : readFile();
            return Tasks.forResult(null);
        } catch (IOException | JSONException e) {
            return Tasks.forException(new Exception("remote config fetch failed", e));
        }
    }

    /** True when the fetched values changed what is current. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) return Tasks.forResult(false);
        boolean changed = !fetched.equals(active);
        active.clear();
        active.putAll(fetched);
        fetched = null;
        return Tasks.forResult(changed);
    }

    public Task<Boolean> fetchAndActivate() {
        return fetch().continueWithTask(task -> task.isSuccessful() ? activate() : Tasks.forException(task.getException()));
    }

    /**
     * An active value wins even when it does not parse. getBoolean, getLong and getDouble then
     * give the static default, whereas the real library falls back to the in-app default for that
     * key.
     */
    private synchronized String value(String key) {
        String value = active.get(key);
        return value != null ? value : defaults.get(key);
    }

    public String getString(String key) {
        String value = value(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }

    public boolean getBoolean(String key) {
        String value = value(key);
        if (value == null) return DEFAULT_VALUE_FOR_BOOLEAN;
        if (TRUE.matcher(value).matches()) return true;
        if (FALSE.matcher(value).matches()) return false;
        Log.w("FirebaseRemoteConfig", "value of " + key + " is not a boolean: " + value);
        return DEFAULT_VALUE_FOR_BOOLEAN;
    }

    public long getLong(String key) {
        String value = value(key);
        try {
            return value == null ? DEFAULT_VALUE_FOR_LONG : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    public double getDouble(String key) {
        String value = value(key);
        try {
            return value == null ? DEFAULT_VALUE_FOR_DOUBLE : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_DOUBLE;
        }
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String key : active.keySet()) if (key.startsWith(prefix)) keys.add(key);
        for (String key : defaults.keySet()) if (key.startsWith(prefix)) keys.add(key);
        return keys;
    }

    private static Map<String, String> readFile() throws IOException, JSONException {
        Map<String, String> values = new HashMap<>();
        String path = System.getProperty(PROPERTY_FILE);
        if (path == null) return values;
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            values.put(key, json.get(key).toString());
        }
        return values;
    }
}
