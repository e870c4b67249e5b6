/*
 * Fans each migration callback out to every listener in the given list, in list order. Each
 * listener gets the same collections, so a change one listener makes to a map is seen by the
 * listeners after it.
 */
package app.storage;

import java.util.List;
import java.util.Map;

public class CompositeMigrationListener implements MigrationListener {

	private final List<MigrationListener> listeners;

	public CompositeMigrationListener(List<MigrationListener> listeners) {
		this.listeners = listeners;
	}

	@Override
	public void onVersion5RemovingAuthData(List<String> removedUserJsons, Map<String, String> removedTokens) {
		for (MigrationListener l: this.listeners) {
			l.onVersion5RemovingAuthData(removedUserJsons, removedTokens);
		}
	}

	@Override
	public void onVersion5RemovingPreferences(final Map<String, String> removedPrefs) {
		for (MigrationListener l: this.listeners) {
			l.onVersion5RemovingPreferences(removedPrefs);
		}
	}

	@Override
	public void onVersion5RemovingUserSettings(Map<String, Map<String, String>> removedUserSettings) {
		for (MigrationListener l: this.listeners) {
			l.onVersion5RemovingUserSettings(removedUserSettings);
		}
	}

}
