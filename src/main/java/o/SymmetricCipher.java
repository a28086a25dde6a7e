/*
 * Encrypts and decrypts a byte array with a key given as bytes.
 */
package o;

public interface SymmetricCipher
{

    byte[] encrypt(byte data[], byte keyBytes[]);

    byte[] decrypt(byte data[], byte keyBytes[]);
}
