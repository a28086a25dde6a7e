/*
 * Encrypts and decrypts byte arrays with AES in ECB mode with PKCS5 padding, building the key from
 * raw bytes on every call. Each call gets a fresh Cipher, so no cipher state is kept between
 * calls. Any failure, such as a bad key length or bad padding, is printed and null is returned
 * instead of an exception.
 */
package o;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher
    implements SymmetricCipher
{

    public AesCipher()
    {
    }

    @Override
    public final byte[] encrypt(byte data[], byte keyBytes[])
    {
        // The key length picks AES-128, 192 or 256 (16, 24 or 32 bytes); any other length makes
        // init throw, which ends in the null return.
        Key key = createAesKey(keyBytes);
        byte result[] = null;
        try
        {
            String transformation = "AES/ECB/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input yields 32 bytes and a
            // 16-byte input yields 32.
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
        Key key = createAesKey(keyBytes);
        byte result[] = null;
        try
        {
            String transformation = "AES/ECB/PKCS5Padding";
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // The input must be a multiple of 16 bytes and end in valid padding; otherwise doFinal
            // throws and null is returned.
            result = cipher.doFinal(data);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return result;
    }

    private static Key createAesKey(byte keyBytes[])
    {
        return new SecretKeySpec(keyBytes, "AES");
    }
}
