/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key derived by PBKDF2 from the MP
 * passphrase with the class's constant salt and IV. Both string methods build a fresh Cipher
 * through getCipher on each call, so text from encryptPwd can be read back only with the same key
 * settings. Failures are logged and rethrown as IllegalStateException.
 */
package com.dg.soda.android.commons;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final String TAG = Crypto.class.getSimpleName();

    private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String MP = "master_password";
    private static final int ITERATION_COUNT = 1024;
    private static final int KEY_LENGTH = 128;
    // Placeholder salt
    private static final byte[] SALT = { 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final byte[] IV = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf };

    public static String encryptPwd(String strToEncrypt) {
        try
        {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, MP);
            byte[] cipherText = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));
            // Base64.DEFAULT adds padding and line breaks, and decryptPwd decodes with the same
            // flag.
            return Base64.encodeToString(cipherText, Base64.DEFAULT);
        }
        catch(Exception e)
        {
            Log.e(TAG, "AES encryption error");
            throw new IllegalStateException(e);
        }
    }

    public static String decryptPwd(String strToDecrypt) {
        // Decoding runs outside the try, so malformed Base64 raises IllegalArgumentException
        // directly rather than the wrapped IllegalStateException.
        byte[] cipherData = Base64.decode(strToDecrypt, Base64.DEFAULT);

        try
        {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, MP);
            byte[] decryptedData = cipher.doFinal(cipherData);
            String decrypted = new String(decryptedData, "UTF-8");
            return decrypted;
        }
        catch(Exception e)
        {
            Log.e(TAG, "AES decryption error");
            throw new IllegalStateException(e);
        }
    }

    public static Cipher getCipher(int mode, String passwd){
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
            // PBKDF2 with HMAC-SHA1 and 1024 iterations yields 128 bits, which are used as a
            // 16-byte AES key.
            SecretKey tmp = factory.generateSecret(new PBEKeySpec(passwd.toCharArray(), SALT, ITERATION_COUNT, KEY_LENGTH));
            SecretKeySpec secret = new SecretKeySpec(tmp.getEncoded(), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, secret, new IvParameterSpec (IV));
            return cipher;

        } catch (Exception e){
            Log.e(TAG, "Cipher instance");
            throw new IllegalStateException(e);

        }
    }
}
