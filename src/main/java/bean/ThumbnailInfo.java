/*
 * Writes the thumbnail request as a UTF-8 JSON body; the answer comes back as sub-type 1 in
 * BusinessDataCommand.
 */
package bean;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server for a thumbnail of an uploaded file in one of its scale modes.
 */
public class ThumbnailInfo {

    private final String fileKey;
    private final int mode;

    public ThumbnailInfo(String fileKey, int mode) {
        this.fileKey = fileKey;
        this.mode = mode;
    }

    public byte[] toBytes() {
        // The file key is sent under the JSON name "fileName", next to the mode.
        return new JSONObject(Map.of("fileName", fileKey, "mode", mode)).toString().getBytes(StandardCharsets.UTF_8);
    }
}
