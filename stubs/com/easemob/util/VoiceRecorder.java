// Stand-in for the Easemob IM SDK (com.easemob.util): records a voice message with
// android.media.MediaRecorder (AMR) into the "im/voice" folder and, while recording, sends the
// microphone level (Message.what, 0 to 14) to the given Handler every 100 ms. Not the maker's
// code.
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {

    /** stopRecoding's answer when nothing was recorded, most often for want of the permission. */
    private static final int NO_RECORDING = -1011;
    private static final long LEVEL_INTERVAL_MS = 100;

    private final Handler handler;
    private MediaRecorder recorder;
    private long startTime;
    private String voiceFilePath;

    private final Runnable levelPoll = new Runnable() {
        @Override
        public void run() {
            MediaRecorder current = recorder;
            if (current == null) {
                return;
            }
            int level = current.getMaxAmplitude() * 15 / 32768;
            handler.sendEmptyMessage(Math.max(0, Math.min(14, level)));
            handler.postDelayed(this, LEVEL_INTERVAL_MS);
        }
    };

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /** Starts recording for toUser into dir (the voice folder when null); returns the file's path. */
    public String startRecording(String dir, String toUser, Context context) {
        discardRecording();
        File folder = dir != null ? new File(dir) : new File(PathUtil.getInstance().getImagePath().getParentFile(), "voice");
        folder.mkdirs();
        startTime = System.currentTimeMillis();
        voiceFilePath = new File(folder, getVoiceFileName(toUser)).getAbsolutePath();
        MediaRecorder mediaRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setAudioSamplingRate(8000);
            mediaRecorder.setOutputFile(voiceFilePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            mediaRecorder.release();
            throw new IllegalStateException("cannot record " + voiceFilePath, e);
        }
        recorder = mediaRecorder;
        handler.post(levelPoll);
        return voiceFilePath;
    }

    /** Stops recording; the length in seconds, or NO_RECORDING (-1011) when no sound was written. */
    public int stopRecoding() {
        MediaRecorder mediaRecorder = recorder;
        if (mediaRecorder == null) {
            return 0;
        }
        recorder = null;
        handler.removeCallbacks(levelPoll);
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stopped before any sound was written; the file check below tells
        }
        mediaRecorder.release();
        File file = new File(voiceFilePath);
        if (!file.isFile() || file.length() == 0) {
            file.delete();
            return NO_RECORDING;
        }
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    /** Stops a recording in progress, if any, and deletes its file. */
    public void discardRecording() {
        MediaRecorder mediaRecorder = recorder;
        if (mediaRecorder == null) {
            return;
        }
        recorder = null;
        handler.removeCallbacks(levelPoll);
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // nothing was written
        }
        mediaRecorder.release();
        new File(voiceFilePath).delete();
    }

    public String getVoiceFilePath() {
        return voiceFilePath;
    }

    /** The file name of the recording for toUser: the user id and the start time. */
    public String getVoiceFileName(String toUser) {
        return toUser + startTime + ".amr";
    }
}
