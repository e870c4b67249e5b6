/*
 * Combines any number of advertising formats, added in order through addV1Format and addV2Format,
 * into one format. Scan filters and GATT service configs are the concatenation of each format's
 * lists in the order the formats were added. The combined parser tries each format's parser in
 * that same order and returns the first non-null result.
 */
package com.zallevo.mobile.ble;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.ble.TapkeyBleAdvertisingFormatV1;
import net.dalsalix.mc.ble.TapkeyBleAdvertisingFormatV2;

/**
 * Builds the advertising format from the formats added, in the order added: their scan filters
 * and service configs are concatenated, and the first format that recognises a lock wins.
 */
public class TapkeyBleAdvertisingFormatBuilder {

    private final List<TapkeyBleAdvertisingFormat> formats = new ArrayList<>();

    public TapkeyBleAdvertisingFormatBuilder addV1Format(String serviceUuid) {
        formats.add(new TapkeyBleAdvertisingFormatV1(serviceUuid));
        return this;
    }

    public TapkeyBleAdvertisingFormatBuilder addV2Format(int domainId) {
        formats.add(new TapkeyBleAdvertisingFormatV2(domainId));
        return this;
    }

    public TapkeyBleAdvertisingFormat build() {
        // A snapshot, so add calls made after build() do not change a format already built; the
        // same builder can still be reused to build another.
        final List<TapkeyBleAdvertisingFormat> formats = new ArrayList<>(this.formats);

        return new TapkeyBleAdvertisingFormat() {
            @Override
            public TapkeyBleAdvertisingParser getAdvertisingParser() {
                // The parsers are collected once per getAdvertisingParser call, and the returned
                // lambda reuses that list on every parse.
                final List<TapkeyBleAdvertisingParser> parsers = new ArrayList<>();
                for (TapkeyBleAdvertisingFormat format : formats) {
                    parsers.add(format.getAdvertisingParser());
                }

                // Returns the first non-null result. For example, with V1 added before V2, bytes
                // that V1's parser recognises never reach V2's parser. Bytes that no parser
                // recognises, or any bytes when no format was added, give null.
                return advertisingData -> {
                    for (TapkeyBleAdvertisingParser parser : parsers) {
                        TapkeyAdvertisingData data = parser.parse(advertisingData);
                        if (data != null) {
                            return data;
                        }
                    }
                    return null;
                };
            }

            @Override
            public List<ScanFilter> getScanFilters() {
                // A new list on each call; it is empty if no format was added.
                List<ScanFilter> result = new ArrayList<>();
                for (TapkeyBleAdvertisingFormat format : formats) {
                    result.addAll(format.getScanFilters());
                }
                return result;
            }

            @Override
            public List<TapkeyBleGattServiceConfig> getServiceConfigs() {
                List<TapkeyBleGattServiceConfig> result = new ArrayList<>();
                for (TapkeyBleAdvertisingFormat format : formats) {
                    result.addAll(format.getServiceConfigs());
                }
                return result;
            }
        };
    }
}
