/*
 * Builds two Gson type adapter factories, one for each frame hierarchy, and each knows a fixed set
 * of concrete frame classes by simple name. Writing serializes a frame with Gson's next adapter
 * for its runtime class and puts a "type" property holding that class's simple name in front.
 * Reading parses the whole object into a tree, picks the subclass named by "type" and hands the
 * tree to Gson's next adapter for that subclass. Requests for types outside the base class are
 * declined, so other adapters handle them.
 */
package net.dalsalix.mc.ble.remote.model.gson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.ble.remote.model.GapCConnectRequest;
import net.dalsalix.mc.ble.remote.model.GapCDisconnectRequest;
import net.dalsalix.mc.ble.remote.model.GapCGattFrame;
import net.dalsalix.mc.ble.remote.model.GapFrame;
import net.dalsalix.mc.ble.remote.model.GapPAdvertisingFrame;
import net.dalsalix.mc.ble.remote.model.GapPConnectResponse;
import net.dalsalix.mc.ble.remote.model.GapPDisconnectResponse;
import net.dalsalix.mc.ble.remote.model.GapPGattFrame;
import net.dalsalix.mc.ble.remote.model.GattCmdDiscoverServices;
import net.dalsalix.mc.ble.remote.model.GattCmdRequestMtuChange;
import net.dalsalix.mc.ble.remote.model.GattCmdWriteCharacteristic;
import net.dalsalix.mc.ble.remote.model.GattEvtCharacteristicValueChanged;
import net.dalsalix.mc.ble.remote.model.GattEvtDiscoveredServices;
import net.dalsalix.mc.ble.remote.model.GattEvtMtuChanged;
import net.dalsalix.mc.ble.remote.model.GattFrame;

/**
 * Polymorphic JSON for the GapFrame and GattFrame hierarchies. Every frame object carries its
 * class as {@code "type": "<simple class name>"} next to its own fields, e.g.
 * {@code {"type":"GapPAdvertisingFrame","sender":"AA:BB:CC:DD:EE:01","receiver":"PHONE","rssi":-60,"advertisingData":"AgEGChZe/TBUVxEiM0Q="}};
 * reading dispatches on it.
 */
public class RemoteBluetoothStackTypeAdapters
{
    private static final String TYPE_PROPERTY = "type";

    /**
     * Knows the seven concrete GapFrame classes; a frame class not listed here can still be
     * written, but reading it fails.
     */
    public static final TypeAdapterFactory GapFrameTypeAdapterFactory = new FrameTypeAdapterFactory(GapFrame.class,
            GapCConnectRequest.class,
            GapCDisconnectRequest.class,
            GapCGattFrame.class,
            GapPConnectResponse.class,
            GapPDisconnectResponse.class,
            GapPGattFrame.class,
            GapPAdvertisingFrame.class);

    /**
     * The same scheme, for the six concrete GattFrame classes.
     */
    public static final TypeAdapterFactory GattFrameTypeAdapterFactory = new FrameTypeAdapterFactory(GattFrame.class,
            GattCmdRequestMtuChange.class,
            GattCmdDiscoverServices.class,
            GattCmdWriteCharacteristic.class,
            GattEvtMtuChanged.class,
            GattEvtDiscoveredServices.class,
            GattEvtCharacteristicValueChanged.class);

    private RemoteBluetoothStackTypeAdapters()
    {
    }

    private static class FrameTypeAdapterFactory implements TypeAdapterFactory
    {
        private final Class<?> baseType;
        /**
         * Keyed by simple name, so if two listed classes shared a simple name, only the later one
         * would remain.
         */
        private final Map<String, Class<?>> subtypesByName = new HashMap<>();

        FrameTypeAdapterFactory(Class<?> baseType, Class<?>... subtypes)
        {
            this.baseType = baseType;
            for (Class<?> subtype : subtypes)
            {
                subtypesByName.put(subtype.getSimpleName(), subtype);
            }
        }

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type)
        {
            final Class<? super T> requestedType = type.getRawType();
            // Returning null tells Gson this factory does not handle the type, so fields such as
            // Strings fall through to other adapters.
            if (!baseType.isAssignableFrom(requestedType))
            {
                return null;
            }

            // Fetched once for each created adapter; it writes and reads raw JSON trees.
            final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);

            return new TypeAdapter<T>()
            {
                @Override
                public void write(JsonWriter out, T value) throws IOException
                {
                    if (value == null)
                    {
                        out.nullValue();
                        return;
                    }

                    // getDelegateAdapter skips this factory, so Gson's next adapter runs instead
                    // of this one calling itself again. The runtime class is used because the
                    // declared type may be abstract.
                    @SuppressWarnings("unchecked")
                    TypeAdapter<Object> delegate = (TypeAdapter<Object>) gson.getDelegateAdapter(FrameTypeAdapterFactory.this, TypeToken.get(value.getClass()));

                    JsonObject result = new JsonObject();
                    // The type property is added first, so it leads the written object, as in the
                    // example above.
                    result.addProperty(TYPE_PROPERTY, value.getClass().getSimpleName());
                    for (Map.Entry<String, JsonElement> field : delegate.toJsonTree(value).getAsJsonObject().entrySet())
                    {
                        result.add(field.getKey(), field.getValue());
                    }
                    jsonElementAdapter.write(out, result);
                }

                @Override
                public T read(JsonReader in) throws IOException
                {
                    // Reading the full tree first lets the type property appear anywhere in the
                    // object, not only first.
                    JsonElement element = jsonElementAdapter.read(in);
                    if (element == null || element.isJsonNull())
                    {
                        return null;
                    }

                    JsonElement typeName = element.getAsJsonObject().get(TYPE_PROPERTY);
                    Class<?> subtype = typeName == null ? null : subtypesByName.get(typeName.getAsString());
                    // A missing or unknown type fails, and so does a known one outside the
                    // requested type, e.g. "GapPConnectResponse" when a GapCFrame is requested.
                    if (subtype == null || !requestedType.isAssignableFrom(subtype))
                    {
                        throw new JsonParseException("Unknown " + requestedType.getSimpleName() + " type: " + typeName);
                    }

                    @SuppressWarnings("unchecked")
                    T frame = (T) gson.getDelegateAdapter(FrameTypeAdapterFactory.this, TypeToken.get(subtype)).fromJsonTree(element);
                    return frame;
                }
            };
        }
    }
}
