// Stand-in for libpag's PAGFile: a composition file read as a still image.
package org.libpag;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.IOException;
import java.io.InputStream;

public class PAGFile {
    final Bitmap bitmap;

    private PAGFile(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Decodes a plain bitmap, where libpag parses the PAG format; unreadable files give null.
     */
    public static PAGFile Load(AssetManager manager, String path) {
        try (InputStream in = manager.open(path)) {
            return wrap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            return null;
        }
    }

    public static PAGFile Load(String path) {
        return wrap(BitmapFactory.decodeFile(path));
    }

    private static PAGFile wrap(Bitmap bitmap) {
        return bitmap == null ? null : new PAGFile(bitmap);
    }

    public int width() {
        return bitmap.getWidth();
    }

    public int height() {
        return bitmap.getHeight();
    }
}
