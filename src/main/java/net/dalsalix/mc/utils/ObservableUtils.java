/*
 * Operators on the library's Observable. filter, map and ofType each return an Observable whose
 * subscription registers a wrapping observer on the source, so every subscriber gets its own
 * source registration. first turns the next emitted value into a Promise.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

public class ObservableUtils {
  public static <T> Observable<T> filter(final Observable<T> observable, final Func1<T, Boolean, RuntimeException> predicate) {
    return (onNext) -> observable.addObserver((t) -> {
      if (predicate.invoke(t)) {
        onNext.invoke(t);
      }
    });
  }

  /**
   * Resolves with the first value; the isCompleted check ignores later ones. The registration is
   * closed once the promise settles, whether by result or by cancellation.
   */
  public static <T> Promise<T> first(final Observable<T> observable, final CancellationToken cancellationToken) {
    final PromiseSource<T> ps = new PromiseSource<>();

    final ObserverRegistration observerRegistration = observable.addObserver((t) -> {
      if (!ps.isCompleted()) {
        ps.setResult(t);
      }
    });

    return ps.getPromise().cancelable(cancellationToken, true).finallyOnUi(observerRegistration::close);
  }

  public static <TSrc, TTrg> Observable<TTrg> map(final Observable<TSrc> observable, final Func1<TSrc, TTrg, RuntimeException> func) {
    return (onNext) -> observable.addObserver((v) -> {
      onNext.invoke(func.invoke(v));
    });
  }

  /**
   * Values that are not instances of tClass are dropped, and so is null, because isInstance(null)
   * is false.
   */
  public static <TSrc, TTrg extends TSrc> Observable<TTrg> ofType(final Observable<TSrc> observable, final Class<TTrg> tClass) {
    return (onNext) -> observable.addObserver((v) -> {
      if (tClass.isInstance(v)) {
        onNext.invoke(tClass.cast(v));
      }
    });
  }
}
