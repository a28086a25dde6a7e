/*
 * Finds a file's type from its extension, case-insensitively.
 */
package types;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * File types by extension: the type is the extension's index, 0 for an unknown one.
 */
public final class FileTypes {

    private static final String[] EXTENSIONS = {"", "jpg", "jpeg", "png", "gif", "bmp", "webp", "txt", "pdf", "zip", "mp3", "mp4", "apk"};

    public static final class Info {
        public final int type;

        Info(int type) {
            this.type = type;
        }
    }

    public static Info getFileInfo(String path) {
        String name = new File(path).getName();
        // /x/Photo.JPG gives jpg at index 1. A name without a dot tests the whole name. Both a
        // trailing dot (index 0) and no match (-1) give null.
        int type = Arrays.asList(EXTENSIONS).indexOf(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        return type > 0 ? new Info(type) : null;
    }

    public static String getExtension(int type) {
        // Out-of-range types give the same as 0.
        return type > 0 && type < EXTENSIONS.length ? EXTENSIONS[type] : "";
    }
}
