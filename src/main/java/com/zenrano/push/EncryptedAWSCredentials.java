/*
 * Supplies AWS credentials to the SDK by decrypting the access key and the secret key once, in the
 * constructor, with AES using the given key text. The key's bytes are fitted to the 16 bytes
 * AES-128 needs, each Base64 value is decoded and decrypted, and the trimmed text is kept for the
 * getters.
 */
package com.zenrano.push;

import android.util.Base64;

import com.amazonaws.auth.AWSCredentials;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class EncryptedAWSCredentials implements AWSCredentials {

    private String accessKey;
    private String secretKey;

    /**
     * The encrypted secret comes first and the access key second; callers must pass them in that
     * order. Both are decrypted with the same key.
     */
    EncryptedAWSCredentials(String secretKey, String accessKey, String key) {
        this.accessKey = decrypt(accessKey, key.getBytes());
        this.secretKey = decrypt(secretKey, key.getBytes());
    }

    @Override
    public String getAWSAccessKeyId() {
        return accessKey;
    }

    @Override
    public String getAWSSecretKey() {
        return secretKey;
    }

    private String decrypt(String aes, byte[] key) {
        String encryptedData = "";
        SecretKeySpec secret = new SecretKeySpec(padKey(key), "AES");
        try {
            // ECB with NoPadding requires the decoded input to be a whole number of 16-byte
            // blocks. The "BC" provider name selects the Bouncy Castle provider.
            Cipher encryptCipher = Cipher.getInstance("AES/ECB/NoPadding", "BC");
            encryptCipher.init(Cipher.DECRYPT_MODE, secret);
            byte[] encodedBytes = encryptCipher.doFinal(Base64.decode(aes.getBytes(), Base64.NO_PADDING));
            encryptedData = new String(encodedBytes);
            // trim removes leading and trailing characters at or below a space, so fill bytes of
            // that kind in the last block don't end up in the credentials. On any failure the
            // method returns the still-empty result.
            return encryptedData.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return encryptedData;
        }
    }

    // Zero-pads or truncates the key to 16 bytes
    private byte[] padKey(byte[] keyBytes) {
        // For example, a 3-byte key fills the first three bytes and leaves the other 13 as zero; a
        // 20-byte key keeps only its first 16 bytes.
        byte[] keyPadded = new byte[16];
        for (int counter = 0; counter < keyPadded.length; counter++) {
            if (counter < keyBytes.length) {
                keyPadded[counter] = keyBytes[counter];
            } else {
                keyPadded[counter] = (byte) 0;
            }
        }
        return keyPadded;
    }

}
