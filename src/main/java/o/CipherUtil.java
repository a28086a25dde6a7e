/*
 * Routes encrypt and decrypt calls to one of two shared cipher instances, chosen by CipherType.
 * Both instances are created once and reused by every caller.
 */
package o;

import types.CipherType;

public final class CipherUtil
{

    private static final SymmetricCipher aesCipher = new AesCipher();
    private static final SymmetricCipher desCipher = new DesCipher();

    public static final byte[] encrypt(byte data[], byte keyBytes[], CipherType type)
    {
        byte result[];
        // Any type other than AES, including null, falls through to DES.
        if(type == CipherType.AES)
            result = aesCipher.encrypt(data, keyBytes);
        else
            result = desCipher.encrypt(data, keyBytes);
        return result;
    }

    public static final byte[] decrypt(byte data[], byte keyBytes[], CipherType type)
    {
        byte result[];
        if(type == CipherType.AES)
            result = aesCipher.decrypt(data, keyBytes);
        else
            result = desCipher.decrypt(data, keyBytes);
        return result;
    }

}
