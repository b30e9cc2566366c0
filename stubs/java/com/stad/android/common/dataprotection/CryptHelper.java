// Stand-in for com.stad.android.common.dataprotection.CryptHelper, written for this project; not the original library.
package com.stad.android.common.dataprotection;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC/PKCS5Padding with Base64 text. The key bytes are the SHA-256 of the key
 * string's UTF-8 bytes; the IV bytes are the MD5 of the IV string's UTF-8 bytes.
 * A null key or IV is treated as "".
 */
public final class CryptHelper {

    public enum EncryptionAlgorithm { AES_256 }

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private CryptHelper() {
    }

    /** Returns s unchanged. */
    public static String dofc(String s) {
        return s;
    }

    public static String encryptText(String plain, String key, String iv, EncryptionAlgorithm alg) throws Exception {
        if (plain == null) {
            throw new IllegalArgumentException("plain text is null");
        }
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv, alg);
        byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decryptText(String cipherText, String key, String iv, EncryptionAlgorithm alg) throws Exception {
        if (cipherText == null) {
            throw new IllegalArgumentException("cipher text is null");
        }
        byte[] in = Base64.getDecoder().decode(cipherText.trim());
        if (in.length == 0 || in.length % 16 != 0) {
            throw new IllegalArgumentException("not an AES ciphertext");
        }
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv, alg);
        return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, String iv, EncryptionAlgorithm alg) throws Exception {
        if (alg != null && alg != EncryptionAlgorithm.AES_256) {
            throw new IllegalArgumentException("unsupported algorithm: " + alg);
        }
        byte[] keyBytes = digest("SHA-256", key);
        byte[] ivBytes = digest("MD5", iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
        return cipher;
    }

    private static byte[] digest(String algorithm, String s) throws Exception {
        return MessageDigest.getInstance(algorithm).digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
    }
}
