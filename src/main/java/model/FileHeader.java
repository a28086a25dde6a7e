/*
 * Reads from JSON the header the server sends before a file's blocks. Missing keys read as 0, so
 * an absent idWidth means 2-byte block ids. blockSize and blocks describe the blocks before gzip.
 */
package model;

import org.json.JSONObject;

/**
 * What the server tells of a file before its blocks: their size (before gzip) and count, the
 * width of their ids and whether they are gzip.
 */
public class FileHeader {

    private final int fileId;
    private final int blockSize;
    private final int blocks;
    private final int idWidth;
    private final int gzip;

    public FileHeader(JSONObject json) {
        fileId = json.optInt("fileId");
        blockSize = json.optInt("blockSize");
        blocks = json.optInt("blocks");
        idWidth = json.optInt("idWidth");
        gzip = json.optInt("gzip");
    }

    public int getFileId() {
        return fileId;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public int getBlocks() {
        return blocks;
    }

    /** the width of a block id: 0 for 2 bytes, 1 for 4 */
    public int getIdWidth() {
        return idWidth;
    }

    public int getGzip() {
        return gzip;
    }
}
