/*
 * Keeps transfer records in one SQLite database reached through a single process-wide instance.
 * Uploads are keyed by local path and store size, server name and url. Downloads are keyed by
 * server name and store the file id, local path, a status and how many blocks are written. Writers
 * either replace a whole row with INSERT OR REPLACE or update one column. Readers go through
 * query, which returns the first column of the first matching row as text; queryInt and parseLong
 * turn that text into a number, with a default when there is no row. A download is recorded with
 * saveDownload, advanced with setDownloadBlocks and closed with finishDownload.
 */
package db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The records of uploads (by local path) and downloads (by the file's name on the server).
 */
public class TransferDatabase extends SQLiteOpenHelper {

    private static TransferDatabase instance;

    /**
     * Synchronized so two threads' first calls build only one helper; it keeps the application
     * context rather than the caller's.
     */
    public static synchronized TransferDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new TransferDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private TransferDatabase(Context context) {
        // Version 1 of the named database file; null takes the default cursor factory.
        super(context, "bmob_transfer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // path is the primary key, so saving the same path a second time replaces the row.
        db.execSQL("CREATE TABLE upload (path TEXT PRIMARY KEY, size INTEGER, name TEXT, url TEXT)");
        // status: 0 while blocks come in, 1 once the file is whole
        db.execSQL("CREATE TABLE download (name TEXT PRIMARY KEY, file_id INTEGER, path TEXT, status INTEGER, blocks INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** the first column of the first row, or null */
    private String query(String sql, String arg) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] {arg});
        try {
            // With no matching row, moveToFirst is false and the result is null; getString reads
            // INTEGER columns as text, which is why the number helpers parse the result.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            // The finally block closes the cursor even when reading it throws.
            cursor.close();
        }
    }

    private int queryInt(String sql, String arg, int defValue) {
        String value = query(sql, arg);
        // No row gives defValue, so each caller picks what "unknown" means.
        return value == null ? defValue : Integer.parseInt(value);
    }

    public void saveUpload(String path, long size, String name, String url) {
        // A new upload of the same path overwrites its size, name and url.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO upload VALUES (?, ?, ?, ?)", new Object[] {path, size, name, url});
    }

    public boolean isUploaded(String path) {
        return getUploadedFileName(path) != null;
    }

    public long getUploadedFileSize(String path) {
        String size = query("SELECT size FROM upload WHERE path = ?", path);
        // -1 when the path has no record.
        return size == null ? -1 : Long.parseLong(size);
    }

    public String getUploadedFileName(String path) {
        return query("SELECT name FROM upload WHERE path = ?", path);
    }

    public String getUploadedFileUrl(String path) {
        return query("SELECT url FROM upload WHERE path = ?", path);
    }

    /** the name a file uploaded before has on the server, so a changed file keeps it */
    public String getFileName(String path) {
        return getUploadedFileName(path);
    }

    /** records a download that starts from its first block */
    public void saveDownload(String name, int fileId, String path) {
        // status and blocks start at 0; saving a name that is already recorded also resets its
        // block count to 0.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO download VALUES (?, ?, ?, 0, 0)", new Object[] {name, fileId, path});
    }

    public boolean isDownloaded(String name) {
        return getDownloadPath(name) != null;
    }

    public int getDownloadStatus(String name) {
        // -1 means no row, 0 means in progress and 1 means finished.
        return queryInt("SELECT status FROM download WHERE name = ?", name, -1);
    }

    public String getDownloadPath(String name) {
        return query("SELECT path FROM download WHERE name = ?", name);
    }

    /** 1 when a download of this name was started and not finished */
    public int getTypeFlag(String name) {
        // No row gives -1 and so 0; status 0 gives 1; status 1 gives 0.
        return getDownloadStatus(name) == 0 ? 1 : 0;
    }

    public int getFileId(String name) {
        return queryInt("SELECT file_id FROM download WHERE name = ?", name, 0);
    }

    public int getDownloadBlocks(String name) {
        return queryInt("SELECT blocks FROM download WHERE name = ?", name, 0);
    }

    public void setDownloadBlocks(String name, int blocks) {
        // An UPDATE with no matching row changes nothing, so saveDownload must come first.
        getWritableDatabase().execSQL("UPDATE download SET blocks = ? WHERE name = ?", new Object[] {blocks, name});
    }

    public void finishDownload(String name) {
        getWritableDatabase().execSQL("UPDATE download SET status = 1 WHERE name = ?", new Object[] {name});
    }

    public void clearAll() {
        // Both tables are emptied; the tables themselves stay.
        getWritableDatabase().execSQL("DELETE FROM upload");
        getWritableDatabase().execSQL("DELETE FROM download");
    }
}
