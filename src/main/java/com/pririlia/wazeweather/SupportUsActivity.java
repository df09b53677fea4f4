/*
 * Offers a rewarded video ad at most once per calendar day, and remembers the day of the last
 * reward through Preferences. onCreate compares today's date string with the stored one. If they
 * differ, it wires the button and starts loading an ad; if they match, it shows the ViewSwitcher's
 * second child. From there the ad listener callbacks drive the screen: a loaded ad hides the
 * loading layout and enables the button, a granted reward stores today's date and closes the
 * screen, and closing the ad also closes it. Lifecycle methods forward resume, pause and destroy
 * to the ad only when one was created.
 */
package com.pririlia.wazeweather;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import preferences.Preferences;

public class SupportUsActivity extends AppCompatActivity
        implements RewardedVideoAdListener {
    /**
     * Created only in the not-yet-rewarded branch of onCreate, so it stays null on days already
     * rewarded; that is why each lifecycle method checks it for null.
     */
    private RewardedVideoAd mRewardedVideoAd;
    Preferences preferences;
    ViewSwitcher viewSwitcher;
    LinearLayout layoutLoading;
    /**
     * Captured once in onCreate and reused in onRewarded, so the stored reward date is the day the
     * screen was opened, not the moment the reward arrived.
     */
    String currentDate;
    Button btDisplayVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_us);

        //Toolbar
        getSupportActionBar().setTitle(R.string.support_us_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        preferences = new Preferences(getApplicationContext());
        currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        viewSwitcher = (ViewSwitcher) findViewById(R.id.switcher);
        layoutLoading = (LinearLayout) findViewById(R.id.layoutLoading);

        //Initialize animations
        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        viewSwitcher.setInAnimation(in);
        viewSwitcher.setOutAnimation(out);

        // Plain string equality works because both sides come from the same yyyy-MM-dd pattern;
        // any other stored value counts as not yet rewarded today.
        if( !preferences.getRewardedDate().equals(currentDate)) {
            btDisplayVideo = (Button)findViewById(R.id.btDisplayVideo);
            btDisplayVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling before show stops a second tap from calling show again while the
                    // ad is opening.
                    btDisplayVideo.setEnabled(false);
                    mRewardedVideoAd.show();
                }
            });

            // Use an activity context to get the rewarded video instance.
            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
            mRewardedVideoAd.setRewardedVideoAdListener(this);
            // Loading is asynchronous; the outcome arrives through onRewardedVideoAdLoaded or
            // onRewardedVideoAdFailedToLoad.
            loadRewardedVideoAd();
        } else {
            //If already rewarded today, show the second view
            viewSwitcher.showNext();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.resume(this);

        super.onResume();
    }

    @Override
    public void onPause() {
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.pause(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mRewardedVideoAd != null)
            mRewardedVideoAd.destroy(this);
        super.onDestroy();
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("YOUR_AD_UNIT_ID", new AdRequest.Builder()
        .addTestDevice("YOUR_TEST_DEVICE_ID")
        .build()
        );
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        layoutLoading.setVisibility(View.GONE);
        // The button is enabled only when the ad reports itself loaded, so show is never reached
        // through this path for an ad that is not ready.
        if( mRewardedVideoAd.isLoaded() )
            btDisplayVideo.setEnabled(true);
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing the ad ends the screen whether or not a reward was granted.
        finish();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Saving today's date makes the next onCreate on the same day take the else branch and
        // skip loading an ad.
        preferences.setRewardedDate(currentDate);
        Toast.makeText(this,  getString(R.string.support_us_thanks), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Only a toast is shown: the loading layout stays visible and the button is not enabled.
        Toast.makeText(this,  getString(R.string.error_loading_video), Toast.LENGTH_SHORT).show();
    }
}
