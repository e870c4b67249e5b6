package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Action1;
import com.zallevo.mobile.utils.Observable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Multicast subject: invoke passes a value synchronously to every observer added through the
 * observable.
 */
public class ObserverSubject<T> {

    private static final String TAG = "ObserverSubject";

    /**
     * One holder per registration, so closing a registration removes exactly that one, even when
     * the same observer was added twice.
     */
    private final List<Holder<Action1<? super T, ? extends Exception>>> observers = new CopyOnWriteArrayList<>();

    private final Observable<T> observable = observer -> {
        final Holder<Action1<? super T, ? extends Exception>> entry = new Holder<>(observer);
        observers.add(entry);
        return () -> observers.remove(entry);
    };

    /**
     * Calls every observer with the value. An exception from an observer is logged and does not
     * stop the others.
     */
    public void invoke(T value) {
        for (Holder<Action1<? super T, ? extends Exception>> entry : observers) {
            try {
                entry.value.invoke(value);
            } catch (Exception e) {
                Log.e(TAG, "Observer failed.", e);
            }
        }
    }

    public Observable<T> getObservable() {
        return observable;
    }
}
