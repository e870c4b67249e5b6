/*
 * Wraps another DataStore with an in-memory LRU cache keyed by scope and key, so repeated get
 * calls can skip the delegate. Writes and removals go to both the delegate and the cache. getAll2
 * and keys always read the delegate.
 */
package app.storage;

import android.net.Uri;
import android.util.LruCache;

import java.util.List;
import java.util.Set;

import net.dalsalix.mc.utils.Holder;

public class CachingDataStore<T> implements DataStore<T> {

    private final DataStore<T> delegate;
    /**
     * Values are wrapped in Holder because LruCache rejects null values. Wrapping lets a null
     * result from the delegate be cached as a known miss.
     */
    private final LruCache<String, Holder<T>> cache;

    public CachingDataStore(DataStore<T> delegate, int size) {
        this.delegate = delegate;
        this.cache = new LruCache<>(size);
    }

    /**
     * Encoding the scope turns a semicolon in it into %3B. Scope "a;b" with key "c" gives
     * "a%3Bb;c", so it cannot collide with scope "a" and key "b;c".
     */
    private String cacheKey(String ns, String k) {
        return Uri.encode(ns) + ";" + k;
    }

    @Override
    public void put(String ns, String k, T value) {
        String ck = cacheKey(ns, k);
        this.delegate.put(ns, k, value);
        this.cache.put(ck, new Holder<>(value));
    }

    @Override
    public List<T> getAll2(String ns) {
        return this.delegate.getAll2(ns);
    }

    @Override
    public T get(String ns, String k) {
        String ck = cacheKey(ns, k);
        Holder<T> cached = this.cache.get(ck);
        if (cached != null) return cached.value;

        T v = this.delegate.get(ns, k);
        this.cache.put(ck, new Holder<>(v));
        return v;
    }

    @Override
    public void remove(String ns, String k) {
        String ck = cacheKey(ns, k);
        this.cache.remove(ck);
        this.delegate.remove(ns, k);
    }

    @Override
    public Set<String> keys(String ns) {
        return this.delegate.keys(ns);
    }

    @Override
    public void upgrade(int toVersion) {
        this.cache.evictAll();
        this.delegate.upgrade(toVersion);
    }

    @Override
    public void clear(String ns) {
        this.cache.evictAll();
        this.delegate.clear(ns);
    }
}
