package jp.gartador.uesugishika.common.method;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the tokens the app keeps in its preferences, with a key bound to this app and device.
 *
 * Type 0 is the old scheme: AES/ECB/PKCS5Padding, the key derived from the package name. Type 1
 * (and any other value) is AES/CBC/PKCS5Padding, the key derived from the package name and the
 * device's ANDROID_ID, with a random IV written before the ciphertext.
 */
public class TokenCipher {

    /** The old scheme. */
    public static final int TYPE_LEGACY = 0;
    /** The current scheme. */
    public static final int TYPE_DEVICE = 1;

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int BLOCK = 16;

    private final String packageName;
    private final String deviceId;

    public TokenCipher(Context context) {
        packageName = context.getPackageName();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = id == null ? "" : id;
    }

    /** Encrypts the UTF-8 bytes of text with the scheme of cryptType. */
    public byte[] encrypt(String text, int cryptType) {
        byte[] plain = text.getBytes(UTF_8);
        try {
            if (cryptType == TYPE_LEGACY) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key(cryptType));
                return cipher.doFinal(plain);
            }
            byte[] iv = new byte[BLOCK];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(cryptType), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain);
            byte[] out = Arrays.copyOf(iv, BLOCK + body.length);
            System.arraycopy(body, 0, out, BLOCK, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            // AES with these parameters is part of every Java and Android platform.
            throw new IllegalStateException("AES is not available", e);
        }
    }

    /**
     * Decrypts data written by encrypt with the same cryptType. Data that is not such a
     * ciphertext (a value stored before it was encrypted) is returned as it is.
     */
    public byte[] decrypt(byte[] data, int cryptType) {
        try {
            if (cryptType == TYPE_LEGACY) {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key(cryptType));
                return cipher.doFinal(data);
            }
            if (data.length < 2 * BLOCK) {
                return data;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(cryptType), new IvParameterSpec(data, 0, BLOCK));
            return cipher.doFinal(data, BLOCK, data.length - BLOCK);
        } catch (GeneralSecurityException e) {
            return data;
        }
    }

    private SecretKeySpec key(int cryptType) throws GeneralSecurityException {
        String seed = cryptType == TYPE_LEGACY ? packageName : packageName + ":" + deviceId;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, BLOCK), "AES");
    }
}
