/*
 * Tests the storage manager on Robolectric's preferences in two ways. In one, a user and auth data
 * written by one instance are read by a new one after migrate. In the other, raw JSON seeded into
 * encrypted stores at data version 4 is migrated to version 7, and the converted entries and the
 * listener's report are checked.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.auth.AuthStorageData;
import net.dalsalix.mc.rest.GsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewInstanceReadsBackTheUser() {
        StorageManager first = new StorageManager(context);
        // Each instance is migrated before its stores are used, as both tests do.
        first.migrate(new NoOpMigrationListener());
        first.getUserStore().put("", "u1", new InternalUser("u1", "m1", "alice@example.com"));
        first.getAuthDataStore().put("", "u1", new AuthStorageData("token-1"));

        // A second instance over the same context must find the data in persisted storage.
        StorageManager second = new StorageManager(context);
        second.migrate(new NoOpMigrationListener());
        assertEquals("m1", second.getUserStore().get("", "u1").getMobileId());
        assertEquals("token-1", second.getAuthDataStore().get("", "u1").getAccessToken());
    }

    @Test
    public void migratesVersion4Data() {
        // The seeded stores are encrypted with this prefix and the device's ANDROID_ID, which the
        // migration must derive the same way to read them.
        String passphrase = "pwd" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Marks the stored data as version 4, so migrate starts from there.
        new PreferencesDataStore<>(context, "config", String.class).put("", "dataVersion", "4");
        put("userE", passphrase, "", "u1", "{id:'u1', mobileId:'m1', ipUserName:'alice@example.com'}");
        put("auth0E", passphrase, "", "u1", "{refresh_token:'rt-1'}");
        put("keyE", passphrase, "m1", "TE9DSw==", "{id:'k1', lockId:'TE9DSw==', grantId:'g1'}");
        // Its grant id has no entry in the grant store, so the migration is expected to drop this
        // key.
        put("keyE", passphrase, "m1", "TE9DSzI=", "{id:'k2', lockId:'TE9DSzI=', grantId:'g-gone'}");
        put("keyGrantE", passphrase, "u1", "g1", "{id:'g1'}");
        Map<String, String> removedTokens = new HashMap<>();

        StorageManager storage = new StorageManager(context);
        storage.migrate(new NoOpMigrationListener() {
            @Override
            public void onVersion5RemovingAuthData(List<String> removedUserJsons, Map<String, String> tokens) {
                removedTokens.putAll(tokens);
            }
        });

        assertEquals("alice@example.com", storage.getUserStore().get("", "u1").getIdentifier());
        assertTrue(storage.getAuthDataStore().get("", "u1").needsRefresh());
        assertEquals(Collections.singletonMap("u1", "rt-1"), removedTokens);
        assertEquals("g1", storage.getKeyStore().get("m1", "TE9DSw==").getGrant().getId());
        assertNull(storage.getKeyStore().get("m1", "TE9DSzI="));
        assertEquals("g1", storage.getUserGrantStore().get("u1", "g1").getId());
        // Migration ends with the version in the config store raised to 7.
        assertEquals("7", new PreferencesDataStore<>(context, "config", String.class).get("", "dataVersion"));
    }

    private void put(String namespace, String passphrase, String scope, String id, String json) {
        new EncryptedDataStore<>(context, namespace, JsonObject.class, passphrase)
                .put(scope, id, GsonUtils.fromJson(json, JsonObject.class));
    }
}
