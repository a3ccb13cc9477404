package com.zenrano.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrano.helpers.CleanupHelper;
import com.zenrano.helpers.Placeholder;
import com.zenrano.imsapp.R;
import com.zenrano.items.MessageDialog2;
import com.zenrano.util.AppUtils;
import com.zenrano.util.MediaUtils;

import java.io.File;
import java.io.IOException;

/**
 * Activity for recording and playing back an audio file
 */
public class AudioRecorder extends BaseActivity implements View.OnClickListener {
    /** Buttons on the layout */
    private Button backButton, stopButton, cancelButton, doneButton, recordNewButton;
    /** Toggle button to play back recorded audio */
    private ToggleButton toggleButton;
    /** Image view to load the graphics */
    private ImageView microphoneImage;
    /**
     * {@link MediaRecorder} Class used to for capturing video and audio in a simple manner.
     */
    private MediaRecorder recorder;
    /**
     * MediaPlayer class can be used to control playback of audio/video files and streams.
     */
    private MediaPlayer player;
    /** Path of the audio file */
    private String filePath = "";
    /** variable to hold the remaining playBack time */
    private int playbackRemaining;
    /** variable to hold the recording time */
    private int recordedDuration;
    /** Text view to load timer */
    private TextView timerText;
    /** Linear layout holding the cancel and done buttons, hidden when an existing audio is opened */
    private LinearLayout layoutDone;
    /** store the type of media getting from intent */
    private String mediaType;
    /** record button counters */
    private int minutes = 0, secondsPart = 0;
    /** audio handler */
    private Handler playbackHandler = new Handler();
    /** record handler */
    private Handler recordHandler = new Handler();
    // timer ticks
    private Runnable recordTick = new Runnable() {
        @Override
        public void run() {
            // Called once a second while recording; updateRecordTimer posts the next tick itself.
            elapsedSeconds++;
            updateRecordTimer();
        }
    };
    private Runnable playbackTick = new Runnable() {
        @Override
        public void run() {
            // Counts down once a second; updatePlaybackTimer posts the next tick while time
            // remains.
            playbackRemaining--;
            updatePlaybackTimer();
        }
    };
    /** recorded seconds */
    private int elapsedSeconds = 0;
    private boolean useDefaultFlag = true;
    /**
     * true when an existing audio file is opened for playback
     */
    private boolean isAudioMedia = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getResources().
                getString(R.string.act_title_audio_recorder));
        Placeholder.placeholder();
        CleanupHelper.cleanup();
        // The layout is only inflated in onPostExecute, so every view field stays null until the
        // icon task finishes.
        new IconLoadTask(this).execute(new String[0]);
    }


    /**
     * Loads the microphone icon in the background
     */
    private class IconLoadTask extends AsyncTask<String, String, String> {
        /** Progress dialog to show progress */
        ProgressDialog progressDialog = null;
        /** Context */
        Context context;
        /** Bitmap to load image */
        Bitmap bitmap;

        public IconLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(context, "",
                    context.getString(R.string.msg_starting_audio_recorder));

        }

        @Override
        protected String doInBackground(String... params) {
            // loading the bitmap using media utils helper class
            bitmap = MediaUtils.decodeSampledResource(
                    getApplicationContext(),
                    R.drawable.ic_microphone);

            // The result is unused; the decoded bitmap is passed on through the field.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // setting image
            if (bitmap != null) {
                // Layout, bindings and intent setup all run only when the bitmap decoded.
                markPreviousSelections();
                // Must follow markPreviousSelections, because configureAudioMode changes buttons
                // bound there.
                setupViews();
                microphoneImage.setImageBitmap(bitmap);
            }

        }
    }

    /**
     * inflates the layout and binds the views
     */
    private void markPreviousSelections() {
        this.setContentView(R.layout.recoder);
        microphoneImage = (ImageView) findViewById(R.id.imgvw_microphone);
        // buttons
        layoutDone = (LinearLayout) findViewById(R.id.layoutDone);
        recordNewButton = (Button) findViewById(R.id.btnRecordNew);
        recordNewButton.setOnClickListener(this);
        stopButton = (Button) findViewById(R.id.btnStopRecording);
        stopButton.setOnClickListener(this);
        // At start only record, cancel and back are enabled; stop, play and done wait for a
        // recording.
        stopButton.setEnabled(false);

        toggleButton = (ToggleButton) findViewById(R.id.toggelButton);
        toggleButton.setOnClickListener(this);
        toggleButton.setEnabled(false);
        doneButton = (Button) findViewById(R.id.btnDone);
        doneButton.setOnClickListener(this);
        doneButton.setEnabled(false);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(this);

        // timer
        timerText = (TextView) findViewById(R.id.txtTimerRecoder);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                stopPlayer();
                finish();
                break;
            case R.id.btnCancel:
                stopRecorder();
                stopPlayer();
                // closing this with result cancel
                this.setResult(2000);
                // delete file from the drive
                deleteRecording();
                finish();
                break;
            case R.id.btnDone:
                // done button click
                if (isAudioMedia) {
                    stopRecorder();
                    stopPlayer();
                    finish();
                    // the cancel steps follow as well
                    stopRecorder();
                    stopPlayer();
                    this.setResult(2000);
                    deleteRecording();
                    finish();
                } else {
                    stopPlayer();
                    // closing this screen
                    this.setResult(1000);
                    finish();
                }
                break;
            case R.id.btnRecordNew:
                // record new  resetting the recorder
                loadResolutions();
                editSignature();
                if (recorder == null) {
                    break;
                }
                recordNewButton.setEnabled(false);
                stopButton.setEnabled(true);
                doneButton.setEnabled(false);
                toggleButton.setEnabled(false);
                // With elapsedSeconds at 0 this shows 00:00 and schedules the first tick.
                updateRecordTimer();
                break;
            case R.id.btnStopRecording:
                // stop recording
                stopRecorder();
                // The counted seconds become both the playback countdown and the stored duration;
                // elapsedSeconds is reset so the next recording starts from 0.
                playbackRemaining = elapsedSeconds;
                // recorded duration same as playback
                recordedDuration = elapsedSeconds;
                elapsedSeconds = 0;
                recordNewButton.setEnabled(true);
                stopButton.setEnabled(false);
                doneButton.setEnabled(true);
                toggleButton.setEnabled(true);
                // Removes the pending tick so the recording counter stops.
                recordHandler.removeCallbacks(recordTick);

                break;
            case R.id.toggelButton:
                if (toggleButton.isChecked()) {
                    // creating the player for the file
                    showDatePicker();

                    // playing the recorded audio
                    if (playbackRemaining <= 0) {
                        playbackRemaining = recordedDuration;
                    }
                    // starting the player
                    startPlayer();
                    // start time of the player if the audio is already saved
                    if (isAudioMedia) {
                        // Must come after startPlayer, which prepares the player; milliseconds
                        // become whole seconds, e.g. 65400 ms gives 65.
                        playbackRemaining = player.getDuration() / 1000;
                        recordedDuration = player.getDuration() / 1000;
                    }
                    updatePlaybackTimer();
                    // disabling the other buttons
                    recordNewButton.setEnabled(false);
                    stopButton.setEnabled(false);
                } else {
                    // stop file
                    stopPlayer();
                    // disabling timer
                    playbackHandler.removeCallbacks(playbackTick);
                    // For an opened audio file, record and stop stay disabled.
                    if (!isAudioMedia) {
                        recordNewButton.setEnabled(true);
                        stopButton.setEnabled(false);
                    }
                }
                break;
        }
    }

    /**
     * reads the media type and file path from the intent and sets the screen up for an existing audio
     */
    private void setupViews() {
        try {
            Intent intent = getIntent();
            // A missing MEDIA_TYPE leaves mediaType null; equalsIgnoreCase then throws
            // NullPointerException, caught below, and isAudioMedia stays false.
            mediaType = intent.getStringExtra("MEDIA_TYPE");
            // file path
            filePath = intent.getStringExtra("AUDIO_FILE_PATH");

            if (mediaType.equalsIgnoreCase("audio")) {
                isAudioMedia = true;
                // disabling some buttons
                configureAudioMode();
            }
        } catch (NullPointerException e) {
            mediaType = null;
        } catch (Exception e) {
            // Any other failure falls back to a path built by MediaUtils.
            filePath = MediaUtils.createAudioFilePath(this);
        }
    }

    // creates a new recorder for the file path
    private void loadResolutions() {
        if (recorder != null) {
            recorder.release();
        }
        recorder = MediaUtils.createAudioRecorder(filePath);

    }

    // creates the player for the file path
    private void showDatePicker() {
        try {
            // Failures are only logged; the player field is still set.
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();
            player.setDataSource(filePath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    // prepares and starts the recorder
    private void editSignature() {
        try {
            recorder.prepare();
            recorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        } catch (IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
        }
    }

    //stop recoder
    private void stopRecorder() {
        try {
            // The null check makes repeated stops harmless; MediaRecorder.stop throws
            // IllegalStateException if it was never started, and that is caught here.
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    //start player
    private void startPlayer() {
        try {
            player.prepare();
            player.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //stop player
    private void stopPlayer() {
        try {
            if (player != null) {
                player.stop();
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //update timer for recording
    private void updateRecordTimer() {

        // At whole minutes this shows MM:00 and resets secondsPart, which then counts up within
        // the minute, e.g. 75 gives 01:15. This needs one call for every consecutive value of
        // elapsedSeconds.
        if (elapsedSeconds % 60 == 0) {
            minutes = elapsedSeconds / 60;
            //display the count on the screen
            if (minutes < 10) {
                timerText.setText("0" + minutes + ":" + "00");
            } else {
                timerText.setText(minutes + ":" + "00");
            }
            secondsPart = 0;
        } else if (elapsedSeconds < 10) {
            timerText.setText("00" + ":" + "0" + elapsedSeconds);
        } else if (minutes != 0) {

            secondsPart++;
            StringBuilder minutesText = new StringBuilder();
            if (minutes < 10) {
                minutesText.append("0" + minutes);
            } else {
                minutesText.append("" + minutes);
            }

            if (secondsPart < 10) {
                timerText.setText(minutesText.toString() + ":" + "0" + secondsPart);
            } else {
                timerText.setText(minutesText.toString() + ":" + secondsPart);
            }
        } else {
            // Covers 10 to 59 seconds in the first minute, e.g. 42 gives 00:42.
            timerText.setText("00" + ":" + elapsedSeconds);
        }
        // recording is limited to 900 seconds
        if (elapsedSeconds < 900) {
            // repeat after each interval
            recordHandler.postDelayed(recordTick, 1000);
        } else {
            stopRecorder();
            //reset the recorder
            loadResolutions();
            //diasbale ther counter
            recordHandler.removeCallbacks(recordTick);
            //enable and disable buttons
            recordNewButton.setEnabled(true);
            stopButton.setEnabled(false);
            toggleButton.setEnabled(true);
            doneButton.setEnabled(true);
            playbackRemaining = elapsedSeconds;
            recordedDuration = elapsedSeconds;
            elapsedSeconds = 0;
            // The dialog is skipped when the activity is closing, so no window is attached to a
            // finishing activity.
            if (!isFinishing()) {
                //showing the alert dialog
                new MessageDialog2(this,
                        getString(R.string.alert_audio_exceded),
                        getString(R.string.app_name));
            }
        }
    }

    @Override
    public boolean isFinishing() {
        return super.isFinishing();
    }

    //updating timer for playback
    private void updatePlaybackTimer() {
        // Splits the remaining seconds into minutes and seconds, e.g. 125 gives 2 and 5; parts
        // under 10 get a leading zero.
        int seconds = playbackRemaining % 60;
        int minutes = playbackRemaining / 60;
        StringBuilder secondsString = new StringBuilder();
        StringBuilder minString = new StringBuilder();
        if (seconds < 10) {
            secondsString.append("0" + seconds);
        }
        if (minutes < 10) {
            minString.append("0" + minutes);
        }

        if (!AppUtils.hasValue(minString.toString())) {
            minString = new StringBuilder();
            minString.append("");
            minString.append(minutes);
        }
        String minutesText = minString.toString();
        if (!AppUtils.hasValue(secondsString.toString())) {
            secondsString = new StringBuilder();
            secondsString.append("");
            secondsString.append(seconds);
        }
        String secondsText = secondsString.toString();
        timerText.setText(minutesText + ":" + secondsText);

        //display the count on the screen
        if (playbackRemaining > 0) {
            //repeat after each interval
            playbackHandler.postDelayed(playbackTick, 1000);
        } else {
            // When the countdown reaches 0, the player is released and a new recorder and player
            // are set up for the same file.
            stopPlayer();
            loadResolutions();
            showDatePicker();
            playbackHandler.removeCallbacks(playbackTick);
            // setChecked does not call the click listener, so this only resets the toggle's state.
            toggleButton.setChecked(false);
            if (!isAudioMedia) {
                recordNewButton.setEnabled(true);
                stopButton.setEnabled(true);
            }
        }
    }

    //delete the recorded file
    private void deleteRecording() {
        File file = new File(filePath);
        file.delete();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity, but the cleanup below still runs within this
        // call.
        super.onBackPressed();
        // stop recorder and players if running
        stopRecorder();
        stopPlayer();
        // delete file if not from audio media
        if (!isAudioMedia) {
            deleteRecording();
        }
        finish();
    }

    // sets the buttons up for playing an existing audio file
    private void configureAudioMode() {
        recordNewButton.setEnabled(false);
        stopButton.setEnabled(false);
        cancelButton.setEnabled(false);
        toggleButton.setEnabled(true);
        doneButton.setEnabled(false);
        backButton.setVisibility(View.VISIBLE);
        layoutDone.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            stopRecorder();
            stopPlayer();
            // delete file if not from audio media
            if (!isAudioMedia) {
                deleteRecording();
            }
            finish();
        }
        // Returns false even when the home item was handled.
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            // The player is released here.
            player.release();
        }
        stopRecorder();
        recordHandler.removeCallbacks(recordTick);
        playbackHandler.removeCallbacks(playbackTick);
        Placeholder.placeholder();


    }

}
