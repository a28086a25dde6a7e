/*
 * Keeps the state of one download at a time in a single app-wide instance. setFile and setHeader
 * must come before open, which picks or empties the local file and loads the recorded block count.
 * After each block, markWritten moves the count forward in memory and in TransferDatabase;
 * getProgress and isComplete read that count, and finish closes the record.
 */
package com.bmob.btp.file;

import android.content.Context;

import bean.DownloadFile;

import com.bmob.BmobPro;

import constant.TransferType;

import db.TransferDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import model.FileHeader;

/**
 * The download writer, one per app: where the file being downloaded goes, and how many of its
 * blocks are written, kept in TransferDatabase so a cut-off download can continue.
 */
public final class DownloadFileWriter {

	private static DownloadFileWriter instance;

	private final Context context;
	private DownloadFile file;
	private FileHeader header;
	private String path;
	private int blocks;

	private DownloadFileWriter(Context context) {
		this.context = context;
	}

	public static synchronized DownloadFileWriter getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the long-lived instance holds no activity.
			instance = new DownloadFileWriter(context.getApplicationContext());
		}
		return instance;
	}

	public void setFile(DownloadFile file) {
		this.file = file;
	}

	public void setHeader(FileHeader header) {
		this.header = header;
	}

	/**
	 * Opens the local file in the download folder: a download from the start, or one with no
	 * record, begins an empty file and a new record.
	 */
	public void open() throws IOException {
		String name = file.getFileName();
		path = new File(BmobPro.getInstance(context).getCacheDownloadDir(), name).getAbsolutePath();
		TransferDatabase db = TransferDatabase.getInstance(context);
		// A START download always restarts; otherwise an existing record lets the file keep its
		// bytes and go on from its saved block count.
		if (file.getType() == TransferType.START || !db.isDownloaded(name)) {
			// Opening and closing the stream creates the file or truncates it to zero bytes.
			new FileOutputStream(path).close();
			db.saveDownload(name, header.getFileId(), path);
		}
		blocks = getSavedBlocks();
	}

	/** the blocks already written, as recorded */
	public int getSavedBlocks() {
		return TransferDatabase.getInstance(context).getDownloadBlocks(file.getFileName());
	}

	public boolean isComplete() {
		return blocks >= header.getBlocks();
	}

	public int getBlocks() {
		return blocks;
	}

	public void setBlocks(int offset) {
		// Changes only the count in memory; the record in TransferDatabase keeps its value.
		blocks = offset;
	}

	public FileHeader getHeader() {
		return header;
	}

	public int getBufferSize() {
		return header.getBlockSize();
	}

	public String getPath() {
		return path;
	}

	public int getGzip() {
		return header.getGzip();
	}

	/** marks the block as written: blocks come in order, so all before it are too */
	public void markWritten(int blockId) {
		// Writing block 4 sets the count to 5, so isComplete holds once the last block, number
		// blocks − 1, is marked.
		blocks = blockId + 1;
		TransferDatabase.getInstance(context).setDownloadBlocks(file.getFileName(), blocks);
	}

	public int getProgress(int blockId) {
		// Integer percent: block 4 of 10 gives 50, and the last block gives 100.
		return (blockId + 1) * 100 / header.getBlocks();
	}

	public void finish() {
		TransferDatabase.getInstance(context).finishDownload(file.getFileName());
	}

	/** the acknowledgement body: [1][type u8][offset u32] */
	public byte[] createAck(int type, int offset) {
		// ByteBuffer writes the offset big-endian, so type 1 and offset 5 give the bytes 01 01 00
		// 00 00 05.
		return ByteBuffer.allocate(6).put((byte) 1).put((byte) type).putInt(offset).array();
	}

}
