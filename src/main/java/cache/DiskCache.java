/*
 * Resolves paths under one cache folder. The download and thumbnail subfolders are created each
 * time their path is asked for, and clearing and sizing walk the whole tree recursively.
 */
package cache;

import java.io.File;

/**
 * The cache folder, with its download and thumbnail folders inside it.
 */
public class DiskCache {

    private final File cacheDir;

    public DiskCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public String getCacheDir() {
        return cacheDir.getAbsolutePath();
    }

    public String getCacheDownloadDir() {
        return folder("download");
    }

    public String getCacheThumbnailDir() {
        return folder("thumbnail");
    }

    private String folder(String name) {
        File dir = new File(cacheDir, name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public File getThumbnail(String fileName) {
        // Goes through getCacheThumbnailDir, so the thumbnail folder exists before the file is
        // opened.
        return new File(getCacheThumbnailDir(), fileName);
    }

    /** deletes every file under the cache folder; the folders stay */
    public void clearCache() {
        clear(cacheDir);
    }

    private static void clear(File dir) {
        // listFiles gives null when the path is not a folder or cannot be read, so such a path is
        // skipped.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    clear(file);
                } else {
                    file.delete();
                }
            }
        }
    }

    /** the bytes of all files under the cache folder */
    public long getCacheFileSize() {
        return size(cacheDir);
    }

    private static long size(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            // A plain file counts as its length, and a missing path as 0; an empty folder also
            // gives 0, through the loop below.
            return file.length();
        }
        long size = 0;
        for (File child : files) {
            size += size(child);
        }
        return size;
    }
}
