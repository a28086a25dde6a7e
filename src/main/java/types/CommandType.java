/*
 * Maps each command to its wire value, which is the byte that follows a frame's command id.
 */
package types;

/**
 * The command type byte of a frame: a request and its answers carry the same one.
 */
public enum CommandType {

    ShakeHands_One(1), ShakeHands_Two(2), UpLoad(3), Download(4), Extra_Address_Tracker(5), GetBusiData(6);

    private final int value;

    CommandType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives null; the byte compares as signed, which is fine because every value
     * here is below 128.
     */
    public static CommandType fromByte(byte value) {
        for (CommandType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
