/*
 * Turns a decoded bitmap upright by reading the EXIF orientation of the image behind the uri and
 * rotating it with a Matrix by 90, 180 or 270 degrees. The stream is opened only to read EXIF and
 * is closed even when parsing throws.
 */
package helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImagesHelper {
    /**
     * The picture turned upright, as its EXIF orientation tells; the bitmap itself when it needs
     * no turn.
     */
    public static Bitmap rotateImage(Context context, Uri uri, Bitmap bitmap) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        int orientation;
        try {
            // A missing tag reads as ORIENTATION_NORMAL and so reaches the default branch.
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } finally {
            in.close();
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                // Every other value, mirrored orientations included, returns the input bitmap as
                // it is, not recycled.
                return bitmap;
        }
        // A 90 or 270 turn swaps the sides, so a 4000×3000 bitmap comes back 3000×4000.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Once a rotated copy exists, the input is recycled, so callers must use only the returned
        // bitmap.
        bitmap.recycle();
        return rotated;
    }
}
