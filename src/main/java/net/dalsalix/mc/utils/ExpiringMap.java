/*
 * Keeps a map of values plus a parallel map of each key's last put time. A repeating timer,
 * started when the first entry arrives, removes entries older than the timeout. A null time marks
 * an entry as fixed, which keeps it until it is removed explicitly. Each change of the contents
 * (put of a new or different value, remove, clear) notifies observers with a copied snapshot.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.utils.Observable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;

/**
 * A Map container whose values expire: in intervals of {@link #timeout} milliseconds, entries that haven't been put within the last
 * {@link #timeout} milliseconds are removed, unless they have been fixed via {@link #fixItem(Object)}.
 */
public class ExpiringMap<K, V> {

    private static final String TAG = ExpiringMap.class.getSimpleName();

    private final Map<K, V> innerMap;
    /**
     * Key to the time of its last put in milliseconds, or null while the entry is fixed. Put,
     * remove and clear keep its keys the same as innerMap's, and fixItem acts only on existing
     * keys.
     */
    private final Map<K, Long> lastSeen;
    private final long timeout;
    private final ObserverSubject<Map<K, V>> observerSubject;
    /**
     * Identity of the currently running timer, or null when stopped. Stopping or restarting
     * changes it, and the runnable of an older timer sees the mismatch and stops.
     */
    private Object timerHandle;
    private static final boolean DEBUG = false;

    public ExpiringMap(long timeout) {
        this.timeout = timeout;

        this.innerMap = new HashMap<>();
        this.lastSeen = new HashMap<>();
        this.observerSubject = new ObserverSubject<>();
    }

    public Map<K, V> asMap() {
        // A copy is returned, so neither callers nor observers can change the internal map through
        // it.
        return new HashMap<>(innerMap);
    }

    public V get(K key) {
        return this.innerMap.get(key);
    }

    public void clear() {
        innerMap.clear();
        lastSeen.clear();
        stopTimer();
        observerSubject.invoke(asMap());
    }

    public void put(K key, V value) {
        final boolean wasEmpty = innerMap.isEmpty();

        final boolean containsKey = innerMap.containsKey(key);
        V old = innerMap.get(key);
        innerMap.put(key, value);
        // The time is set for new keys and refreshed for non-fixed ones. A fixed key (null time)
        // stays fixed across puts.
        if (!containsKey || lastSeen.get(key) != null) {
            lastSeen.put(key, System.currentTimeMillis());
        }

        // Observers are notified only when the value actually changes by equals. Putting an equal
        // value again only refreshes its time. A missing or null old value always notifies.
        if (old == null || !old.equals(value)) {
            observerSubject.invoke(asMap());
        }

        // The timer starts only on the move from empty to non-empty; later puts rely on the timer
        // already running.
        if (wasEmpty) {
            startTimer();
        }
    }

    public void remove(K key) {
        if (innerMap.containsKey(key)) {
            innerMap.remove(key);
            lastSeen.remove(key);
            observerSubject.invoke(asMap());
        }

        // The timer is stopped whenever the map ends up empty, even if the key was absent.
        if (innerMap.isEmpty()) {
            stopTimer();
        }
    }

    public Observable<Map<K, V>> getObservable() {
        return observerSubject.getObservable();
    }

    public void unfixItem(K key) {
        if (!lastSeen.containsKey(key)) {
            return;
        }
        // Setting the time to now gives an entry that was fixed a full timeout before it can
        // expire. A non-fixed entry just has its time refreshed.
        lastSeen.put(key, System.currentTimeMillis());
    }

    public void fixItem(K key) {
        if (!innerMap.containsKey(key)) {
            return;
        }
        // Null is the marker that cleanUp skips, so the entry survives every sweep until it is
        // removed explicitly or unfixed.
        lastSeen.put(key, null);
    }

    private void startTimer() {
        if (timerHandle != null) {
            return;
        }

        final AsyncScheduler scheduler = AsyncSchedulers.current();
        // A fresh object per start gives each timer a unique identity to compare against
        // timerHandle.
        final Object localTimerHandle = timerHandle = new Object();

        final boolean postGood = scheduler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // stopTimer cannot cancel the posted runnable, so it clears the handle
                        // instead. A pending run then sees a different handle, returns and does
                        // not post itself again.
                        if (localTimerHandle != timerHandle) {
                            return;
                        }

                        cleanUp();

                        // The runnable posts itself again after each sweep. If the sweep emptied
                        // the map, stopTimer has already cleared the handle, so that next run
                        // exits at once.
                        scheduler.postDelayed(this, timeout);
                    }
                },
                timeout
        );

        if (!postGood) {
            throw new RejectedExecutionException();
        }
    }

    private void stopTimer() {
        if (timerHandle == null) {
            return;
        }

        timerHandle = null;
    }

    /**
     * Removes the items whose last-seen time is more than {@code timeout} milliseconds ago. Fixed items are kept.
     */
    private void cleanUp() {

        final long nowUtc = System.currentTimeMillis();

        // The entries are iterated over a copy, because remove() changes lastSeen during the loop.
        for (Map.Entry<K, Long> entry : new HashSet<>(lastSeen.entrySet())) {
            if (entry.getValue() == null) {
                continue;
            }

            // An entry expires once its time plus the timeout is earlier than now. For example,
            // with a timeout of 5000, an entry seen at 1000 is removed at 6001. Since sweeps run
            // only every timeout, an entry can live almost twice the timeout.
            if (entry.getValue() + timeout < nowUtc) {
                this.remove(entry.getKey());
            }
        }

    }
}
