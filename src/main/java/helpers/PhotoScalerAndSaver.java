package helpers;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoScalerAndSaver {
    /**
     * The longest side of a saved photo, in pixels.
     */
    private static final int MAX_SIDE = 1024;

    /**
     * Saves the photo, scaled down to MAX_SIDE, as a JPEG in the app's WazeWeather folder on
     * external storage, where the voice note goes too, and returns the file's path.
     */
    public static String saveScaledPhotoToFile(Bitmap bitmap) throws IOException {
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);

        File folder = new File(Environment.getExternalStorageDirectory(), "WazeWeather");
        folder.mkdirs();
        File file = new File(folder, "report_photo_" + UtilsHelper.currentTimeStampString() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
