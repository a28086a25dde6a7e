/*
 * Integer status codes for a transfer request's flags, from none (0) through running and error to
 * done (3).
 */
package p;

public final class TransferStatus
{

    public static int STATUS_NONE = 0;
    public static int STATUS_RUNNING = 1;
    public static int ERROR = 2;
    public static int STATUS_DONE = 3;

}
