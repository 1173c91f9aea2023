/*
 * Computes MD5 digests as lowercase hex strings, from a byte array in md5Bin or from a file read
 * in chunks in md5File. Both return an empty string for empty input or when digesting fails, and
 * they log failures through Logger.ERROR.
 */
package com.obbelix.upload.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;

public final class MD5 {
    public static String md5Bin(byte[] msg) {
        String md5value = "";
        do {
            if (0 == msg.length) {
                break;
            }
            StringBuilder sb = new StringBuilder();
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] mbytes = md.digest(msg);
                for (byte aByte : mbytes) {
                    // Masking with 0xFF turns a negative byte such as -1 into 255, which prints as
                    // ff rather than a sign-extended ffffffff.
                    int number = aByte & 0xFF;
                    String tmp = Integer.toHexString(number);
                    // Single-digit values get a leading 0, so 10 prints as 0a; every byte adds two
                    // characters, 32 in all.
                    if (1 == tmp.length()) {
                        sb.append(0);
                    }
                    sb.append(tmp);
                }
            } catch (Exception e) {
                Logger.ERROR(String.format(Locale.US, "calculate md5 value of specific memory block failed: %s", e.getMessage()));
                e.printStackTrace();
            }
            md5value = sb.toString();
        } while(false);
        return md5value;
    }

    public static String md5File(final String path) {
        String md5value = "";
        do {
            if (null == path || path.isEmpty()) {
                break;
            }
            StringBuilder sb = new StringBuilder();
            try {
                File f = new File(path);
                // Missing paths and directories are sent to the catch, giving an empty result.
                if (!f.isFile()) {
                    throw new Exception(String.format(Locale.US, "this is a invalid file with path=%s", path));
                }
                MessageDigest md = MessageDigest.getInstance("MD5");
                FileInputStream fileInputStream = new FileInputStream(f);
                // 256 KB chunks keep memory use fixed for large files.
                byte[] buffer = new byte[256*1024];
                int readLength = 0;
                while (-1 != (readLength = fileInputStream.read(buffer, 0, buffer.length)))
                    md.update(buffer, 0, readLength);
                fileInputStream.close();

                byte[] mbytes = md.digest();
                for (byte aByte : mbytes) {
                    int number = aByte & 0xFF;
                    String tmp = Integer.toHexString(number);
                    if (1 == tmp.length()) {
                        sb.append(0);
                    }
                    sb.append(tmp);
                }
            } catch (Exception e) {
                Logger.ERROR(String.format(Locale.US, "calculate md5 value of specific file failed: %s", e.getMessage()));
                e.printStackTrace();
            }
            // Every throw in the try comes before any hex is appended, so a failure leaves sb
            // empty and returns an empty string.
            md5value = sb.toString();
        } while (false);
        return md5value;
    }
}
