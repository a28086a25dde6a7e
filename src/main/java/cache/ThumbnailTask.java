/*
 * Decodes an image file and scales it down to fit a width and height, never enlarging it. It
 * writes the result as PNG or JPEG into the file BmobPro names for it. setScale should come before
 * start, since both bounds begin at 0. start does the work on a new thread and reports through
 * BmobProFile: the path goes to LocalThumbnailListener.onSuccess, and any failure goes to
 * postError.
 */
package cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bmob.BmobPro;
import com.bmob.BmobProFile;
import com.bmob.btp.callback.LocalThumbnailListener;

import constants.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Scales an image to fit a width and height, off the main thread, into the thumbnail folder.
 */
public class ThumbnailTask {

    private final String filePath;
    private final LocalThumbnailListener listener;
    /**
     * Width and height stay 0 unless setScale is called, and then the image shrinks to 1 by 1
     * pixels.
     */
    private int width;
    private int height;

    public ThumbnailTask(String filePath, LocalThumbnailListener listener) {
        this.filePath = filePath;
        this.listener = listener;
    }

    public ThumbnailTask setScale(int scaleMode, int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** writes the thumbnail under this name, then posts its path, or the error */
    public void start(final Context context, final String thumbnailName) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                final BmobProFile bmobProFile = BmobProFile.getInstance(context);
                try {
                    Bitmap source = BitmapFactory.decodeFile(filePath);
                    if (source == null) {
                        throw new IOException(filePath + " is not an image");
                    }
                    // The smaller ratio keeps the aspect, and the min with 1 stops enlarging. A
                    // 4000x3000 image in 400x400 gets min(0.1, 0.133) = 0.1, so it becomes
                    // 400x300; a 200x100 image keeps scale 1.
                    float scale = Math.min(1f, Math.min((float) width / source.getWidth(), (float) height / source.getHeight()));
                    // Math.max keeps each side at least 1 pixel, since createScaledBitmap rejects
                    // a zero size.
                    Bitmap thumbnail = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                            Math.max(1, Math.round(source.getHeight() * scale)), true);
                    final File file = BmobPro.getInstance(context).getThumbnail(thumbnailName);
                    FileOutputStream out = new FileOutputStream(file);
                    try {
                        // The format follows the name's extension; the quality of 90 matters only
                        // for JPEG, since PNG is lossless.
                        thumbnail.compress(thumbnailName.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                    }
                    bmobProFile.postResponse(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onSuccess(file.getAbsolutePath());
                            }
                        }
                    });
                } catch (Exception e) {
                    // Every failure, a write error included, is reported with the parse error code
                    // and the exception's message.
                    bmobProFile.postError(listener, ErrorCode.SDK_ERROR_PARSE_EXCEPTION.getValue(), e.getMessage());
                }
            }
        }).start();
    }
}
