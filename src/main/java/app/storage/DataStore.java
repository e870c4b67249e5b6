package app.storage;

import java.util.List;
import java.util.Set;

/**
 * A simple persistence store.
 *
 * Instances of Java objects can be stored in a two-dimensional array built from a
 * scope and a key.
 */
public interface DataStore<T> {
    /**
     * Values are addressed by scope plus id; clear drops one scope and leaves the others
     * untouched.
     */
    void put(String scope, String id, T value);
    T get(String scope, String id);
    List<T> getAll2(String scope);
    void remove(String scope, String id);
    Set<String> keys(String scope);
    void upgrade(int toVersion);
    void clear(String scope);
}
