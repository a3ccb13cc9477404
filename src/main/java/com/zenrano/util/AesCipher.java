/*
 * Encrypts and decrypts strings with AES in ECB mode without padding, using a fixed key string
 * that toKeyBytes turns into 16 bytes. encrypt pads the input with NUL characters to a whole
 * block, encrypts its UTF-8 bytes and Base64-encodes the result. decrypt reverses these steps and
 * trims the trailing NULs. Both methods print and swallow any exception and return an empty string
 * when they fail.
 */
package com.zenrano.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static String decrypt(String toDecrypt) {
        String decrypted = "";
        byte []decodedKey=toKeyBytes("AES_KEY_PLACEHOLDER");
        SecretKeySpec aesKey = new SecretKeySpec(decodedKey,"AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding","BC");
            cipher.init(Cipher.DECRYPT_MODE,aesKey);
            // With NoPadding, the decoded bytes must be a multiple of 16 in length. Any other
            // length makes doFinal throw, and the method returns an empty string.
            byte[] dt =Base64.decode(toDecrypt.getBytes(),Base64.NO_PADDING);
            byte[] plainText = cipher.doFinal(dt);
            decrypted = new String(plainText);
            // trim strips the NUL padding that padWithNulls added, because it removes every
            // character at or below a space.
            decrypted = decrypted.trim();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decrypted;
    }

    public static String encrypt(String toEncrypt) {
        try {
            byte []decodedKey=toKeyBytes("AES_KEY_PLACEHOLDER");
            SecretKeySpec aesKey = new SecretKeySpec(decodedKey, "AES");
            String chipertext = padWithNulls(toEncrypt);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding","BC");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            byte[] encrypted = cipher.doFinal(chipertext.getBytes("UTF-8"));
            String encoded = new String(Base64.encode(encrypted,Base64.DEFAULT));
            return encoded;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    // Copies the key into a 16-byte array, zero-filling the rest
    private static byte[] toKeyBytes(String myPlainKey)
    {
        byte[] reply=new byte[16];
        byte[] store = myPlainKey.getBytes();
        // Key bytes past the 16th are dropped, so only the first 16 bytes of the key string count.
        for (int i=0;i<reply.length;i++)
        {
            if (i<store.length)
            {
                reply[i]=store[i];
                continue;
            }
            reply[i]= (byte) 0;
        }
        return(reply);
    }

    // Appends NUL characters so the length reaches the next multiple of 16
    private static String padWithNulls(String toEncrypt)
    {
        int blockLen=16,mod,pad;
        mod=toEncrypt.getBytes(StandardCharsets.UTF_8).length%blockLen;
        // When the byte length is already a multiple of 16, mod is 0 and pad is 16, so a full
        // block of NULs is still added. For example, a 20-byte input gives mod 4 and pad 12, for
        // 32 bytes in total.
        pad=blockLen-mod;
        for (int i=0;i<pad;i++)
        {
            toEncrypt=toEncrypt+(char)0;
        }
        return(toEncrypt);
    }
}
