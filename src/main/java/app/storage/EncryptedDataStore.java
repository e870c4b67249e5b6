/*
 * Persists Gson-serialized objects in SharedPreferences, encrypting file names, entry names and
 * values with AES. Two keys come from a SHA-256 digest of the namespace and passphrase: one
 * encrypts collection names and keys, the other encrypts JSON values. Every plaintext carries a
 * prefix of namespace, collection and, for values, the key, and decryption checks that prefix. An
 * entry is found by encrypting the requested key again and reading that entry name.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.mc.rest.GsonUtils;

/**
 * A simple persistence store that serializes objects using GSON and
 * stores them encrypted in a SharedPreferences.
 */
public class EncryptedDataStore<T> implements DataStore<T> {

    private static String CHARSET = "UTF-8";

    private final String namespace;
    private final Context context;
    private final Class<T> type;

    private final SecretKey nameKey;
    private final SecretKey valueKey;

    public EncryptedDataStore(Context context, String namespace, Class<T> type,
                              String passphrase) {
        if (passphrase == null) throw new IllegalArgumentException();
        this.namespace = Uri.encode(namespace);
        this.context = context;
        this.type = type;

        // Keys are derived from the raw namespace. The field above keeps the encoded form, which
        // is used in prefixes.
        SecretKey[] keys = deriveKeys(namespace, passphrase);
        this.nameKey = keys[0];
        this.valueKey = keys[1];
    }

    private Cipher createCipher(SecretKey k, int mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV is fixed, so encryption is deterministic: the same key, prefix and plaintext
            // always give the same ciphertext. get, put and remove rely on this to find an entry
            // by encrypting its key again.
            cipher.init(mode, k, new IvParameterSpec(new byte[16]));
            return cipher;
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String encryptValue(String collection, String key,
                                String value) {
        // The value's prefix includes the key, so a ciphertext copied under another key fails the
        // prefix check in decrypt.
        return encrypt(this.valueKey, keyPrefix(collection, key), value);
    }

    private SecretKey[] deriveKeys(String scope, String passphrase) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(("pwd" + scope + passphrase).getBytes(CHARSET));
            byte[] keyBytes = md.digest();

            // Split the digest into two keys.

            SecretKey key1 = new SecretKeySpec(keyBytes, 0, 16, "AES");
            // Bytes 0 to 15 of the 32-byte digest form the name key and bytes 16 to 31 form the
            // value key, each 128 bits long.
            SecretKey key2 = new SecretKeySpec(keyBytes, 16, 16, "AES");

            return new SecretKey[]{key1, key2};
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String prefsName(String collection) {
        // The namespace acts as prefix, so equal collection names in different namespaces map to
        // different files. For namespace "userE" and the empty collection, the 5-byte plaintext
        // pads to one 16-byte block, giving "data_" plus 22 characters.
        return "data_" + Uri.encode(encrypt(this.nameKey, this.namespace, collection));
    }

    private SharedPreferences openPrefs(String collection) {
        String name = prefsName(collection);
        return this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private String keyPrefix(String collection, String key) {
        // The key is appended unencoded. The trailing semicolon separates the prefix from the JSON
        // that follows it in the plaintext.
        return namespace + ";" + Uri.encode(collection) + ";" + key + ";";
    }

    private String encrypt(SecretKey k, String prefix, String plaintext) {
        try {
            Cipher c = createCipher(k, Cipher.ENCRYPT_MODE);
            byte[] payload = (prefix + plaintext).getBytes(CHARSET);
            byte[] encBytes = c.doFinal(payload);
            // URL-safe Base64 without padding or line breaks keeps the result usable in file and
            // entry names. A 16-byte ciphertext becomes 22 characters.
            return Base64.encodeToString(encBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String decodeKey(String collection, String encryptedKey) {
        // Uses the same name key and prefix as encryptKey, so a name from one collection does not
        // decrypt as a name of another.
        String prefix = namespace + ";" + Uri.encode(collection) + ";";
        return decrypt(this.nameKey, prefix, encryptedKey);
    }

    private String encryptKey(String collection, String key) {
        String prefix = namespace + ";" + Uri.encode(collection) + ";";
        return encrypt(this.nameKey, prefix, key);
    }

    private String decrypt(SecretKey k, String prefix, String ciphertext) {
        try {
            Cipher c = createCipher(k, Cipher.DECRYPT_MODE);
            byte[] encBytes = Base64.decode(ciphertext, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] decBytes = c.doFinal(encBytes);
            String decChars = new String(decBytes, CHARSET);
            // A wrong prefix means the ciphertext belongs to another namespace, collection or key.
            // It surfaces as a RuntimeException, as does a malformed Base64 string or a padding
            // error.
            if (!decChars.startsWith(prefix)) throw new RuntimeException();

            return decChars.substring(prefix.length());
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public T get(String scope, String id) {
        Gson gson = GsonUtils.getInstance();
        String encryptedId = encryptKey(scope, id);
        SharedPreferences sp = openPrefs(scope);
        // Scope selects the file and the encrypted id selects the entry. An absent entry returns
        // null without any decryption.
        String json = sp.getString(encryptedId, null);
        if (json == null) return null;
        return deserialize(gson, scope, id, json);
    }

    @Override
    public void clear(String scope) {
        SharedPreferences sp = openPrefs(scope);
        SharedPreferences.Editor eds = sp.edit();
        eds.clear();
        eds.commit();
    }

    @Override
    public List<T> getAll2(String scope) {
        Gson gson = GsonUtils.getInstance();
        SharedPreferences p = openPrefs(scope);
        Map<String, ?> all = p.getAll();
        List<T> result = new ArrayList<>(all.size());
        for (Map.Entry<String, ?> e: all.entrySet()) {
            String encryptedId = e.getKey();
            // Each entry name is decrypted first, because the value's prefix check needs the plain
            // key. The result order follows the map returned by getAll.
            String id = decodeKey(scope, encryptedId);
            String json = (String)e.getValue();
            result.add(deserialize(gson, scope, id, json));
        }
        return result;
    }

    private String decryptValue(String collection, String key, String value) {
        try {
            return decrypt(this.valueKey, keyPrefix(collection, key), value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private T deserialize(Gson gson, String collection, String key, String ciphertext) {
        String json = decryptValue(collection, key, ciphertext);
        if (json == null) return null;
        return gson.fromJson(json, this.type);
    }

    @Override
    public void put(String scope, String id, T value) {
        Gson gson = GsonUtils.getInstance();
        // Gson serializes a null value as the text null, so it is stored as an entry. get then
        // returns null for it, the same as for a missing key, while keys still lists it.
        String json = gson.toJson(value);
        String encryptedValue = encryptValue(scope, id, json);
        SharedPreferences sp = openPrefs(scope);
        SharedPreferences.Editor eds = sp.edit();
        String encryptedId = encryptKey(scope, id);
        eds.putString(encryptedId, encryptedValue);
        eds.commit();
    }

    @Override
    public void remove(String scope, String id) {
        SharedPreferences sp = openPrefs(scope);
        SharedPreferences.Editor eds = sp.edit();
        String encryptedId = encryptKey(scope, id);
        eds.remove(encryptedId);
        eds.commit();
    }

    @Override
    public Set<String> keys(String scope) {
        SharedPreferences sp = openPrefs(scope);
        Map<String, ?> all = sp.getAll();
        Set<String> encryptedKeys = all.keySet();
        Set<String> keys = new HashSet<>();
        for (String ek: encryptedKeys) {
            // Entry names are decrypted back to plain keys. An entry not written by this store
            // with the same passphrase makes decrypt throw.
            keys.add(decodeKey(scope, ek));
        }
        return keys;
    }

    @Override
    public void upgrade(int toVersion) {
        // Nothing to migrate.
    }
}
