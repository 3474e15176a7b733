/*
 * Computes MD5 over UTF-8 text as lower-case hex. Call init first, then update for each piece of
 * text, then hexDigest, which also resets the digest.
 */
package hash;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of UTF-8 text, as lower-case hex.
 */
public class Hasher {

    private MessageDigest digest;

    public void init() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(String text) {
        digest.update(text.getBytes(StandardCharsets.UTF_8));
    }

    public String hexDigest() {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as "ff"; %02x
            // pads 10 to "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
