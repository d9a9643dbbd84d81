/*
 * Keeps the favourites in memory as two index-aligned lists, loaded once from SettingsStore when
 * the singleton is first requested and written back by commit as two JSON string arrays. Every
 * public method holds the instance lock, and the getters return copies, so callers cannot break
 * the pairing of a path with its row. Edits stay in memory until commit runs.
 */
package com.renralin.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Favourite songs, as two parallel lists: the song file path and the song's JSON row (as the
 * SQL gateway returned it) at the same index. Kept in SettingsStore; changes are saved by commit().
 */
public class CollectTools {
    /**
     * Two separate keys, each holding its own JSON array; the entries are paired only by position.
     */
    private static final String KEY_PATHS = "CollectTools:paths";
    private static final String KEY_JSONS = "CollectTools:jsons";

    /**
     * Created lazily under the class lock in getInstance, which is when SettingsStore is read.
     */
    private static CollectTools mInstance;

    private final ArrayList<String> paths = new ArrayList<String>();
    private final ArrayList<String> jsons = new ArrayList<String>();

    private CollectTools() {
        try {
            JSONArray pathArray = new JSONArray(SettingsStore.getInstance().getString(KEY_PATHS, "[]"));
            JSONArray jsonArray = new JSONArray(SettingsStore.getInstance().getString(KEY_JSONS, "[]"));
            // A damaged pair of lists is cut to the shorter one so the indexes stay in step.
            int count = Math.min(pathArray.length(), jsonArray.length());
            for (int i = 0; i < count; i++) {
                // A JSON null comes back as Java null rather than the string "null", matching how
                // commit writes a null.
                paths.add(pathArray.isNull(i) ? null : pathArray.getString(i));
                jsons.add(jsonArray.isNull(i) ? null : jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            paths.clear();
            jsons.clear();
        }
    }

    public static synchronized CollectTools getInstance() {
        if (mInstance == null) {
            mInstance = new CollectTools();
        }
        return mInstance;
    }

    public synchronized boolean isHaveCollected(String songPath) {
        // ArrayList.contains compares with equals, so a null path matches a stored null.
        return paths.contains(songPath);
    }

    /**
     * Appends the song to the end of both lists. A song already collected moves to the end.
     */
    public synchronized void addCollect(String songPath, String songJson) {
        // The new JSON replaces the old row of a song that was already collected.
        removeCollect(songPath);
        paths.add(songPath);
        jsons.add(songJson);
    }

    public synchronized void removeCollect(String songPath) {
        // Only the first match is removed; addCollect keeps each path once.
        int index = paths.indexOf(songPath);
        if (index != -1) {
            paths.remove(index);
            jsons.remove(index);
        }
    }

    /**
     * Saves both lists.
     */
    public synchronized void commit() throws IOException {
        JSONArray pathArray = new JSONArray();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < paths.size(); i++) {
            pathArray.put(paths.get(i) == null ? JSONObject.NULL : paths.get(i));
            jsonArray.put(jsons.get(i) == null ? JSONObject.NULL : jsons.get(i));
        }
        // The rows are written only if the paths were; a false from either put becomes an
        // IOException, and the in-memory lists are kept either way.
        if (!SettingsStore.getInstance().putString(KEY_PATHS, pathArray.toString())
                || !SettingsStore.getInstance().putString(KEY_JSONS, jsonArray.toString())) {
            throw new IOException("SettingsStore is not initialised");
        }
    }

    /**
     * The song JSON rows, in collect order (a copy).
     */
    public synchronized ArrayList<String> getCollectList() {
        return new ArrayList<String>(jsons);
    }

    /**
     * The song paths, in the same order as getCollectList() (a copy).
     */
    public synchronized ArrayList<String> getCollectPath() {
        return new ArrayList<String>(paths);
    }
}
