/*
 * Reads the whole stream as UTF-8 text, parses it as a JSON array and fills two maps keyed by each
 * entry's id: one of Module (id, guid) and one of Web (type, data). Both maps keep file order,
 * which is what makes the first entry the start module. A missing key or bad JSON becomes an
 * IOException.
 */
package com.wellaren.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's modules, read from a JSON array of {id, guid, type, data} (assets/modules.json); the
 * first one is the start module.
 */
public final class DataManager {
    /**
     * LinkedHashMap keeps insertion order; a duplicate id replaces the earlier value but keeps
     * that key's first position.
     */
    private final Map<Long, Module> modules = new LinkedHashMap<Long, Module>();
    private final Map<Long, Web> webs = new LinkedHashMap<Long, Web>();

    public DataManager(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies until read returns -1; the stream is not closed here, which is left to the
        // caller.
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray items = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                long id = item.getLong("id");
                modules.put(id, new Module(id, item.getString("guid")));
                webs.put(id, new Web(item.getString("type"), item.getString("data")));
            }
        } catch (JSONException ex) {
            // Wrapping the error as an IOException lets callers handle malformed data and
            // unreadable streams in one catch.
            throw new IOException("Bad module data: " + ex.getMessage(), ex);
        }
    }

    public Module getStartModule() {
        // With an empty array there is no first value, and next() throws NoSuchElementException.
        return modules.values().iterator().next();
    }

    public Module getModule(long id) {
        // Returns null for an unknown id, as getWeb does.
        return modules.get(id);
    }

    public Web getWeb(long id) {
        return webs.get(id);
    }
}
