package com.fenvetix.updater.client.app;

import com.optimedirect.cypher.DecryptionEngine;
import com.optimedirect.cypher.OSCCypher;

import javax.crypto.Cipher;

/**
 * Decrypts values whose last byte picks where, in the decrypted KEY, a 24-byte key section starts.
 */
public class Cypher {

    private Cipher cipher;
    private String KEY;
    private DecryptionEngine engine;
    private int offset;

    public Cypher() throws Exception {
        engine = new DecryptionEngine();

        //randomizes a start location for the key (between 0 and 99)
        offset = (int) (Math.random() * 1000) % 100;

        OSCCypher cypher = new OSCCypher();
        KEY = cypher.decrypt("006b16321f8b415eb043e00a86ea66f87b3a1ff1c8c1bb8fcb9bc8136849569a29aff90dab4c9e64cd359e5426bfd255196d2fa8365895f9cbfbafab8868732f1e74b9db3b2a0309c18499b1b15a4d1d3d143dac0e9eb39ee8ec943f361230d2968a6d65779e1ed07e2efbb9e064621ca10e883b228aa8032d97e5fdaa6ba3f1c6");
    }

    /**
     * The last input byte is the key offset and is dropped from the ciphertext. A negative offset,
     * or one where offset + 24 exceeds KEY's byte length, throws ArrayIndexOutOfBoundsException.
     */
    public byte[] decrypt(byte[] bytes) throws Exception {
        //set the start of the key
        int offset = bytes[bytes.length - 1];

        //split the encrypted bytes from the given input into the
        //actual encrypted bytes without the offset byte.
        byte[] encrypted = new byte[bytes.length - 1];
        for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = bytes[i];
        }

        //fillup the keysection byte array
        byte[] keySection = new byte[24];
        byte[] key = KEY.getBytes();
        for (int i = 0; i < keySection.length; i++) {
            keySection[i] = key[offset + i];
        }

        //return the results of the decryption
        return engine.decrypt(keySection, encrypted);
    }

    /**
     * Input is signed byte values separated by '|', e.g. "12|-5|3" gives {12, -5, 3}. Empty fields
     * stay 0, and a value outside -128..127 makes parseByte throw.
     */
    public byte[] decrypt(String verification) throws Exception {
        String[] split = verification.split("\\|");
        byte[] bytes = new byte[split.length];
        for (int i = 0; i < split.length; i++) {
            if (!split[i].equals("")) {
                bytes[i] = Byte.parseByte(split[i]);
            }
        }
        return decrypt(bytes);
    }

    public String decryptToString(String text) throws Exception {
        // Decoded with the platform default charset.
        return new String(decrypt(text));
    }
}
