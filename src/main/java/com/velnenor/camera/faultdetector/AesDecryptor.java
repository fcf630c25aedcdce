/*
 * Decrypts a stream that starts with one byte giving the IV length, then the IV bytes, then
 * AES-CBC ciphertext. decryptStream Base64-decodes the key string and builds the key with
 * createSecretKey. It then decrypts the whole remainder into memory and returns it as a new
 * in-memory stream. Any failure is caught and yields null rather than an exception.
 */
package com.velnenor.camera.faultdetector;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesDecryptor {

    private static final int KEY_LENGTH = 16;
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

    /**
     * Returns null for keys shorter than 16 bytes; a null key then makes cipher.init throw, which
     * decryptStream catches and turns into a null result.
     */
    private static final SecretKey createSecretKey(byte[] keyData) {
        SecretKey sk = null;
        try {
            if (keyData.length >= KEY_LENGTH) {
                sk = new SecretKeySpec(keyData, ALGORITHM);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return sk;
    }

    private byte[] decodeBase64(String key) {
        return Base64.decode(key, Base64.DEFAULT);
    }

    InputStream decryptStream(InputStream stream, String key) {

        if (key == null) {
            return null;
        }

        byte[] iv = null;
        byte[] keyData = null;
        InputStream returnedStream = null;
        try {
            int ivLength;
            // The length is a single unsigned byte, 0 to 255; at end of stream read gives -1, the
            // array allocation throws and the method returns null.
            ivLength = stream.read();
            iv = new byte[ivLength];
            stream.read(iv, 0, ivLength);
            IvParameterSpec ivparams = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);

            keyData = decodeBase64(key);
            SecretKey decodedKey = createSecretKey(keyData);
            cipher.init(Cipher.DECRYPT_MODE, decodedKey, ivparams);

            // Read all data from stream.
            CipherInputStream cipherInputStream = new CipherInputStream(stream, cipher);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = cipherInputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
            }
            // Closing the CipherInputStream also closes the caller's stream, so on success the
            // input is fully consumed and closed.
            cipherInputStream.close();
            returnedStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            byteArrayOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Must clear key data.
            if (iv != null) {
                Arrays.fill(iv, (byte) 0);
            }
            if (keyData != null) {
                Arrays.fill(keyData, (byte) 0);
            }
        }

        return returnedStream;
    }
}
