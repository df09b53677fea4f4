package helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilsHelper {
    /**
     * Milliseconds since the epoch, the scale of the cache expiry.
     */
    public static long currentTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * Used to give uploaded files unique names.
     */
    public static String currentTimeStampString() {
        return String.valueOf(currentTimeStamp());
    }

    /**
     * The view as it is drawn on screen; it must have been laid out.
     */
    public static Bitmap getViewBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the bitmap to <name>.png in the app's external cache and offers it to the apps that
     * take ACTION_SEND. The context may be the application's, so the chooser starts a new task.
     */
    public static void shareBitmap(Context context, Bitmap bitmap, String name) {
        File file = new File(context.getExternalCacheDir(), name + ".png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/png");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        Intent chooser = Intent.createChooser(share, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
