/*
 * Persists Gson-serialized objects in plain SharedPreferences, one file per scope. The caller's
 * key is the entry name and the JSON text is the value. Each call opens the file by name, so
 * instances sharing a namespace and scope read and write the same data.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.rest.GsonUtils;

/**
 * A simple persistence store that serializes objects using GSON and
 * stores them in a SharedPreferences.
 */
public class PreferencesDataStore<T> implements DataStore<T> {

    private static String CHARSET = "UTF-8";

    private final String namespace;
    private final Context context;
    private final Class<T> type;

    public PreferencesDataStore(Context context, String namespace, Class<T> type) {
        this.namespace = namespace;
        this.context = context;
        this.type = type;
    }

    private T deserialize(Gson gson, String json) {
        if (json == null) return null;
        return gson.fromJson(json, this.type);
    }

    private String prefsName(String collection) {
        // Only the scope is URI-encoded. Namespace "config" with scope "" gives the file
        // "config-", and scope "a/b" gives "config-a%2Fb".
        return this.namespace + "-" + Uri.encode(collection);
    }

    private SharedPreferences openPrefs(String collection) {
        String name = prefsName(collection);
        return this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override
    public T get(String scope, String id) {
        Gson gson = GsonUtils.getInstance();
        SharedPreferences sp = openPrefs(scope);
        // An absent id yields null. A stored JSON null also deserializes to null, so the two cases
        // are not told apart.
        String json = sp.getString(id, null);
        if (json == null) return null;
        return deserialize(gson, json);
    }

    @Override
    public List<T> getAll2(String collection) {
        Gson gson = GsonUtils.getInstance();
        SharedPreferences p = openPrefs(collection);
        Map<String, ?> all = p.getAll();
        List<T> result = new ArrayList<>(all.size());
        for (Map.Entry<String, ?> e: all.entrySet()) {
            // Every value is cast to String, matching what put writes. A non-string entry in the
            // same file would throw ClassCastException.
            String json = (String)e.getValue();
            result.add(deserialize(gson, json));
        }
        return result;
    }

    @Override
    public void put(String scope, String id, T value) {
        Gson gson = GsonUtils.getInstance();
        // A null value becomes the JSON text null, so it is stored instead of removing the entry.
        String json = gson.toJson(value);
        SharedPreferences sp = openPrefs(scope);
        SharedPreferences.Editor eds = sp.edit();
        eds.putString(id, json);
        // commit writes synchronously before returning.
        eds.commit();
    }

    @Override
    public void clear(String scope) {
        SharedPreferences sp = openPrefs(scope);
        SharedPreferences.Editor eds = sp.edit();
        eds.clear();
        eds.commit();
    }

    @Override
    public void remove(String scope, String id) {
        SharedPreferences sp = openPrefs(scope);
        SharedPreferences.Editor eds = sp.edit();
        eds.remove(id);
        eds.commit();
    }

    @Override
    public Set<String> keys(String scope) {
        SharedPreferences sp = openPrefs(scope);
        Map<String, ?> all = sp.getAll();
        // Copied into a new set so callers do not modify the map returned by getAll.
        return new HashSet<>(all.keySet());
    }

    @Override
    public void upgrade(int toVersion) {
        // Nothing to migrate.
    }
}
