/*
 * Maps result codes to messages: server statuses sit at 30000 and up, and errors of the library
 * itself run from 10001 to 10008. from finds a constant by its code, and getMessage turns null
 * into "unknown error", so a code outside the enum still gets a message.
 */
package constants;

/**
 * The library's result codes: a server answer's status s is the code 30000 + s.
 */
public enum ErrorCode {

    Success(30000, "success"),
    ERROR_APP_KEY(30001, "the app key is wrong"),
    ERROR_TOKEN(30002, "the token is wrong"),
    ERROR_FILE_NOT_FOUND(30003, "the server holds no such file"),
    ERROR_BAD_REQUEST(30004, "the server could not carry out the request"),
    SDK_ERROR_FILE_NOT_EXIST(10001, " does not exist"),
    SDK_ERROR_FILE_UPLOADED(10002, "the file has been uploaded"),
    SDK_ERROR_FILE_DOWNLOADED(10003, "the file has been downloaded"),
    SDK_ERROR_FILE_SIZE_LIMIT(10004, " is larger than the file size limit"),
    SDK_ERROR_THUMBNAIL_SCALE_MODE_NOT_EXIST(10005, "the scale mode does not exist"),
    SDK_ERROR_THUMBNAIL_SCALE_MODE_NULL(10006, "no scale mode is set"),
    SDK_ERROR_PARSE_EXCEPTION(10007, "the data could not be read"),
    SDK_ERROR_CONNECT_SOCKET_FAIL(10008, "the socket is not connected");

    private final int value;
    private final String message;

    ErrorCode(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public int getValue() {
        return value;
    }

    /** the code's constant, or null for a code the library does not know */
    public static ErrorCode from(int value) {
        // A linear scan over all thirteen constants; an unknown status such as 30009 gives null.
        for (ErrorCode code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        return null;
    }

    public static String getMessage(ErrorCode code) {
        // Accepts the null that from returns, so callers pass its result straight in, as the
        // command classes do.
        return code == null ? "unknown error" : code.message;
    }
}
