/*
 * Names the cipher CipherUtil applies; the tests use 16-byte AES keys and 8-byte DES keys.
 */
package types;

public enum CipherType {
    AES, DES
}
