package testutil;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;
import com.zallevo.mobile.TapkeyServiceFactoryBuilder;
import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormatBuilder;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Shared helpers for tests under Robolectric (main looper paused). */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Pumps the main looper (10 ms of virtual time a step, real work such as HTTP meanwhile) until the promise
     * completes; returns its value or rethrows the exception it failed with. Fails after about 3000 steps.
     */
    public static <T> T await(Promise<T> promise) throws Exception {
        for (int i = 0; i < 3000 && promise.getResult() == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (promise.getResult() == null) {
                Thread.sleep(2);
            }
        }
        if (promise.getResult() == null) {
            throw new AssertionError("The promise did not complete.");
        }
        try {
            return promise.getResult().get();
        } catch (AsyncException e) {
            throw e.getSyncSrcException();
        }
    }

    /**
     * A service factory builder set up as TapkeySdkWrapper.init sets it up (tenant "wma", its advertising formats),
     * with the backend at baseUri; the caller adds a token refresh handler etc. and builds.
     */
    public static TapkeyServiceFactoryBuilder factoryBuilder(String baseUri) {
        System.setProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY, baseUri);
        Application application = RuntimeEnvironment.getApplication();
        return new TapkeyServiceFactoryBuilder(application)
                .setConfig(new TapkeyEnvironmentConfigBuilder().setTenantId("wma").build())
                .setBluetoothAdvertisingFormat(new TapkeyBleAdvertisingFormatBuilder()
                        .addV1Format("6e65742e-7470-6ba0-0000-060601810057")
                        .addV2Format(22356)
                        .build());
    }

    /** The app's token refresh: hands out the given tokens in turn, then fails; records what it was asked. */
    public static class TokenRefresher implements TokenRefreshHandler {
        public final List<String> tokens;
        public final List<String> refreshed = new ArrayList<>();
        public final List<String> failed = new ArrayList<>();

        public TokenRefresher(String... tokens) {
            this.tokens = new ArrayList<>(Arrays.asList(tokens));
        }

        @Override
        public Promise<String> refreshAuthenticationAsync(String userId, CancellationToken cancellationToken) {
            refreshed.add(userId);
            return tokens.isEmpty()
                    ? Async.PromiseFromException(new IllegalStateException("No token for " + userId + "."))
                    : Async.PromiseFromResult(tokens.remove(0));
        }

        @Override
        public void onRefreshFailed(String userId) {
            failed.add(userId);
        }
    }
}
