package jp.gartador.uesugishika.common.method;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the server's settings files: AES/CBC/PKCS5Padding, the key and IV being the UTF-8
 * bytes of the given strings (16 characters each for AES-128).
 */
public final class CryptoUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private CryptoUtil() {
    }

    /**
     * Reads the file at path and returns its decrypted bytes.
     *
     * @throws IOException when the file cannot be read, or the key, IV or content is not valid
     *         for AES/CBC/PKCS5Padding (an IV of the wrong length, a bad length or padding)
     * @throws InvalidKeyException when the key has no AES length (16, 24 or 32 bytes)
     */
    public static byte[] decryptFile(String key, String iv, String path)
            throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // The whole file is read into memory before decryption.
        byte[] content = readFile(new File(path));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The key is UTF-8 bytes, so only 16 ASCII characters make an AES-128 key. A non-ASCII
        // character takes more than one byte.
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(UTF_8), "AES");
        try {
            // The IV must be 16 bytes, the AES block size. Any other length fails here and is
            // reported as an IOException.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv.getBytes(UTF_8)));
            return cipher.doFinal(content);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot decrypt " + path + ": " + e.getMessage(), e);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // The file length is only a starting capacity. The loop still reads to the end of the
            // stream.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, file.length()));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
