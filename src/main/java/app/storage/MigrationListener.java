/*
 * Callbacks fired during the migration to version 5 with the auth data, preferences and user
 * settings that step removes, so a caller can keep or forward them.
 */
package app.storage;

import java.util.List;
import java.util.Map;

public interface MigrationListener {
    void onVersion5RemovingAuthData(List<String> removedUserJsons,
                                    Map<String, String> removedTokens);

    void onVersion5RemovingPreferences(Map<String, String> removedPrefs);

    void onVersion5RemovingUserSettings(Map<String, Map<String, String>> removedUserSettings);
}
