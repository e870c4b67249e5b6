/*
 * Builds the app's stores and migrates their stored data between format versions. The constructor
 * creates a cached plain config store and derives a passphrase from the Android ID. It then builds
 * five encrypted stores with that passphrase, each behind a 100-entry LRU cache. migrate reads the
 * stored version, runs the newer migration steps in ascending order, calls upgrade on every store
 * and records the current version. The steps open extra store instances by namespace to reach data
 * kept in older formats.
 */
package app.storage;

import android.content.Context;
import android.provider.Settings;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.auth.AuthStorageData;

public class StorageManager implements DataStoreProvider {

    /**
     * Stored in configStore under the empty scope. A missing value counts as version 0.
     */
    private static final String DATA_VERSION_KEY = "dataVersion";

    /**
     * Every migrate call writes this value back. Steps in runMigrations guarded by v < N run only
     * while the stored version is below N, so each step runs once per installation.
     */
    private static final int CURRENT_VERSION = 7;

    private final Context context;

    private final DataStore<String> configStore;

    /**
     * Shared by every encrypted store. A different passphrase derives different keys and therefore
     * different file names, so the stores would see empty files instead of earlier data.
     */
    private final String passphrase;

    private final DataStore<InternalUser> userStore;
    private final DataStore<CryptArtifacts> keyStore;
    private final DataStore<GrantDto> userGrantStore;
    private final DataStore<PushPackage.List> pushPackageStore;
    private final DataStore<AuthStorageData> authDataStore;

    private final List<DataStore<?>> allStores;

    public StorageManager(Context context) {
        this.context = context;
        this.configStore = new CachingDataStore<>(
                new PreferencesDataStore<>(context, "config", String.class),
                100);
        // Derived before the encrypted stores below, whose constructors need it.
        this.passphrase = derivePassphrase(context, this.configStore);

        this.userStore = new CachingDataStore<>(
                new EncryptedDataStore<>(context, "userE", InternalUser.class, this.passphrase),
                100);
        this.keyStore = new CachingDataStore<>(
                new EncryptedDataStore<>(context, "keyE", CryptArtifacts.class, this.passphrase),
                100);
        this.userGrantStore = new CachingDataStore<>(
                new EncryptedDataStore<>(context, "userGrantsE", GrantDto.class, this.passphrase),
                100);
        this.pushPackageStore = new CachingDataStore<>(
                new EncryptedDataStore<>(context, "pushPackageE", PushPackage.List.class, this.passphrase),
                100);
        this.authDataStore = new CachingDataStore<>(
                new EncryptedDataStore<>(context, "authData", AuthStorageData.class, this.passphrase),
                100);

        // Fixed-size list over every store, used by migrate to call upgrade on each.
        this.allStores = Arrays.asList(this.configStore,
                this.userStore, this.keyStore, this.userGrantStore,
                this.pushPackageStore, this.authDataStore);
    }

    public void migrate(MigrationListener migrationListener) {
        // This read goes through the cache. parseInt throws on a non-numeric value.
        String verStr = this.configStore.get("", DATA_VERSION_KEY);
        int ver = verStr == null ? 0 : Integer.parseInt(verStr);
        if (ver < CURRENT_VERSION) {
            this.runMigrations(this.context, ver, this.passphrase, migrationListener);
            // upgrade on a cached store evicts its whole cache, so entries cached during migration
            // are dropped before normal use.
            for (DataStore<?> s: this.allStores) {
                s.upgrade(ver);
            }
        } else if (ver > CURRENT_VERSION) {
            // Thrown before the version is written, so a newer stored version is left unchanged.
            throw new UnsupportedOperationException("Cannot downgrade storage.");
        }
        // Written even when the version is already current. It follows runMigrations, so an
        // exception from any step leaves the old version stored and the steps run again next time.
        this.configStore.put("", DATA_VERSION_KEY, String.valueOf(CURRENT_VERSION));
    }

    @Override
    public DataStore<PushPackage.List> getPushPackageStore() {
        return pushPackageStore;
    }

    @Override
    public DataStore<InternalUser> getUserStore() {
        return userStore;
    }

    @Override
    public DataStore<GrantDto> getUserGrantStore() {
        return userGrantStore;
    }

    @Override
    public DataStore<CryptArtifacts> getKeyStore() {
        return keyStore;
    }

    private static String derivePassphrase(Context c, DataStore<String> configStore) {
        // Just use a fixed pepper and the device-specific id.

        String id = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The result depends only on the Android ID, so the same ID rebuilds the same keys on
        // every start.
        return "pwd" + id;
    }

    private void runMigrations(Context c, int v, String passphrase, MigrationListener migrationListener) {

        // User mobile ids are the scopes of the key store, so each user's keys are cleared before
        // the user list itself.
        if (v < 2) {
            // Drop the stored keys of every user, then the users themselves.

            List<InternalUser> users = userStore.getAll2("");
            for (InternalUser u: users) {
                keyStore.clear(u.getMobileId());
            }
            userStore.clear("");
        }

        if (v < 3) {
            // Switch to an encrypted implementation of the persistence providers.
            DataStore<String> oldConfigStore = new PreferencesDataStore<>(c, "config", String.class);
            DataStore<JsonObject> oldUserStore = new PreferencesDataStore<>(c, "user", JsonObject.class);
            // Same namespace and passphrase as the userStore field, so this writes to the file
            // userStore reads. The JsonObject type lets entries move without mapping to
            // InternalUser.
            DataStore<JsonObject> newUserStore = new EncryptedDataStore<>(c, "userE", JsonObject.class, passphrase);
            DataStore<GrantDto> newKeyGrantStore = new EncryptedDataStore<>(c, "keyGrantE", GrantDto.class, passphrase);
            DataStore<CryptArtifacts> oldKeyStore = new PreferencesDataStore<>(c, "key", CryptArtifacts.class);
            DataStore<GrantDto> oldKeyGrantStore = new PreferencesDataStore<>(c, "keyGrant", GrantDto.class);
            DataStore<PushPackage.List> oldPushPackageStore = new PreferencesDataStore<>(c, "pushPackage", PushPackage.List.class);

            Set<String> configKeys = new HashSet<>(oldConfigStore.keys(""));
            configKeys.remove(DATA_VERSION_KEY);

            // Move the global scope of the old stores into the encrypted ones.

            moveEntries(oldUserStore, newUserStore, "");
            moveEntries(oldKeyStore, keyStore, "");
            moveEntries(oldKeyGrantStore, newKeyGrantStore, "");
            moveEntries(oldPushPackageStore, pushPackageStore, "");

            // The above only covers the global scope; move the
            // per-user key and key grant scopes as well.

            List<InternalUser> iUsers = userStore.getAll2("");
            for (InternalUser u: iUsers) {
                moveEntries(oldKeyStore, keyStore, u.getMobileId());
                // Keys are scoped by mobile id, but key grants by user id.
                moveEntries(oldKeyGrantStore, newKeyGrantStore, u.getId());
            }
        }

        if (v < 5) {
            // Remove cookies, tokens, user settings and preferences from
            // the encrypted stores; stored users must refresh their auth data.

            DataStore<String> userSettingStore = new EncryptedDataStore<>(c, "userSettingsE", String.class, passphrase);
            DataStore<String> cookieStore = new EncryptedDataStore<>(c, "cookieE", String.class, passphrase);
            // Shadows the field with a JsonObject view of the same userE file, so individual JSON
            // fields can be edited.
            DataStore<JsonObject> userStore = new EncryptedDataStore<>(c, "userE", JsonObject.class, passphrase);
            DataStore<JsonObject> auth0Store = new EncryptedDataStore<>(c, "auth0E", JsonObject.class, passphrase);
            DataStore<String> prefsStore = new EncryptedDataStore<>(c, "prefsE", String.class, passphrase);

            Map<String, Map<String, String>> removedUserSettings = new HashMap<>();

            cookieStore.clear("");

            List<JsonObject> users = userStore.getAll2("");
            for (JsonObject u: users) {
                if (u == null) continue;
                String id = u.get("id").getAsString();
                if (id == null) continue;

                Map<String, String> m = new HashMap<>();
                for (String key: userSettingStore.keys(id)) {
                    m.put(key, userSettingStore.get(id, key));
                }
                // Only users with at least one setting appear in the map passed to the listener.
                if (!m.isEmpty()) {
                    removedUserSettings.put(id, m);
                }
                userSettingStore.clear(id);
            }

            if (!removedUserSettings.isEmpty() && migrationListener != null) {
                // Invoke optional listener.
                migrationListener.onVersion5RemovingUserSettings(removedUserSettings);
            }

            List<String> removedUserJsons = new ArrayList<>();
            for (JsonObject u: users) {
                if (u == null) continue;
                String id = u.get("id").getAsString();
                if (id == null) continue;

                // Copy the user name into the e-mail field.

                if (u.has("ipUserName")) {
                    u.add("email", u.get("ipUserName"));
                }

                // The snapshot is taken after email is filled but before ipUserName is removed, so
                // the listener sees both fields.
                removedUserJsons.add(u.toString());

                if (u.has("ipUserName")) {
                    u.remove("ipUserName");
                }

                userStore.put("", id, u);

                // Store an invalid auth data record that forces a refresh.
                AuthStorageData authData = new AuthStorageData("invalid-needs-refresh");
                // Goes through the cached authDataStore field, unlike the local stores above.
                authDataStore.put("", id, authData);
            }

            Map<String, String> removedTokens = new HashMap<>();

            // Tokens are collected by id before auth0Store is cleared below.
            for (String id: auth0Store.keys("")) {
                JsonObject jo = auth0Store.get("", id);
                removedTokens.put(id, jo.get("refresh_token").getAsString());
            }

            // Listeners run before the matching clear. If one throws, the clear is skipped and
            // migrate does not record the new version.
            if (migrationListener != null) {
                // Invoke optional listener.
                migrationListener.onVersion5RemovingAuthData(removedUserJsons, removedTokens);
            }

            auth0Store.clear("");

            HashMap<String, String> removedPrefs = new HashMap<>();

            for (String id: prefsStore.keys("")) {
                removedPrefs.put(id, prefsStore.get("", id));
            }

            if (migrationListener != null) {
                // Invoke optional listener.
                migrationListener.onVersion5RemovingPreferences(removedPrefs);
            }

            prefsStore.clear("");
        }

        if (v < 6) {
            // Rename field "email" into "identifier" in stored users.

            DataStore<JsonObject> userStore = new EncryptedDataStore<>(c, "userE", JsonObject.class, passphrase);

            List<JsonObject> users = userStore.getAll2("");
            for (JsonObject u : users) {
                if (u == null) continue;
                String id = u.get("id").getAsString();
                if (id == null) continue;

                // An existing identifier is kept, and email then stays in place. Every user is
                // written back either way.
                if (!u.has("identifier") && u.has("email")) {
                    u.add("identifier", u.get("email"));
                    u.remove("email");
                }

                userStore.put("", id, u);
            }
        }

        if (v < 7) {
            // Attach the grants to the stored keys and move the key grants
            // into the user grant store; keys without a grant are removed.

            DataStore<GrantDto> keyGrantStore = new EncryptedDataStore<>(c, "keyGrantE", GrantDto.class, passphrase);

            List<InternalUser> users = userStore.getAll2("");
            for (InternalUser u : users) {
                String mobileId = u.getMobileId();
                String userId = u.getId();
                // getAll2 returns a new list, so removing or rewriting keys inside the loop does
                // not disturb the iteration.
                List<CryptArtifacts> userArtifacts = keyStore.getAll2(mobileId);
                for (CryptArtifacts a: userArtifacts) {
                    if (a.getGrant() != null) continue;

                    String grantId = a.getGrantId();
                    // A key with no grant id, or whose grant is missing from the old store under
                    // the user's id, is deleted.
                    GrantDto grant = grantId == null
                            ? null
                            : keyGrantStore.get(userId, grantId);

                    if (grant == null) {
                        getKeyStore().remove(mobileId, a.getLockId());
                    } else {
                        a.setGrant(grant);
                        this.keyStore.put(mobileId, a.getLockId(), a);
                    }
                }
                // This user's old grants move into userGrantStore under the same user id scope.
                moveEntries(keyGrantStore, this.userGrantStore, userId);
                keyGrantStore.clear(userId);
            }
        }
    }

    /**
     * Moves one entry at a time: read it, write it to the target, then delete it from the source.
     * A null key set does nothing, and a null value read from the source is written as is.
     */
    private <T> void copyEntries(DataStore<T> from, DataStore<T> to, String ns,
                             Set<String> keys) {
        if (keys != null) {
            for (String key: keys) {
                T value = from.get(ns, key);
                to.put(ns, key, value);
                from.remove(ns, key);
            }
        }
    }

    private <T> void moveEntries(DataStore<T> from, DataStore<T> to, String ns) {
        // After copying, clear empties the source scope. A scope "" holding keys a and b ends with
        // both in the target and none in the source.
        copyEntries(from, to, ns, from.keys(ns));
        from.clear(ns);
    }

    @Override
    public DataStore<AuthStorageData> getAuthDataStore() {
        return authDataStore;
    }
}
