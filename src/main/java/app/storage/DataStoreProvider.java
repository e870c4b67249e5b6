/*
 * Gives access to the typed stores for push packages, users, user grants, key material and auth
 * data. StorageManager implements it by returning its cached, encrypted store instances.
 */
package app.storage;

import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.GrantDto;
import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.auth.AuthStorageData;

public interface DataStoreProvider {
    DataStore<PushPackage.List> getPushPackageStore();
    DataStore<InternalUser> getUserStore();
    DataStore<GrantDto> getUserGrantStore();
    DataStore<CryptArtifacts> getKeyStore();
    DataStore<AuthStorageData> getAuthDataStore();
}
