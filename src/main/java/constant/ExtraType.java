/*
 * Defines NETWORK as type 1 among the extra address types.
 */
package constant;

/**
 * Types of the addresses the server sends after the handshake; 0 is the transfer server itself.
 */
public final class ExtraType {

    public static final int NETWORK = 1;

}
