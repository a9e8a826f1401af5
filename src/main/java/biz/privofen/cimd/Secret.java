/*
 * Derives an AES key from a text: its UTF-8 bytes are hashed with SHA-256 and the first 16 of the
 * 32 digest bytes form a 128-bit key, so equal texts always give equal keys.
 */
package biz.privofen.cimd;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

public class Secret {


    public final SecretKeySpec secretKeySpec;

    public Secret(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] secretBytes = text.getBytes("UTF-8");

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        secretBytes = sha.digest(secretBytes);
        secretBytes = Arrays.copyOf(secretBytes, 16);

        // den schlüssel erzeugen. diesen benutzen auch die cipher.
        secretKeySpec = new SecretKeySpec(secretBytes, "AES");


    }
}
