/*
 * Shows a modal alert dialog with the app icon, a title, a message and one button, which can close
 * the calling activity when pressed if asked to.
 */
package helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pririlia.wazeweather.R;

public class DialogHelper {

    public static void showDialog(final Activity activity, String title, String message, final boolean shouldFinish) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Not cancelable, so back presses and outside taps do not close it; the button is the only
        // way out.
        builder.setTitle(title)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (shouldFinish)
                            activity.finish();
                    }
                })
                .show();
    }

    public static void showDialog(final Context context, String title, String message, final boolean shouldFinish) {
        // The cast means the context must really be an Activity; any other context throws
        // ClassCastException here.
        showDialog((Activity) context, title, message, shouldFinish);
    }
}
