/*
 * Implements each MigrationListener callback with an empty body, so the removed data is discarded.
 * It can be passed to migrate wherever no listener is needed.
 */
package app.storage;

import java.util.List;
import java.util.Map;

public class NoOpMigrationListener implements MigrationListener {

	@Override
	public void onVersion5RemovingAuthData(List<String> removedUserJsons, Map<String, String> removedTokens) {
		// Nothing to do.
	}

	@Override
	public void onVersion5RemovingPreferences(final Map<String, String> prefs) {
		// Nothing to do.
	}

	@Override
	public void onVersion5RemovingUserSettings(Map<String, Map<String, String>> removedUserSettings) {
		// Nothing to do.
	}

}
