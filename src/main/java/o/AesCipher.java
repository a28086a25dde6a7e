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
        Key key = createAesKey(keyBytes);
        byte result[] = null;
        try
        {
            Key secretKey = key;
            byte input[] = data;
            String transformation = "AES/ECB/PKCS5Padding";
            key = secretKey;
            data = input;
            javax.crypto.Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(1, key);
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
            Key secretKey = key;
            byte input[] = data;
            String transformation = "AES/ECB/PKCS5Padding";
            key = secretKey;
            data = input;
            javax.crypto.Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(2, key);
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
