/*
 * Names a server file to download and writes it as the UTF-8 JSON body
 * {"fileName","fileId","type"}; DownloadFileWriter reads its name and type when it opens the local
 * file.
 */
package bean;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * A file to download by its name on the server; the type is a TransferType.
 */
public class DownloadFile {

    private final String fileName;
    private final int fileId;
    /**
     * Stays 0, which TransferType calls START, until setType is called.
     */
    private int type;

    public DownloadFile(String fileName, int fileId) {
        this.fileName = fileName;
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getType() {
        return type;
    }

    public void setType(byte type) {
        this.type = type;
    }

    public byte[] toBytes() {
        // Map.of rejects null values, so a null file name makes this throw.
        return new JSONObject(Map.of("fileName", fileName, "fileId", fileId, "type", type))
                .toString().getBytes(StandardCharsets.UTF_8);
    }
}
