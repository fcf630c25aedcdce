/*
 * Opens an encrypted raw resource through a two-step key chain. A base key is fetched from
 * SecureDataManager using two provider byte arrays and the app id bytes, and its SHA-1 text form
 * chooses which of two encrypted raw resources to read. That resource is decrypted with the base
 * key, and its text lines, joined without separators, become the key for the requested resource.
 * deriveKey must run before openEncryptedResource, because it sets the flag that
 * openEncryptedResource reads.
 */
package com.velnenor.camera.faultdetector;

import android.app.Application;
import android.util.Base64;
import android.util.Log;

import com.velnenor.securedatamanager.SecureDataManager;
import com.velnenor.securedatamanager.SecureDataManagerException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class  ResourceDecryptor {
    private static final String TAG = "Decryptor";
    private static final KeyProvider primaryKeyProvider = new PrimaryKeyProvider();
    private static final KeyProvider secondaryKeyProvider = new SecondaryKeyProvider();
    /**
     * ISO-8859-1 maps each character to exactly one byte.
     */
    private byte[] appIdBytes = "YOUR_APP_ID".getBytes(StandardCharsets.ISO_8859_1);
    private String expectedHash = "-12710-52-72-5542293-419-95-1113968-305398414";
    /**
     * Written by deriveKey and read by openEncryptedResource; it stays false until deriveKey has
     * run.
     */
    private boolean useAlternateResource;

    /**
     * Keeps only the low 8 bits of each value, so 200 becomes -56 and 256 becomes 0.
     */
    private static byte[] toByteArray(short[] shortArray) {
        byte[] result = new byte[shortArray.length];
        for (int i = 0; i < shortArray.length; i++) {
            result[i] = (byte) shortArray[i];
        }
        return result;
    }

    private InputStream openEncryptedResource(Application application) {
        int resId = useAlternateResource ? R.raw.data3 : R.raw.data4;
        return application.getResources().openRawResource(resId);
    }

    /**
     * Uses SecureDataManager to derive the key and selects the resource by the key's hash.
     */
    private String deriveKey() {
        String encryptKey = getSecureKey(primaryKeyProvider.getKey(),
                secondaryKeyProvider.getKey(), appIdBytes);
        // If getSecureKey failed, computeSha1 returns an empty string, the comparison is false and
        // data4 is chosen.
        useAlternateResource = computeSha1(encryptKey).equals(expectedHash);
        return encryptKey;
    }

    private String readDecryptedResource(Application application, AesDecryptor aes) {
        StringBuilder sb = new StringBuilder();
        String encryptKey = deriveKey();
        try (InputStream encryptedFileStream = openEncryptedResource(application)) {
            try (InputStream defaultInputStream = aes.decryptStream(encryptedFileStream, encryptKey)) {

                // Covers a null key or a failed decryption; the outer try-with-resources still
                // closes the encrypted stream.
                if (defaultInputStream == null) {
                    return null;
                }

                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(defaultInputStream))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to read encrypt key.");
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to get encrypt key.");
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to decrypt.");
        }
        // After a read error this returns whatever lines were appended before it, possibly none.
        return sb.toString();
    }

    private String computeSha1(String data) {
        if (data == null) {
            return "";
        }
        MessageDigest sha1 = null;
        String result = "";
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(data.getBytes());
            byte[] digest = sha1.digest();
            StringBuffer hexString = new StringBuffer();
            // Each byte is appended as a signed decimal with no separator, so bytes 5 and -3 give
            // "5-3"; expectedHash is compared in this form.
            for (int i = 0; i < digest.length; i++) {
                hexString.append(digest[i]);
            }
            result = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return result;
    }

    private static String encodeBase64(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    /**
     * @return null if NG.
     */
    private String getSecureKey(byte[] interpolatedSecret, byte[] state, byte[] appId) {
        String encryptKey = null;
        try {
            // The Base64 text, including any line terminator that Base64.DEFAULT adds, is both
            // hashed in deriveKey and decoded back to these bytes by AesDecryptor.
            byte[] secureKey = SecureDataManager.getSecureData(interpolatedSecret, state, appId);
            encryptKey = encodeBase64(secureKey);
        } catch (SecureDataManagerException | SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Failed to get secure key.");
        }
        return encryptKey;
    }

    InputStream openDecryptedRawResource(Application application, int resId) {
        AesDecryptor aes = new AesDecryptor();
        // The decrypted text from readDecryptedResource serves as the key here; when it is null,
        // decryptStream returns null without reading the resource.
        return aes.decryptStream(application.getResources().openRawResource(resId), readDecryptedResource(application, aes));
    }

    private abstract static class KeyProvider {
        protected abstract byte[] getKey();
    }

    private static class PrimaryKeyProvider extends KeyProvider {
        private static final short[] KEY_DATA = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0};

        @Override
        protected byte[] getKey() {
            // toByteArray allocates a new array on each call, so callers cannot alter KEY_DATA
            // through the returned bytes.
            return toByteArray(KEY_DATA);
        }
    }

    private static class SecondaryKeyProvider extends KeyProvider {
        private static final short[] KEY_DATA = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0};


        @Override
        protected byte[] getKey() {
            return toByteArray(KEY_DATA);
        }
    }
}
