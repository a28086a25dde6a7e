/*
 * Describes a local file to upload. toBytes sends only the name, size and type as UTF-8 JSON,
 * while UploadCommand uses the path and size to read the blocks and to record the finished upload.
 */
package bean;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * A file to upload: the name it gets on the server, its size and type, and its local path.
 */
public class UploadFile {

    private final String fileName;
    /**
     * UploadCommand sends this many bytes and stops there, even if the file on disk is longer.
     */
    private final long fileSize;
    private final int fileType;
    private final String filePath;

    public UploadFile(String fileName, long fileSize, int fileType, String filePath) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileType = fileType;
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public byte[] toBytes() {
        return new JSONObject(Map.of("fileName", fileName, "fileSize", fileSize, "fileType", fileType))
                .toString().getBytes(StandardCharsets.UTF_8);
    }
}
