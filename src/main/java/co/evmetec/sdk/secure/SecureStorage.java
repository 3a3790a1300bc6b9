/*
 * Stores an encrypted token and user secret, plus a plain user identifier, in app-private
 * SharedPreferences. A single instance per process derives one PBEWithMD5AndDES key from a fixed
 * char array and uses the device's ANDROID_ID bytes as the salt, so every cipher here shares the
 * same key and parameters. save encrypts and writes the values. getCredentials reads and decrypts
 * both secrets, and getToken and hasCredentials decrypt only the token. All instance methods are
 * synchronized on the one instance.
 */
package co.evmetec.sdk.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Secure Storage Used For Storing the user unique-id and password
 */

// Values are encrypted with PBEWithMD5AndDES
public class SecureStorage {

    private final SharedPreferences preferences;
    private static final char[] password = {'C', 'H', 'A', 'N', 'G', 'E', '_', 'M', 'E'};
    private static SecureStorage instance;

    private PBEParameterSpec paramSpec;
    private SecretKey key;

    /**
     * The first call builds the instance from the given context, and later calls ignore their
     * context and return it. If construction throws, instance stays null and the next call tries
     * again.
     */
    public static SecureStorage getInstance(Context context) throws SecureStorageException {
        if (instance == null) {
            instance = new SecureStorage(context);
        }
        return instance;
    }

    /**
     * Do not instantiate. Use getInstance(Context) instead.
     */
    private SecureStorage(Context context) throws SecureStorageException {
        // MODE_PRIVATE limits the file to this app's user id.
        preferences = context.getSharedPreferences("YEK_SFERP_ETAVIRP", Context.MODE_PRIVATE);
        try {
            KeySpec keySpec = new PBEKeySpec(password);
            key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
            // The salt is the device's ANDROID_ID, so stored values decrypt only while that id is
            // unchanged. A different salt yields a different key stream and decryption fails.
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // The iteration count of 20 must match between encrypting and decrypting, or existing
            // values become unreadable.
            paramSpec = new PBEParameterSpec(android_id.getBytes("utf-8"), 20);
        } catch (UnsupportedEncodingException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Wrapping the error lets getInstance pass it to the caller, and no instance is
            // cached.
            throw new SecureStorageException(e);
        }
    }

    /**
     * Any failure, such as bad Base64, a wrong key or a padding error, becomes null.
     * getCredentials reports that null as "decryption failed".
     */
    private synchronized String decrypt(String property) {
        try {

            byte[] encryptedBytes = property != null ? Base64.decode(property, Base64.DEFAULT) : new byte[0];

            Cipher dcipher = Cipher.getInstance("PBEWithMD5AndDES");
            dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            byte[] clear = dcipher.doFinal(encryptedBytes);
            return new String(clear, "utf-8");

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Does the same as decrypt, but lets checked crypto errors escape so getToken can wrap them.
     * It logs only whether a value exists and its byte length. A malformed Base64 value raises an
     * unchecked IllegalArgumentException, which is not in the list.
     */
    private synchronized String decryptV2(String property) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Log.w("SecureStorageV2", "decryptV2-has-value:" + (property != null));
        byte[] encryptedBytes = property != null ? Base64.decode(property, Base64.DEFAULT) : new byte[0];
        Log.w("SecureStorageV2", "decryptV2-bytes-size:" + encryptedBytes.length);
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        byte[] clear = cipher.doFinal(encryptedBytes);
        return new String(clear, "utf-8");

    }

    /**
     * A null input is encrypted as the empty string, so it is later read back as "" rather than
     * null. NO_WRAP yields one line of Base64, which decode with DEFAULT also accepts.
     */
    private synchronized String encrypt(String property) {
        try {
            byte[] unencryptedBytes = property != null ? property.getBytes("utf-8") : new byte[0];
            Cipher ecipher = Cipher.getInstance("PBEWithMD5AndDES");
            ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            byte[] raw = ecipher.doFinal(unencryptedBytes);
            byte[] encryptedBytes = Base64.encode(raw, Base64.NO_WRAP);
            return new String(encryptedBytes, "utf-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every key, including the unencrypted user identifier. apply updates memory at once
     * and writes to disk later.
     */
    public synchronized void clear3() {
        Log.w("SecureStorageV2", "clearData");
        preferences.edit().clear()
                .apply();
    }

    /**
     * The token and secret are always overwritten. The identifier is stored unencrypted and only
     * when non-null, so a null keeps the previous one.
     */
    public synchronized void save(String token, String userSecret, String userIdentifier) {
        String _token = encrypt(token);
        String _userSecret = encrypt(userSecret);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Y3K_N3K0T", _token).putString("Y3K_T3RK1S", _userSecret);
        if (userIdentifier != null) {
            editor.putString("userIdentifier", userIdentifier);
        }
        editor.apply();
    }

    /**
     * Checks presence in the order token, secret, identifier, and the first missing value decides
     * the message. Decryption only starts after all three exist.
     */
    public synchronized Credentials getCredentials() throws SecureStorageException {
        String _token = preferences.getString("Y3K_N3K0T", null);
        String _userSecret = preferences.getString("Y3K_T3RK1S", null);
        String _userIdentifier = preferences.getString("userIdentifier", null);
        if (_token == null) {
            throw new SecureStorageException("token == null");
        }
        if (_userSecret == null) {
            throw new SecureStorageException("userSecret == null");
        }
        if (_userIdentifier == null) {
            throw new SecureStorageException("userIdentifier == null");
        }

        String token = decrypt(_token);
        String userSecret = decrypt(_userSecret);
        if (token == null || userSecret == null) {
            throw new SecureStorageException("decryption failed");
        }
        return new Credentials(token, userSecret, _userIdentifier);

    }

    public synchronized String getToken() throws SecureStorageException {
        String property = preferences.getString("Y3K_N3K0T", null);
        try {
            return decryptV2(property);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | BadPaddingException | InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException e) {
            throw new SecureStorageException(e);
        }
    }

    public synchronized String getUserIdentifier() {
        return preferences.getString("userIdentifier", null);
    }

    /**
     * Only the token is checked, so true does not mean getCredentials will succeed. decryptV2
     * never returns null, so past the presence check this returns true or throws.
     */
    public synchronized boolean hasCredentials() throws SecureStorageException {
        Log.v("SecureStorageV2", String.format("hasCredentials:%s", preferences.getString("Y3K_N3K0T", null) != null));
        if (preferences.getString("Y3K_N3K0T", null) == null) {
            return false;
        }
        return getToken() != null;
    }

}
