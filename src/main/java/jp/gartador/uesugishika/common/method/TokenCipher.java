package jp.gartador.uesugishika.common.method;

import android.content.Context;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the tokens the app keeps in its preferences, with a key bound to this app:
 * AES/ECB/PKCS5Padding, the key derived from the package name. The app passes crypt type 0, the
 * only scheme there is.
 */
public class TokenCipher {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int BLOCK = 16;

    private final String packageName;

    public TokenCipher(Context context) {
        packageName = context.getPackageName();
    }

    /** Encrypts the UTF-8 bytes of text. */
    public byte[] encrypt(String text, int cryptType) {
        byte[] plain = text.getBytes(UTF_8);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            // AES with these parameters is part of every Java and Android platform.
            throw new IllegalStateException("AES is not available", e);
        }
    }

    /**
     * Decrypts data written by encrypt. Data that is not such a ciphertext (a value stored before
     * it was encrypted) is returned as it is.
     */
    public byte[] decrypt(byte[] data, int cryptType) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            return data;
        }
    }

    private SecretKeySpec key() throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(packageName.getBytes(UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, BLOCK), "AES");
    }
}
