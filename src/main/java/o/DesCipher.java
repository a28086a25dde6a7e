/*
 * Encrypts and decrypts byte arrays with DES in ECB mode with PKCS5 padding, building the key from
 * raw bytes on every call. It works like the AES cipher but on 8-byte blocks. A new Cipher is made
 * per call. Failures are printed and turned into a null result.
 */
package o;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class DesCipher
    implements SymmetricCipher
{

    public DesCipher()
    {
    }

    @Override
    public final byte[] encrypt(byte data[], byte keyBytes[])
    {
        Key key = createDesKey(keyBytes);
        byte result[] = null;
        try
        {
            String transformation = "DES/ECB/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Padding rounds up to the next 8-byte block and always adds at least one byte, so a
            // 20-byte input gives 24 bytes and an 8-byte input gives 16.
            result = cipher.doFinal(data);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }

    @Override
    public final byte[] decrypt(byte data[], byte keyBytes[])
    {
        Key key = createDesKey(keyBytes);
        byte result[] = null;
        try
        {
            String transformation = "DES/ECB/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Input that is not a multiple of 8 bytes, or that has bad padding, makes doFinal
            // throw, and the method returns null.
            result = cipher.doFinal(data);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }

    private static Key createDesKey(byte keyBytes[])
    {
        return new SecretKeySpec(keyBytes, "DES");
    }
}
