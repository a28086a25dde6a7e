/*
 * Int constants shared by download requests and acknowledgements; DownloadFileWriter.open restarts
 * the local file only for START.
 */
package constant;

/**
 * How a download asks for its blocks, and the kinds of acknowledgement the client sends.
 */
public final class TransferType {

    public static final int START = 0;
    public static final int CONTINUE = 1;
    public static final int RESUME = 2;
    public static final int FINISH = 3;
    /** the type a download sends when its record says it was cut off */
    public static final int FLAGGED = CONTINUE;

}
