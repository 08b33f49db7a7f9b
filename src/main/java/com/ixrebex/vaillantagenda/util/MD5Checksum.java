/*
 * Streams a file through an MD5 digest and returns the 16-byte hash as 32 upper-case hex
 * characters.
 */
package com.ixrebex.vaillantagenda.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Checksum {

    /**
     * MD5 of the file's bytes as upper-case hex, the same form AppUtils.md5 gives for strings.
     */
    public static String getMD5Checksum(String absoluteFilePath) throws Exception {
        MessageDigest md = MessageDigest.getInstance(AppUtils.DIGEST_MD5);
        InputStream is = new FileInputStream(absoluteFilePath);
        try {
            byte[] bf = new byte[1024];
            int len;
            // read gives -1 at end of file, which ends the loop; only the len bytes actually read
            // are hashed.
            while ((len = is.read(bf)) > 0) {
                md.update(bf, 0, len);
            }
        } finally {
            is.close();
        }
        StringBuilder result = new StringBuilder();
        for (byte b : md.digest()) {
            // Each byte becomes exactly two digits: 0x0A gives "0A", and a negative byte such as
            // -1 gives "FF".
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }
}
