/*
 * A mutable builder. Each setter stores its value in a package-visible field and returns this, so
 * calls can be chained. build() passes the builder itself to the factory constructor, which reads
 * the fields at that moment. Any setter not called leaves its field null, and that null is passed
 * on.
 */
package com.zallevo.mobile;

import android.app.Application;

import com.zallevo.mobile.auth.TokenRefreshHandler;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.manager.PushNotificationTokenProvider;

/**
 * Collects the settings of the SDK and builds the {@link TapkeyServiceFactory}.
 */
public class TapkeyServiceFactoryBuilder {

    /**
     * The application is the only value required up front and the only one that cannot be
     * replaced.
     */
    final Application application;
    TapkeyEnvironmentConfig config;
    TapkeyBleAdvertisingFormat bleAdvertisingFormat;
    TokenRefreshHandler tokenRefreshHandler;
    PushNotificationTokenProvider pushNotificationTokenProvider;

    public TapkeyServiceFactoryBuilder(Application application) {
        this.application = application;
    }

    public TapkeyServiceFactoryBuilder setConfig(TapkeyEnvironmentConfig config) {
        this.config = config;
        return this;
    }

    public TapkeyServiceFactoryBuilder setBluetoothAdvertisingFormat(TapkeyBleAdvertisingFormat format) {
        this.bleAdvertisingFormat = format;
        return this;
    }

    public TapkeyServiceFactoryBuilder setTokenRefreshHandler(TokenRefreshHandler tokenRefreshHandler) {
        this.tokenRefreshHandler = tokenRefreshHandler;
        return this;
    }

    public TapkeyServiceFactoryBuilder setPushNotificationTokenProvider(PushNotificationTokenProvider provider) {
        this.pushNotificationTokenProvider = provider;
        return this;
    }

    /**
     * Each call constructs a new factory. That reruns storage migration and all the wiring, and
     * creates another Bluetooth stack.
     */
    public TapkeyServiceFactory build() {
        return new TapkeyServiceFactory(this);
    }
}
