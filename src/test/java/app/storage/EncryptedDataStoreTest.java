/*
 * Checks that an entry stored through a caching layer over the encrypted store reads back whole,
 * also from a fresh encrypted store. It also checks that the shared-preference files on disk
 * reveal none of its plain values, keys or namespace.
 */
package app.storage;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptedDataStoreTest {

    /**
     * Mixes a string, a byte array and a Date, so the round trip must keep each field type.
     */
    static class Entry {
        String name;
        byte[] secret;
        Date created;
    }

    @Test
    public void storesAnObjectAndReadsItBackWithNothingReadableInThePreferences() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataStore<Entry> store = new CachingDataStore<>(
            new EncryptedDataStore<>(context, "userE", Entry.class, "pwd-device-id"), 100);

        Entry entry = new Entry();
        entry.name = "Alice Plaintext";
        entry.secret = new byte[]{1, 2, 3};
        entry.created = new Date(1614834367089L);
        store.put("scope-x", "user-42", entry);

        assertEquals("Alice Plaintext", store.get("scope-x", "user-42").name);
        // A separate encrypted store with the same namespace and passphrase has no share in the
        // cache instance, so reading the entry here shows it was persisted and decrypts.
        Entry read = new EncryptedDataStore<>(context, "userE", Entry.class, "pwd-device-id").get("scope-x", "user-42");
        assertEquals("Alice Plaintext", read.name);
        assertArrayEquals(new byte[]{1, 2, 3}, read.secret);
        assertEquals(entry.created, read.created);
        assertEquals(Collections.singleton("user-42"), store.keys("scope-x"));
        assertEquals("Alice Plaintext", store.getAll2("scope-x").get(0).name);

        StringBuilder files = new StringBuilder();
        // Robolectric keeps shared preferences as files under the app's data directory; their
        // names and contents are joined into one text to search.
        File[] prefs = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        for (File file : prefs) {
            files.append(file.getName()).append('\n').append(new String(Files.readAllBytes(file.toPath()), UTF_8));
        }
        // Preference files must exist, so the absence checks below cannot pass on an empty
        // directory.
        assertTrue(files.toString(), files.toString().contains("data_"));
        for (String plain : new String[]{"Alice", "user-42", "scope-x", "userE", "AQID"}) {
            assertFalse(plain + " readable in " + files, files.toString().contains(plain));
        }
    }
}
