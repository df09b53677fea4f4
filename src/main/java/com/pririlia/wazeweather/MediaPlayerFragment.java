package com.pririlia.wazeweather;

import android.app.Fragment;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MediaPlayerFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MediaPlayerFragment extends Fragment {

    private static final String ARG_MEDIA_URL = "media_url";

    private String mMediaUrl;

    private OnFragmentInteractionListener mListener;

    View view;
    /**
     * Null until initializePlayer runs from onCreateView.
     */
    MediaPlayer mediaPlayer = null;
    /**
     * Timer is created per fragment but not scheduled by the code here; onDestroy cancels it.
     */
    Timer mTimer = new Timer();
    Handler seekHandler = new Handler();
    /**
     * Play, pause and stop enabled states are switched together by the three action methods to
     * match player state.
     */
    ImageView ivPlayerPlay, ivPlayerPause, ivPlayerStop;
    TextView tvElapsed, tvRemaining;
    ProgressBar pbPlayerProgress;

    public MediaPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * mediaUrl is handed to MediaPlayer.setDataSource.
     */
    public static MediaPlayerFragment newInstance(String mediaUrl) {
        MediaPlayerFragment fragment = new MediaPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEDIA_URL, mediaUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMediaUrl = getArguments().getString(ARG_MEDIA_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_media_player, container, false);
        initializePLayerControls();
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context throws immediately.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mTimer.cancel();
    }

    private void initializePlayer() {

        try {
                mediaPlayer = new MediaPlayer();
                // Set on every player, the one Stop recreates as well.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        playerStopAction();
                    }
                });
                // Play waits until the source is ready; a source that fails to load leaves it
                // disabled.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        pbPlayerProgress.setMax(mediaPlayer.getDuration());

                        tvRemaining.setText(milliSecondsToTimer(mediaPlayer.getDuration()));
                        ivPlayerPlay.setEnabled(true);
                    }
                });
                // Handled here, so a failed load does not reach the completion listener.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        seekHandler.removeCallbacks(updateSeekBar);
                        ivPlayerPlay.setEnabled(false);
                        ivPlayerPause.setEnabled(false);
                        ivPlayerStop.setEnabled(false);
                        return true;
                    }
                });
                mediaPlayer.setDataSource(mMediaUrl);
                // Prepared in the background, so buffering does not block the UI thread.
                mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void initializePLayerControls() {

        pbPlayerProgress =(ProgressBar) view.findViewById(R.id.pbPlayerProgress);
        ivPlayerPlay = (ImageView) view.findViewById(R.id.ivPlayerPlay);
        ivPlayerPause = (ImageView) view.findViewById(R.id.ivPlayerPause);
        ivPlayerStop = (ImageView) view.findViewById(R.id.ivPlayerStop);
        tvElapsed = (TextView) view.findViewById(R.id.tvElapsed);
        tvRemaining = (TextView) view.findViewById(R.id.tvRemaining);
        // An ImageView ignores android:enabled, so the controls start disabled here until the
        // player is prepared.
        ivPlayerPlay.setEnabled(false);
        ivPlayerPause.setEnabled(false);
        ivPlayerStop.setEnabled(false);

        // Must run after the views are found, since it writes to pbPlayerProgress and tvRemaining.
        initializePlayer();

        ivPlayerPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerPlayAction();
            }
        });

        ivPlayerPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerPauseAction();
            }
        });

        ivPlayerStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerStopAction();
            }
        });
    }

    /**
     * Reposts itself every 15 ms until removeCallbacks cancels it, so every stop path must remove
     * it.
     */
    private Runnable updateSeekBar = new Runnable() {
        @Override
        public void run() {
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();

            // Updating progress bar time
            tvRemaining.setText("" + milliSecondsToTimer(totalDuration - currentDuration));
            // Displaying time completed playing
            tvElapsed.setText("" + milliSecondsToTimer(currentDuration));

            // Updating progress bar
            pbPlayerProgress.setProgress((int) currentDuration );

            // Running this thread again after 15 milliseconds
            seekHandler.postDelayed(this, 15);
        }
    };

    private void playerPlayAction() {
        mediaPlayer.start();
        ivPlayerPlay.setEnabled(false);
        ivPlayerPause.setEnabled(true);
        ivPlayerStop.setEnabled(true);
        // A second play before pause posts the runnable twice, since it is not removed first.
        seekHandler.postDelayed(updateSeekBar, 15);
    }

    private void playerPauseAction() {
        mediaPlayer.pause();
        ivPlayerPlay.setEnabled(true);
        ivPlayerPause.setEnabled(false);
        ivPlayerStop.setEnabled(true);
        seekHandler.removeCallbacks(updateSeekBar);
    }

    public void playerStopAction() {
        // Stop then release, then recreate a fresh player, because a released MediaPlayer cannot be
        // reused.
        mediaPlayer.stop();
        mediaPlayer.release();
        initializePlayer();
        // Play and the remaining time come back once the new player is prepared.
        ivPlayerPlay.setEnabled(false);
        ivPlayerPause.setEnabled(false);
        ivPlayerStop.setEnabled(false);
        tvElapsed.setText("00:00");
        pbPlayerProgress.setProgress(0);
        seekHandler.removeCallbacks(updateSeekBar);
    }

    public void playerStop() {
        seekHandler.removeCallbacks(updateSeekBar);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                Log.d("Stopping...", "Stopping...");
                mediaPlayer.stop();
            }
            // Released whether playing, paused or stopped.
            mediaPlayer.release();
        }


    }

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        // Minutes within the hour, e.g. 3725000 ms gives 1 h, 2 min, 5 s, shown "1:02:05".
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + (hours > 0 && minutes < 10 ? "0" : "") + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    public boolean isPlaying() {
        if (mediaPlayer == null)
            return false;

        if (mediaPlayer.isPlaying())
            return true;
        return false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
