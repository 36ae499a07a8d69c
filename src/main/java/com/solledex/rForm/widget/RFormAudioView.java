/*
 * A form widget that records, picks or plays one audio clip, with its value a local file path or
 * an http(s) URL. A new value goes through setCurrentValue, which stops any recording or playback
 * and starts LoadMetadataTask to read the duration. That duration, with mediaUri, decides whether
 * playback is offered. Recording and library picks both end up as a temp file that becomes the
 * value, and the settingTempFile flag keeps that file from being deleted. Control visibility and
 * the time labels are always redrawn through updateControls, which posts to the view's queue. The
 * recorder, player, handler and flags are shared state across all these paths.
 */
package com.solledex.rForm.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.solledex.rForm.activity.ReportInScreen;
import com.solledex.rForm.beans.Column;
import com.solledex.rForm.beans.FormRecordField;
import com.solledex.rForm.beans.Report;
import com.solledex.reportnow.R;
import com.solledex.reportnow.util.RFormUtil;
import com.solledex.reportnow.util.WebServiceUtil;

import app.files.DensityUtil;
import app.files.FileUtil;
import app.files.Result;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Extends the binary-field base view, which supplies the value, the temp file, permission and
 * activity-result helpers, and the pending-task list used below.
 */
public class RFormAudioView extends RFormBinaryViewBase {

    /**
     * Uses null attributes and a zero default style.
     */
    public RFormAudioView(Context context, Column column) {
        this(context, null, 0, column);
    }

    /**
     * Inflates the layout into this view, looks up every child control and wires each button to
     * one action, so all the fields below are non-null after construction.
     */
    public RFormAudioView(Context context, AttributeSet attrs, int defStyle, Column column) {
        super(context, attrs, defStyle, column);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_rform_audio, this, true);
        setBackground(getResources().getDrawable(R.drawable.rounded_border));
        progressBar = (ContentLoadingProgressBar) findViewById(R.id.progressBar);
        currentTimeView = (TextView) findViewById(R.id.currentTime);
        totalTimeView = (TextView) findViewById(R.id.totalTime);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While seeking is true, updateTimeLabels stops moving the bar and reads the
                // playhead from the bar instead of the player.
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Passes the bar's 0 to 100 progress together with durationMs to
                // RFormUtil.percentOfTimeMillis to get the target position. This calls the player
                // without a null check, because the bar is only enabled while playing.
                long progress = RFormUtil.percentOfTimeMillis(seekBar.getProgress(), durationMs);
                player.seekTo(progress);
            }
        });
        toolbar = (LinearLayout) findViewById(R.id.toolbar);
        playerView = (RelativeLayout) findViewById(R.id.playerView);
        startRecordButton = (ImageButton) findViewById(R.id.startRrecordAudioButton);
        startRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRecording();
            }
        });
        stopRecordButton = (ImageButton) findViewById(R.id.stopRecordAudioButton);
        stopRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopRecording();
            }
        });
        libraryButton = (ImageButton) findViewById(R.id.libraryButton);
        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLibraryPicker();
            }
        });
        startPlayButton = (ImageButton) findViewById(R.id.startPlayAudioButton);
        startPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlayback();
            }
        });
        stopPlayButton = (ImageButton) findViewById(R.id.stopPlayAudioButton);
        stopPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlayback();
            }
        });
        clearButton = (ImageButton) findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClearButtonClick();
            }
        });
    }

    /**
     * Source checked by hasPlayableSource. It is set by loadLocalFile and loadRemoteUrl before
     * metadata loads, and reset to null on every value change or load failure.
     */
    private Uri mediaUri;
    private SimpleExoPlayer player;
    private MediaRecorder recorder;
    private boolean busy;
    private boolean loading;
    private boolean recording;
    private boolean playing;
    private boolean seeking;
    /**
     * True only while this view stores its own temp file as the value, so setCurrentValue does not
     * delete that file.
     */
    private boolean settingTempFile;
    /**
     * Self-rescheduling tick for the recording or playback labels. It is replaced on each start
     * and dropped on stop.
     */
    private Runnable progressRunnable;
    private Handler handler;
    /**
     * With 100 ms, the labels and seek bar refresh about ten times a second.
     */
    private int progressIntervalMs = 100;
    /**
     * Clip length from LoadMetadataTask. Zero means unknown, which keeps playback disabled and
     * triggers the server size check for rform_file.ashx values.
     */
    private long durationMs;
    private Date recordStartTime;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour. It is both the recorder's limit and the denominator
     * of the recording progress.
     */
    private int maxRecordMs = 60 * 60 * 1000;
    private ImageButton startRecordButton;
    private ImageButton stopRecordButton;
    private ImageButton libraryButton;
    private ImageButton startPlayButton;
    private ImageButton stopPlayButton;
    private ImageButton clearButton;
    private RelativeLayout playerView;
    private LinearLayout toolbar;
    private ContentLoadingProgressBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    @Override
    protected void bindColumn(Column column) {
        // Width and height have floors of 220 and 80 dp before conversion. For example, a column
        // height of 50 is raised to 80 dp, while left and top keep the column's values.
        int height = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(80, column.getHeight())));
        int width = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), Math.max(220, column.getWidth())));
        int left = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getLeft()));
        int top = RFormUtil.scaleForFontSize(getContext(), DensityUtil.dpToPx(getContext(), column.getTop()));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(left, top, 0, 0);
        setLayoutParams(layoutParams);
        // Resets the value before redrawing the controls, so a reused view does not show the
        // previous column's clip.
        clearValue();
        updateControls();
    }

    private boolean isWithinSizeLimit(File file) {
        // Without a report chain there is no limit to apply, so any file passes.
        if (getColumn()==null || getColumn().getBand()==null ||  getColumn().getBand().getReport()==null) return true;
        Report report = getColumn().getBand().getReport();
        // A maximum of zero or less means no limit.
        if (report.getMaxAudioFileSize() > 0) {
            return validateFileSizeOf(file, report.getMaxAudioFileSize());
        }
        return true;
    }

    private void onClearButtonClick() {
        // Clearing goes through setCurrentValue, so it also stops recording or playback, deletes
        // the temp file and notifies the listener.
        setCurrentValue(null);
    }

    private boolean hasTempFile() {
        return hasAudioFile(null);
    }

    private boolean hasAudioFile(File file) {
        // Reports true only when createTempFileIn("aac", file) yields a file that exists on disk.
        file = createTempFileIn("aac", file);
        if (file != null && file.exists()) {
            return true;
        }
        return false;
    }

    private void stopLoading() {
        // Without an activity the view is not attached to a live screen, so nothing is posted.
        if (getActivity() == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                progressBar.hide();
                playerView.setVisibility(VISIBLE);
                // The toolbar stays hidden when editing is blocked, leaving only the player row.
                toolbar.setVisibility(isEditBlocked() ? GONE : VISIBLE);
            }
        });
    }

    private boolean hasPlayableSource() {
        // Playable means an http/https URI while the network is up, or an existing non-empty local
        // file, and in both cases a known durationMs. For example, an http URI while offline falls
        // through to the file check, where its path, such as "/a.m4a", is tested as a local file.
        if (mediaUri == null) {
            return false;
        }
        boolean valid = true;
        if (mediaUri.getScheme() == null
                || !(mediaUri.getScheme().equalsIgnoreCase("http")
                || mediaUri.getScheme().equalsIgnoreCase("https"))
                || !RFormUtil.isNetworkAvailable()) {
            valid = false;
            if (mediaUri.getPath().startsWith("/")) {
                File file = new File(mediaUri.getPath());
                valid = file.exists() && file.length() > 0;
            }
        }
        // A zero duration means metadata has not loaded or failed, so the source counts as
        // unplayable even if the file exists.
        if (valid && durationMs > 0) {
            return true;
        } else {
            return false;
        }
    }

    private void openLibraryPicker() {
        int checkPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without read access it asks for the permission under request code 9004.
        // onRequestPermissionsResult calls this method again once the permission is granted.
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsSafely(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 9004);
            return;
        } else {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            getContentIntent.setType("audio/*");
            // The chooser is started only if some app can handle the audio pick. The result
            // arrives in onActivityResult with request code 101.
            if (getContentIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                Intent chooser = Intent.createChooser(getContentIntent, "Complete action using");
                startActivityForResultSimple(chooser, 101);
            }
        }
    }

    private void startLoading() {
        // The loading flag itself is only set inside the posted runnable, on the view's queue.
        if (loading) {
            return;
        }
        if (getActivity() == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                loading = true;
                playerView.setVisibility(GONE);
                toolbar.setVisibility(GONE);
                progressBar.show();
            }
        });
    }

    private void startPlayback() {
        // A live player also blocks a second start, even before it reaches the ready state that
        // sets playing.
        if (playing) {
            return;
        }
        if (player != null) {
            return;
        }
        try {
            // Playback reads the current value, not mediaUri, so it repeats the network and local
            // file checks here.
            if (RFormUtil.isEmpty(getCurrentValue())) {
                return;
            }
            if (URLUtil.isNetworkUrl(getCurrentValue()) && !RFormUtil.isNetworkAvailable()) {
                return;
            }
            if (getCurrentValue().startsWith("/")) {
                File f = new File(getCurrentValue());
                if (!f.exists() || f.length() == 0) {
                    return;
                }
            }
            // A new player is built on each start and released in stopPlayback, so at most one
            // exists at a time.
            player = new SimpleExoPlayer.Builder(getContext())
                    .build();
            player.addListener(new Player.EventListener() {
                // Ready (state 3) with playWhenReady marks playback as started. Buffering only
                // clears the seeking flag. Any other state ends playback unless it was caused by a
                // user seek, which only clears the seeking flag.
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playWhenReady) {
                        // 3: the player is ready to play
                        if (player.getPlaybackState() == Player.STATE_READY) {
                            playing = true;
                            updateControls();
                        } else if (player.getPlaybackState() == Player.STATE_BUFFERING) {
                            seeking = false;
                        } else {
                            if (!seeking) {
                                stopPlayback();
                            } else {
                                seeking = false;
                            }
                        }
                    } else {
                        if (!seeking) {
                            stopPlayback();
                        } else {
                            seeking = false;
                        }
                    }
                }
            });
            // Playback starts automatically once prepared. The listener then sets playing, and
            // updateControls shows the stop button.
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(getCurrentValue()));
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
            // The bar works as a percentage, with a fixed range of 0 to 100.
            seekBar.setProgress(0);
            seekBar.setMax(100);
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        updateTimeLabels();
                        // The chain ends once stopPlayback nulls the player and handler. The next
                        // tick still runs but posts nothing.
                        if (player != null && handler != null) {
                            handler.postDelayed(progressRunnable, progressIntervalMs);
                        }
                    } catch (Exception ex) {
                        // A failing tick stops the label updates and marks playback as not
                        // playing, without releasing the player.
                        playing = false;
                        RFormUtil.logException("RFormAudioView.startPlayAudio", ex);
                    }
                }
            };
            handler = new Handler();
            handler.postDelayed(progressRunnable, progressIntervalMs);
        } catch (Exception ex) {
            playing = false;
            RFormUtil.logException("RFormAudioView.startPlayAudio", ex);
        } finally {
            // Runs on both success and early return, so the controls always match the final state.
            updateControls();
        }
    }

    private void startRecording() {
        int hasCamPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO);
        int hasStoragePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each missing permission combination is requested under request code 9006. Only when both
        // are held does recording start, and the callback re-enters this method after a grant.
        if (hasCamPermission != PackageManager.PERMISSION_GRANTED && hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsSafely(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9006);
            return;
        } else if (hasCamPermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsSafely(new String[]{Manifest.permission.RECORD_AUDIO}, 9006);
            return;
        } else if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestPermissionsSafely(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9006);
            return;
        } else {
            if (recording) return;
            try {
                // Any earlier temp recording is removed first. hasTempFile then checks that a
                // fresh temp file is available to write to.
                deleteTempFile();
                if (hasTempFile()) {
                    recording = true;
                    // MediaRecorder needs this order: audio source, then output format, then
                    // encoder and output file, then prepare, then start. Changing the order makes
                    // the calls fail.
                    recorder = new MediaRecorder();
                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    recorder.setOutputFile(getTempFile().getPath());
                    // The settings are stereo, 44.1 kHz AAC at 320 kbps in an MPEG-4 container,
                    // capped at maxRecordMs.
                    recorder.setAudioChannels(2);
                    recorder.setAudioSamplingRate(44100);
                    recorder.setAudioEncodingBitRate(320000);
                    recorder.setMaxDuration(maxRecordMs);
                    recorder.prepare();
                    recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                        @Override
                        public void onInfo(MediaRecorder mr, int what, int extra) {
                            // Unknown info, the time cap or the size cap each end the recording
                            // and save whatever was captured.
                            if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN
                                    || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                                    || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                                stopRecording();
                            }
                        }
                    });
                    recorder.start();
                    // Recording progress is wall-clock time since this moment, not a value
                    // reported by the recorder.
                    recordStartTime = Calendar.getInstance().getTime();
                    seekBar.setProgress(0);
                    seekBar.setMax(100);
                    progressRunnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                updateTimeLabels();
                                // Also checks recording, so the chain stops as soon as
                                // stopRecording clears the flag.
                                if (recorder != null && handler != null && recording) {
                                    handler.postDelayed(progressRunnable, progressIntervalMs);
                                }
                            } catch (Exception ex) {
                                recording = false;
                                RFormUtil.logException("RFormAudioView.startRecording", ex);
                            }
                        }
                    };
                    handler = new Handler();
                    handler.postDelayed(progressRunnable, progressIntervalMs);
                }
            } catch (Exception ex) {
                // A failure after recording was set true still gets the recorder stopped and
                // released, and its file is kept if it is usable.
                stopRecording();
                RFormUtil.logException("RFormAudioView.startRecording", ex);
            } finally {
                updateControls();
            }
        }
    }

    private void stopPlayback() {
        // Calls made before the player reached the ready state return here, since playing is still
        // false.
        if (!playing) return;
        if (player == null) return;
        try {
            player.stop();
            player.release();
            player = null;
            // Nulling the handler stops the progress chain, because its next tick finds no
            // handler.
            handler = null;
            progressRunnable = null;
        } catch (Exception ex) {
            RFormUtil.logException("RFormAudioView.stopPlayAudio", ex);
        } finally {
            playing = false;
            updateControls();
        }
    }

    private void stopRecording() {
        // Only acts while a recording is in progress, so repeated calls from setCurrentValue or
        // the info listener are harmless.
        if (!recording) return;
        try {
            if (recorder != null) {
                recorder.stop();
                recorder.release();
                recorder = null;
            }
            recording = false;
            File f = getTempFile();
            // The new recording becomes the value only when it is non-empty and within the
            // report's audio size limit. Otherwise the previous value stays.
            if (f != null && f.exists() && f.length() > 0 && isWithinSizeLimit(f)) {
                try {
                    // The flag is raised around setCurrentValue so the recorded temp file is not
                    // deleted as the previous temp file.
                    settingTempFile = true;
                    setTempFile(f);
                    setCurrentValue(f.getAbsolutePath());
                } finally {
                    settingTempFile = false;
                }
            }
        } catch (Exception ex) {
            RFormUtil.logException("RFormAudioView.stopRecording", ex);
        } finally {
            // Resets the state even when stop or release threw, so a new recording can be started.
            recording = false;
            recorder = null;
            updateControls();
        }
    }

    private void updateControls() {
        try {
            // Without an activity there is no screen to redraw.
            if (getActivity() == null) return;
            post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Chooses one of four states in priority order: recording, then playing,
                        // then busy, then idle. The first match sets all the buttons.
                        if (recorder != null && recording) {
                            startRecordButton.setVisibility(View.GONE);
                            stopRecordButton.setEnabled(true);
                            stopRecordButton.setVisibility(View.VISIBLE);
                            libraryButton.setEnabled(false);
                            startPlayButton.setEnabled(false);
                            startPlayButton.setVisibility(View.VISIBLE);
                            stopPlayButton.setVisibility(View.GONE);
                            clearButton.setEnabled(false);
                            seekBar.setEnabled(false);
                        } else if (player != null && playing) {
                            startRecordButton.setEnabled(false);
                            startRecordButton.setVisibility(View.VISIBLE);
                            stopRecordButton.setVisibility(View.GONE);
                            libraryButton.setEnabled(false);
                            startPlayButton.setVisibility(View.GONE);
                            stopPlayButton.setEnabled(true);
                            stopPlayButton.setVisibility(View.VISIBLE);
                            // Clearing during playback is allowed and goes through
                            // setCurrentValue, which stops the player.
                            clearButton.setEnabled(!isEditBlocked() && !RFormUtil.isEmpty(getCurrentValue()));
                            seekBar.setEnabled(true);
                        } else if (busy) {
                            startRecordButton.setEnabled(false);
                            stopRecordButton.setEnabled(false);
                            libraryButton.setEnabled(false);
                            startPlayButton.setEnabled(false);
                            stopPlayButton.setEnabled(false);
                            clearButton.setEnabled(false);
                            seekBar.setEnabled(false);
                        } else {
                            startRecordButton.setEnabled(!isEditBlocked());
                            startRecordButton.setVisibility(View.VISIBLE);
                            stopRecordButton.setVisibility(View.GONE);
                            libraryButton.setEnabled(!isEditBlocked());
                            // In the idle state, play depends on hasPlayableSource, so it stays
                            // disabled until metadata gives a non-zero duration.
                            startPlayButton.setEnabled(hasPlayableSource());
                            startPlayButton.setVisibility(View.VISIBLE);
                            stopPlayButton.setVisibility(View.GONE);
                            clearButton.setEnabled(!isEditBlocked() && !RFormUtil.isEmpty(getCurrentValue()));
                            seekBar.setEnabled(false);
                        }
                        // Always refreshes the labels with the controls, so a state change never
                        // leaves stale times.
                        updateTimeLabels();
                    } catch (Exception ex) {
                        RFormUtil.logException("RFormAudioView.updateInterface", ex);
                    }
                }
            });
        } catch (Exception ex) {
            RFormUtil.logException("RFormAudioView.updateInterface", ex);
        }
    }

    private void updateTimeLabels() {
        String currentTime = null;
        String totalTime = null;
        double percentage = 0;
        try {
            // The recorder takes priority over the player. With neither, the labels show 0 and the
            // total when a duration is known, and are cleared otherwise.
            if (recorder != null) {
                Date now = Calendar.getInstance().getTime();
                long elapsedTime = now.getTime() - recordStartTime.getTime();
                currentTime = RFormUtil.formatDuration(elapsedTime);
                totalTime = RFormUtil.formatDuration(maxRecordMs);
                // For example, 90,000 ms into a recording gives 90,000 / 3,600,000 * 100 = 2.5,
                // which is cast to 2 on the bar.
                percentage = (double) elapsedTime / (double) maxRecordMs * 100.0d;
            } else if (player != null) {
                // While the user drags, the position comes from the bar so the label follows the
                // thumb. For example, 30,000 ms of 120,000 ms gives 25.
                long playhead = seeking ? RFormUtil.percentOfTimeMillis(seekBar.getProgress(), durationMs) : player.getCurrentPosition();
                currentTime = RFormUtil.formatDuration(playhead);
                totalTime = RFormUtil.formatDuration(durationMs);
                percentage = (double) playhead / (double) durationMs * 100.0d;
            } else if (durationMs > 0) {
                currentTime = RFormUtil.formatDuration(0);
                totalTime = RFormUtil.formatDuration(durationMs);
            }
            // Leaves the bar alone during a drag so the thumb does not jump back under the user's
            // finger.
            if (!seeking) {
                seekBar.setProgress((int) percentage);
            }
            currentTimeView.setText(currentTime);
            totalTimeView.setText(totalTime);
        } catch (Exception ex) {
            RFormUtil.logException("RFormAudioView.updateLabel", ex);
        }
    }

    @Override
    public void focusIfEditable() {
        super.focusIfEditable();
        // Acts only on an editable, empty field. It starts a recording when isCameraAvailable is
        // true and opens the library otherwise.
        if (getColumn() == null) return;
        if (isEditBlocked()) return;
        if (RFormUtil.isEmpty(getCurrentValue())) {
            if (isCameraAvailable()) {
                startRecording();
            } else {
                openLibraryPicker();
            }
        }
    }

    public void loadLocalFile(String filename) {
        try {
            if (RFormUtil.isEmpty(filename)) return;
            File file = new File(filename);
            // A missing or empty file is ignored, leaving mediaUri null and playback disabled.
            if (!file.exists() || file.length() == 0) return;
            // mediaUri must be set before the task, since its result and hasPlayableSource read it
            // together.
            mediaUri = Uri.parse(filename);
            LoadMetadataTask task = new LoadMetadataTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filename);
        } catch (Exception ex) {
            mediaUri = null;
            RFormUtil.logException("RFormAudioView.initMediaPlayerWithFile", ex);
        }
    }

    public void loadRemoteUrl(String url) {
        try {
            if (RFormUtil.isEmpty(url)) return;
            // mediaUri keeps the raw URL, while the task receives the value from
            // RFormUtil.encodeUrl.
            mediaUri = Uri.parse(url);
            LoadMetadataTask task = new LoadMetadataTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, RFormUtil.encodeUrl(url));
        } catch (Exception ex) {
            mediaUri = null;
            RFormUtil.logException("RFormAudioView.initMediaPlayerWithURL", ex);
        }
    }

    @Override
    public void setCurrentValue(String value) {
        // Proceeds only when the value really changes, with nulls handled on both sides. null to
        // null and "a" to "a" are skipped, while null to "a" or "a" to null go through.
        if ((value != null && !value.equals(getCurrentValue())) || (getCurrentValue() != null && !getCurrentValue().equals(value))) {
            try {
                String oldValue = getCurrentValue();
                // The new value is stored before the stops below, so their updateControls calls
                // already see it.
                super.setCurrentValue(value);
                setIsValueChanging(true);
                stopLoading();
                stopRecording();
                stopPlayback();
                // The old temp file is deleted unless this change is storing that very file as the
                // value.
                if (!settingTempFile) deleteTempFile();
                recorder = null;
                player = null;
                // Clears the duration and source so the old clip's metadata cannot enable playback
                // of the new value.
                durationMs = 0;
                mediaUri = null;
                updateControls();
                if (value != null && value.length() > 0) {
                    // Only values up to 2048 characters are loaded: those starting with "http" in
                    // any case as URLs, and those starting with "/" as local paths. Any other
                    // value is stored but loads no metadata.
                    if (value.length() <= 2048 && value.toLowerCase().startsWith("http")) {
                        try {
                            // While offline a URL value is kept without metadata, so playback
                            // stays disabled.
                            if (RFormUtil.isNetworkAvailable()) {
                                loadRemoteUrl(value);
                            }
                        } catch (Exception ex) {
                            RFormUtil.logException("RFormAudioView.setCurrentValue", ex);
                        }
                    } else if (value.length() <= 2048 && value.startsWith("/")) {
                        try {
                            loadLocalFile(value);
                        } catch (Exception ex) {
                            RFormUtil.logException("RFormAudioView.setCurrentValue", ex);
                        }
                    }
                }
                // The listener is told of the change even when loading was skipped or failed.
                if (getValueChangedListener() != null) {
                    getValueChangedListener().onValueChanged(this, oldValue, value);
                }
            } finally {
                // Cleared in finally so an exception cannot leave the view marked as changing.
                setIsValueChanging(false);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Cancelled picks do nothing. Accepted ones are handled on a new background thread, since
        // opening and copying the file can block.
        if (resultCode == Activity.RESULT_OK) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Only request code 101, the library pick, is handled here. Results
                            // for other codes fall through after the base class call.
                            if (requestCode == 101 && resultData != null && resultData.getData() != null) {
                                ParcelFileDescriptor pfd = null;
                                Exception lastError = null;
                                Cursor cursor = null;
                                // Tries four ways to get a readable descriptor, stopping at the
                                // first that works: the returned URI itself, the DATA column path,
                                // the URI's own path, and RFormUtil.resolveFilePath on the data
                                // string. Each failure is logged and kept in lastError.
                                try {
                                    if (resultData.getData() != null) {
                                        pfd = getActivity().getContentResolver().openFileDescriptor(resultData.getData(), "r");
                                    }
                                } catch (Exception ex) {
                                    RFormUtil.logException("RFormAudioView.onActivityResult", ex);
                                    lastError = ex;
                                }
                                if (pfd == null) {
                                    try {
                                        final String[] projection = {MediaStore.Images.Media.DATA};
                                        cursor = getActivity().getContentResolver().query(resultData.getData(), projection, null, null, null);
                                        if (cursor != null && cursor.moveToFirst()) {
                                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                                            if (columnIndex >= 0) {
                                                if (!RFormUtil.isEmpty(cursor.getString(columnIndex))) {
                                                    File file = new File(cursor.getString(columnIndex));
                                                    pfd = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        pfd = null;
                                        lastError = ex;
                                        RFormUtil.logException("RFormAudioView.onActivityResult", ex);
                                    } finally {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    }
                                }
                                if (pfd == null) {
                                    try {
                                        String path = resultData.getData().getPath();
                                        if (!RFormUtil.isEmpty(path)) {
                                            File file = new File(path);
                                            pfd = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                                        }
                                    } catch (Exception ex) {
                                        pfd = null;
                                        lastError = ex;
                                        RFormUtil.logException("RFormAudioView.onActivityResult", ex);
                                    }
                                }
                                if (pfd == null) {
                                    try {
                                        String dataString = resultData.getDataString();
                                        if (!RFormUtil.isEmpty(dataString)) {
                                            Uri uri = Uri.parse(dataString);
                                            if (uri != null) {
                                                String filePath = RFormUtil.resolveFilePath(getActivity(), uri);
                                                if (!RFormUtil.isEmpty(filePath)) {
                                                    File file = new File(filePath);
                                                    pfd = getActivity().getContentResolver().openFileDescriptor(Uri.fromFile(file), "r");
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                        pfd = null;
                                        lastError = ex;
                                        RFormUtil.logException("RFormAudioView.onActivityResult", ex);
                                    }
                                }
                                try {
                                    // An error is shown only when no descriptor was found and some
                                    // attempt threw. A zero-size file with no exception is dropped
                                    // silently.
                                    if (pfd != null && pfd.getStatSize() > 0) {
                                        FileDescriptor fd = pfd.getFileDescriptor();
                                        long size = pfd.getStatSize();
                                        // The name comes from DISPLAY_NAME if available, and
                                        // otherwise from the last path segment.
                                        String filename = "";
                                        try {
                                            final String[] projection = {MediaStore.Images.Media.DISPLAY_NAME};
                                            cursor = getActivity().getContentResolver().query(resultData.getData(), projection, null, null, null);
                                            if (cursor != null && cursor.moveToFirst()) {
                                                int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                                                if (nameIndex >= 0) {
                                                    filename = cursor.getString(nameIndex);
                                                }
                                            }
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }
                                        if (RFormUtil.isEmpty(filename)) {
                                            String path = resultData.getData().getPath();
                                            if (!RFormUtil.isEmpty(path)) {
                                                int index = path.lastIndexOf("/");
                                                // For example, "/storage/Music/clip.m4a" gives
                                                // "clip.m4a", while "/clip.m4a" has its slash at
                                                // index 0 and yields no name, so the pick is
                                                // dropped.
                                                if (index > 0 && index + 1 < path.length()) {
                                                    filename = path.substring(index + 1);
                                                }
                                            }
                                        }
                                        // The name is needed for the extension check. The stream
                                        // is copied into a new temp file of the same extension and
                                        // accepted only if the result is non-empty and within the
                                        // size limit; settingTempFile keeps that file as the value.
                                        if (!RFormUtil.isEmpty(filename) && size > 0 && validateFileExtension(filename)) {
                                            File tmp = createTempFile(FileUtil.getExtension(filename));
                                            // The copy goes to this view's own temp file, so the
                                            // value never points into the picking app's storage.
                                            RFormUtil.copyStream(new FileInputStream(fd), new FileOutputStream(tmp));
                                            if (tmp != null && tmp.exists() && tmp.length() > 0 && isWithinSizeLimit(tmp)) {
                                                try {
                                                    settingTempFile = true;
                                                    setCurrentValue(tmp.getAbsolutePath());
                                                } finally {
                                                    settingTempFile = false;
                                                }
                                            }
                                        }
                                    } else if (lastError != null) {
                                        // Any error raised by the copy or the value change is
                                        // logged and shown through the catch below.
                                        showError(lastError);
                                    }
                                } catch (Exception ex) {
                                    RFormUtil.logException("RFormAudioView.onActivityResult", ex);
                                    showError(ex);
                                }
                            }
                        } catch (Exception ex) {
                            RFormUtil.logException("RFormAudioView.onActivityResult", ex);
                            showError(ex);
                        }
                    }
                }).start();
            } catch (Exception ex) {
                RFormUtil.logException("RFormAudioView.onActivityResult", ex);
                showError(ex);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grants are matched to the request that asked for them. 9004 reopens the picker, and 9006
        // retries recording.
        switch (requestCode) {
            case 9004: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openLibraryPicker();
                }
                return;
            }
            case 9006: {
                // When both permissions were requested, both must be granted. When only one was
                // requested, its single result decides.
                if (grantResults.length > 1) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                        startRecording();
                    }
                } else if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startRecording();
                    }
                }
                return;
            }
        }
    }

    /**
     * Reads the clip's duration off the main thread. onPreExecute and onPostExecute run on the
     * main thread, register and unregister the task in the pending list, and drive the loading
     * indicator.
     */
    class LoadMetadataTask extends AsyncTask<String, Void, Result<Long>> {
        /**
         * Holds the source being read: a URL or a local path.
         */
        String path;

        @Override
        protected Result<Long> doInBackground(String... path) {
            Date now = RFormUtil.logEventStart("RFormAudioView.LoadMetadataTask",
                    "LoadAudioMetadata", String.format("reportCode: %s, field: %s",
                    getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
            try {
                this.path = path[0];
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

                // Decode the media at (Uri) / (path) and set the data source - the FileDescriptor.
                if (URLUtil.isNetworkUrl(this.path)) {
                    // A network URL is only opened when the network is up. In every other case no
                    // data source is set, and the duration read below fails into the error result.
                    if (RFormUtil.isNetworkAvailable())
                        mediaMetadataRetriever.setDataSource(this.path, new HashMap<String, String>());
                } else if (this.path.startsWith("/")) {
                    File file = new File(this.path);
                    if (file.exists() && file.length() > 0)
                        mediaMetadataRetriever.setDataSource(new FileInputStream(file).getFD());
                }

                //Get Length of media item in milliseconds.
                Long timeInMillisec =
                        Long.parseLong(mediaMetadataRetriever.extractMetadata(
                                MediaMetadataRetriever.METADATA_KEY_DURATION)
                        );
                return new Result<Long>(timeInMillisec);
            } catch (Exception ex) {
                // Any failure in setting the source or parsing the duration becomes an error
                // Result, so onPostExecute runs on the main thread either way.
                return new Result<Long>(ex);
            } finally {
                // The log call in finally records the end of the read for both outcomes.
                RFormUtil.logEventAt(now, "RFormAudioView.LoadMetadataTask",
                        "LoadAudioMetadata", String.format("reportCode: %s, field: %s",
                                getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
            }
        }

        @Override
        protected void onPostExecute(Result<Long> result) {
            super.onPostExecute(result);
            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);
            if (result != null) {
                // Errors whose message contains "0x80000000" are not logged. In every error case
                // durationMs stays at the 0 set in onPreExecute.
                if (result.getError() != null && !result.getError().getMessage().toLowerCase().contains("0x80000000")) {
                    RFormUtil.logException("RFormAudioView.LoadMetadataTask", result.getError());
                } else if (result.getValue() != null) {
                    durationMs = result.getValue();
                }
            }
            // A zero duration on a value pointing at rform_file.ashx triggers a server size check
            // of the changed fields. A null value skips the check.
            if (durationMs == 0 && getCurrentValue() != null && getCurrentValue().toLowerCase().contains("rform_file.ashx") &&
                    getContext() instanceof ReportInScreen) {
                // The changed fields are sent as report options XML. An empty map or empty XML
                // skips the check.
                final ReportInScreen activity = (ReportInScreen) getContext();
                LinkedHashMap<String, String> changedData = activity.getChangedFields();
                if (changedData != null && !changedData.isEmpty()) {
                    String xmlData = RFormUtil.buildReportOptionsXml(changedData);
                    if (!RFormUtil.isEmpty(xmlData)) {
                        ContentSizeTask task = new ContentSizeTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlData);
                    }
                }
            }
            // Loading ends here unless a ContentSizeTask was started, and that task calls
            // stopLoading when it finishes.
            stopLoading();
            updateControls();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task is removed from the pending list without touching the loading
            // indicator or the duration.
            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getPendingTasks().add(this);
            startLoading();
            // Resets the duration so playback stays disabled until this load succeeds.
            durationMs = 0;
        }
    }

    /**
     * Asks the web service for the stored size of this field's binary content for the current
     * report. A size of zero clears a field that points at missing server content.
     */
    class ContentSizeTask extends AsyncTask<String, Void, Result<Long>> {
        /**
         * Despite its name, this holds the report options XML passed in by LoadMetadataTask.
         */
        String path;

        protected Result<Long> loadContentSize(int attempt, String... path) {
            try {
                this.path = path[0];
                Date now = RFormUtil.logEventStart("RFormAudioView.LoadImageTask",
                        "GetFormRecordBinaryContentSize", String.format("reportCode: %s, field: %s",
                                getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
                // The XML is sent together with the report code and the column key. It is a
                // blocking network call on the executor thread.
                long size = WebServiceUtil.getInstance().getFormRecordBinaryContentSize(getColumn().getBand().getReport().getReportCode(), this.path, getColumn().getKey());
                RFormUtil.logEventAt(now, "RFormAudioView.LoadImageTask",
                        "GetFormRecordBinaryContentSize", String.format("reportCode: %s, field: %s",
                                getColumn().getBand().getReport().getReportCode(), getColumn().getKey()));
                return new Result<Long>(size);
            } catch (Exception ex) {
                // Retries by recursion, up to 10 attempts in total, while the task is not
                // cancelled and the activity is alive. After that it reports the error.
                if (!isCancelled() && attempt < 10 && getActivity() != null &&
                        !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                    return loadContentSize(attempt + 1, path);
                }
                // An error result keeps onPostExecute out of the clearing branch.
                return new Result<Long>(ex);
            }
        }

        @Override
        protected Result<Long> doInBackground(String... path) {
            // Counting starts at 1, so at most 10 attempts are made in total.
            return loadContentSize(1, path);
        }

        @Override
        protected void onPostExecute(Result<Long> result) {
            super.onPostExecute(result);
            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);
            if (result != null) {
                // Errors end loading and are shown to the user. Only a successful size of zero
                // clears the field.
                if (result.getError() != null) {
                    RFormUtil.logException("RFormAudioView.CheckContentSizeTask", result.getError());
                    stopLoading();
                    showError(result.getError());
                } else if (result.getValue() != null && result.getValue() == 0 &&
                        getActivity() instanceof ReportInScreen) {
                    final ReportInScreen activity = (ReportInScreen) getActivity();
                    // The field is cleared only when both its edited value and its database value
                    // still equal this view's value. The update then leaves it marked unchanged,
                    // so it is not saved as an edit.
                    activity.runDeferred(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FormRecordField field;
                                if (activity.getCurrentRecord() != null) {
                                    field = activity.getCurrentRecord().getField(getColumn().getKey());
                                    if (field != null && field.getValue() != null && field.getValue().equals(getCurrentValue()) &&
                                            field.getDbValue() != null && field.getDbValue().equals(getCurrentValue())) {
                                        field.setDbValue("");
                                        field.setValue("");
                                        field.setChanged(false);
                                    }
                                }
                            } catch (Exception ex) {
                                RFormUtil.logException("RFormAudioView.CheckContentSizeTask", ex);
                            } finally {
                                // Loading ends in finally even if the deferred update throws.
                                stopLoading();
                            }
                        }
                    }, false);
                } else {
                    // A non-zero size, or a zero size with no ReportInScreen activity, leaves the
                    // field as it is.
                    stopLoading();
                }
            } else {
                stopLoading();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancelled tasks only leave the pending list.
            if (getPendingTasks().contains(this))
                getPendingTasks().remove(this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getPendingTasks().add(this);
            // Shows the loading indicator for the length of the server call.
            startLoading();
        }
    }
}
