/*
 * Holds string hashing and symmetric encryption helpers that work on hex text. md5 returns a
 * lowercase hex digest. encryptAes and decryptAes take a 16-character key read as ASCII bytes,
 * which gives a 128-bit AES key. They exchange ciphertext as hex through bytesToHex and
 * hexToBytes.
 */
package com.obbelix.pellemex.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    public static String md5(String content) {
        String toMd5 = content;
        MessageDigest messageDigest = null;

        // Uses the platform default charset, so the digest of non-ASCII text depends on it.
        byte[] byteArray = toMd5.getBytes();
        byte[] md5Bytes = null;
        StringBuffer hexValue = null;
        String encryStr = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(byteArray);
            md5Bytes = messageDigest.digest();
            hexValue = new StringBuffer();
            for (int i = 0; i < md5Bytes.length; i++) {
                // Masking with 0xff turns negative bytes into 0..255; values below 16 get a
                // leading "0", e.g. 0x0a becomes "0a", so the digest is always 32 characters.
                int val = ((int) md5Bytes[i]) & 0xff;
                if (val < 16) {
                    hexValue.append("0");
                }
                hexValue.append(Integer.toHexString(val));
            }
            encryStr = hexValue.toString();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }

        return encryStr;
    }

    public static String decryptAes(String content, String secretKey) {
        // Every failure path leaves this null: null or wrong-length key, bad hex, or a cipher
        // error, which is only printed.
        String decryData = null;
        try {
            if (secretKey == null) {
                System.out.print("Key is null");
                return null;
            }
            if (secretKey.length() != 16) {
                System.out.print("Key len is not 16");
                return null;
            }

            // 16 ASCII characters become 16 key bytes, i.e. an AES-128 key.
            byte[] raw = secretKey.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original;

            byte[] encrypted1 = hexToBytes(content);

            try {
                original = cipher.doFinal(encrypted1);
                // Decoded with the platform default charset, the same as encryptAes uses for
                // encoding.
                String originalString = new String(original);
                decryData = originalString;
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        return decryData;
    }

    public static String encryptAes(String content, String secretKey)
            throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        String encryRs = null;

        if (secretKey == null) {
            System.out.print("Key is null");
            return null;
        }
        if (secretKey.length() != 16) {
            System.out.print("Key len is not 16");
            return null;
        }

        byte[] raw = secretKey.getBytes("ASCII");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] result = cipher.doFinal(content.getBytes());

        // bytesToHex returns uppercase, so it is lowered here to match md5's case.
        String encryString = bytesToHex(result).toLowerCase();

        encryRs = encryString;
        return encryRs;
    }

    public static byte[] hexToBytes(String hexString) {
        byte[] retValue = null;

        if (hexString != null) {
            int len = hexString.length();
            // Odd-length input returns null; a null input also returns null.
            if (len % 2 != 1) {
                retValue = new byte[len / 2];
                for (int i = 0; i != len / 2; i++) {
                    // Each pair of characters is parsed as base 16, e.g. "ff" gives 255, which the
                    // cast stores as byte -1.
                    retValue[i] = (byte) Integer.parseInt(hexString.substring(
                            i * 2, i * 2 + 2), 16);
                }
            } else {
                return retValue;
            }
        }

        return retValue;
    }

    public static String bytesToHex(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF); // 整数转成十六进制表示
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp); // 意思是如果每个数转化成16进制后是1位的话，就在它前面放置一个0
            // 否则的话，就放它本身
        }

        return sb.toString().toUpperCase(); // 将其全部转换成大写
    }
}
