/*
 * Part of the SDK stand-ins (stubs/sdk): the queue behind the ad stand-ins (Google Mobile Ads, Audience Network,
 * Amazon TAM, IMA). It holds the ads or bids that a run or test hands in, by key ("*" for any), each served once
 * and in order; the JSON file named by a system property fills it on the first request.
 */
package stubs.sdk;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class AdQueue {
    private final String propertyFile;
    private final String tag;
    private final Map<String, LinkedList<JSONObject>> queued = new HashMap<>();
    private boolean fileRead;

    public AdQueue(String propertyFile, String tag) {
        this.propertyFile = propertyFile;
        this.tag = tag;
    }

    /** Queues the ads of a JSON array under the key. */
    public synchronized void serve(String key, String adsJson) {
        try {
            JSONArray ads = new JSONArray(adsJson);
            LinkedList<JSONObject> list = queued.computeIfAbsent(key, k -> new LinkedList<>());
            for (int i = 0; i < ads.length(); i++) {
                list.add(ads.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad ads JSON for " + key, e);
        }
    }

    /** Forgets the queued ads; the file is read again on the next request. */
    public synchronized void clear() {
        queued.clear();
        fileRead = false;
    }

    /** Takes the first ad queued under the first of the keys, or null. */
    public JSONObject take(String... keys) {
        return take(Arrays.asList(keys), ad -> true);
    }

    /** Takes the first ad that [accepted] takes, looking under the keys in order, or null. */
    public synchronized JSONObject take(List<String> keys, Predicate<JSONObject> accepted) {
        readFile();
        for (String key : keys) {
            LinkedList<JSONObject> list = queued.get(key);
            if (list == null) continue;
            for (Iterator<JSONObject> it = list.iterator(); it.hasNext(); ) {
                JSONObject ad = it.next();
                if (accepted.test(ad)) {
                    it.remove();
                    return ad;
                }
            }
        }
        return null;
    }

    private void readFile() {
        if (fileRead) return;
        fileRead = true;
        String path = System.getProperty(propertyFile);
        if (path == null) return;
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> it = all.keys(); it.hasNext(); ) {
                String key = it.next();
                serve(key, all.getJSONArray(key).toString());
            }
        } catch (IOException | JSONException e) {
            Log.w(tag, "cannot read ads from " + path, e);
        }
    }
}
