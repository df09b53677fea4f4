package helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

/**
 * Shows a spinner over the target ImageView while the bitmap downloads, then fades in the image or
 * an error icon.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private final ProgressBar mProgressBar;
    private final ImageView mDestination;
    private final String mUrl;
    private final ImageView mErrorIcon;
    public static final int ANIMATION_DURATION = 250;
    private boolean isBitmapSet;

    public DownloadImageTask(Context context, ImageView destination, String url) {
        mDestination = destination;
        mUrl = url;

        // The destination must already be attached to a ViewGroup, otherwise the overlay cannot be
        // added.
        ViewGroup parentView = (ViewGroup) destination.getParent();

        mErrorIcon = new ImageView(context);

        // The destination stays hidden until the download ends.
        destination.setVisibility(View.GONE);

        /*
          Create layout and stuff for handler
         */
        FrameLayout frameLayout = new FrameLayout(context);
        mProgressBar = new ProgressBar(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;
        mProgressBar.setLayoutParams(layoutParams);

        FrameLayout.LayoutParams errorIconParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        errorIconParams.gravity = Gravity.CENTER;
        // 48 dp is converted with xdpi, so on a 320 xdpi screen the icon is 48 * 320 / 160 = 96
        // px.
        errorIconParams.width = dpToPx(48);
        errorIconParams.height = dpToPx(48);
        mErrorIcon.setLayoutParams(errorIconParams);
        mErrorIcon.setVisibility(View.GONE);
        mErrorIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);

        frameLayout.addView(mProgressBar);
        frameLayout.addView(mErrorIcon);

        mProgressBar.setIndeterminate(true);

        // The overlay fills the parent and sits above existing children, since it is added last.
        parentView.addView(frameLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

    }

    protected Bitmap doInBackground(String... urls) {
        // The url given to execute() is ignored; the one passed to the constructor is always used.
        Bitmap bitmap = null;
        try {
            InputStream in = new URL(mUrl).openStream();
            // Any failure, or a stream that does not decode, leaves the result null and leads to
            // the error icon.
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            // getMessage() may be null, which Log.e does not accept.
            Log.e("Error", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
        return bitmap;
    }

    protected void onPostExecute(Bitmap result) {

        Animation fadeIn = new AlphaAnimation(0f, 1f);
        Animation fadeOut = new AlphaAnimation(1f, 0f);

        // The fade-in waits 250 ms for the spinner to fade out, then runs for 500 ms.
        fadeIn.setDuration(ANIMATION_DURATION * 2);
        fadeOut.setDuration(ANIMATION_DURATION);

        fadeOut.setAnimationListener(mOutAnimationListener);
        fadeIn.setAnimationListener(mInAnimationListener);

        fadeIn.setStartOffset(ANIMATION_DURATION);

        // Each view is shown before its animation starts, since an animation on a GONE view never
        // runs; the fade-in keeps it transparent until the delay ends.
        if (result != null) {
            mDestination.setImageBitmap(result);
            // This flag tells the fade-in listener which view to reveal.
            isBitmapSet = true;
            mDestination.setVisibility(View.VISIBLE);
            mDestination.startAnimation(fadeIn);
        } else {
            mErrorIcon.setVisibility(View.VISIBLE);
            mErrorIcon.startAnimation(fadeIn);
        }

        mProgressBar.startAnimation(fadeOut);
    }

    private Animation.AnimationListener mInAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // onPostExecute has already shown this view; the fade-in keeps it transparent until
            // the delay ends.
            if (isBitmapSet)
                mDestination.setVisibility(View.VISIBLE);
            else
                mErrorIcon.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hiding the spinner only after its fade-out prevents it from popping back once the
            // animation ends.
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * This method converts dp unit to equivalent pixels, using the horizontal dpi of the display.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return The rounded pixel value equivalent to dp
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = mDestination.getContext().getResources().getDisplayMetrics();
        float px = dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }
}
