/*
 * Answers, as a BTPFileResponse, whether a path names an existing regular file; a null path or a
 * directory gives false.
 */
package helper;

import com.bmob.btp.file.BTPFileResponse;

import java.io.File;

public final class FileHelper {

    /** a response that says whether the path names an existing file */
    public static BTPFileResponse getFileInfo(String filePath) {
        BTPFileResponse response = new BTPFileResponse();
        response.setExists(filePath != null && new File(filePath).isFile());
        return response;
    }
}
