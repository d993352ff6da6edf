package com.wellelio.nutapp.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;

import timber.log.Timber;

/**
 * Plays the phone-side alerts: the raw clips on a MediaPlayer, the vibration, and the volume of
 * the stream they play on. One alert at a time: a new one replaces the running one.
 */
public class AlertManager {
    private static final String ACTION_PLAY_ALERT_COMPLETION = "com.wellelio.action.play.alert.completion";

    /** Set by the service from ACTION_HEADSET_PLUG; while true the volume is not forced to maximum. */
    public static boolean isHeadSetPlug = false;
    /** Plays even when the phone is in silent mode. */
    public static final int STREAM_TYPE_ALARM = AudioManager.STREAM_ALARM;
    public static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private static final long[] VIBRATE_PATTERN = {0, 800, 400};
    private static final long MONITOR_INTERVAL_MS = 1000;

    private final Context context;
    private final AudioManager audioManager;
    private final Vibrator vibrator;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer mediaPlayer;
    private int streamType = DEFAULT_STREAM_TYPE;
    private int remainingPlays;
    /** Volume before setStreamMaxVolume, given back by stopAlert; -1 = nothing to give back. */
    private int savedVolume = -1;
    private int savedVolumeStream;
    private int monitoredVolume = -1;

    public AlertManager(Context context) {
        this.context = context.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** The find-phone clip, repeated until stopAlert. */
    public boolean playFindPhoneAlert(int streamType) {
        return play(R.raw.find_phone, 0, streamType);
    }

    /** The reconnect chime, once. */
    public void playReconnectAlert() {
        play(R.raw.reconnect, 1, DEFAULT_STREAM_TYPE);
    }

    /** The default 1-s clip, {@code length} times, i.e. for {@code length} seconds. */
    public boolean playDefaultAlert(int length, int streamType) {
        return play(R.raw.alert_defualt_1s, length, streamType);
    }

    /** The clip {@code rawResId} (a 5-s ringtone of Config.SOUND), {@code length} times. */
    public boolean playAlertWithId(int length, int rawResId, int streamType) {
        return play(rawResId, length, streamType);
    }

    /**
     * Plays a raw clip {@code count} times (0 = until stopAlert). When the last play ends, the
     * vibration stops, the volume is given back and the local completion broadcast is sent.
     *
     * @return true if playback started
     */
    private synchronized boolean play(int rawResId, int count, int streamType) {
        stopAlert();
        this.streamType = streamType;
        remainingPlays = Math.max(count, 1);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
            player.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawResId));
            player.setLooping(count == 0);
            player.setOnCompletionListener(this::onPlayCompleted);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Timber.e(e, "play alert %d failed", rawResId);
            player.release();
            return false;
        }
        mediaPlayer = player;
        return true;
    }

    private synchronized void onPlayCompleted(MediaPlayer player) {
        if (player != mediaPlayer) {
            return;
        }
        remainingPlays--;
        if (remainingPlays > 0) {
            // start() after completion plays the clip again from its beginning
            player.start();
            return;
        }
        stopAlert();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_PLAY_ALERT_COMPLETION));
    }

    /** Raises the alert's stream to its maximum (not while a headset is plugged in). */
    public synchronized void setStreamMaxVolume() {
        if (isHeadSetPlug) {
            return;
        }
        int current = audioManager.getStreamVolume(streamType);
        int max = audioManager.getStreamMaxVolume(streamType);
        if (savedVolume < 0) {
            savedVolume = current;
            savedVolumeStream = streamType;
        }
        if (current < max) {
            audioManager.setStreamVolume(streamType, max, 0);
        }
    }

    /**
     * While the alert plays, keeps its stream at least at the volume it has now (maximum after
     * setStreamMaxVolume), so that the volume keys cannot silence it.
     */
    public synchronized void startMonitorVolume() {
        if (mediaPlayer == null) {
            return;
        }
        handler.removeCallbacks(volumeMonitor);
        monitoredVolume = audioManager.getStreamVolume(streamType);
        handler.postDelayed(volumeMonitor, MONITOR_INTERVAL_MS);
    }

    private final Runnable volumeMonitor = new Runnable() {
        @Override
        public void run() {
            synchronized (AlertManager.this) {
                if (mediaPlayer == null || monitoredVolume < 0) {
                    return;
                }
                if (audioManager.getStreamVolume(streamType) < monitoredVolume) {
                    audioManager.setStreamVolume(streamType, monitoredVolume, 0);
                }
                handler.postDelayed(this, MONITOR_INTERVAL_MS);
            }
        }
    };

    /**
     * Vibrates in a repeating pattern while a sound plays (stopped with it); without a sound,
     * the pattern runs three times.
     */
    public synchronized void startVibrator() {
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        long[] pattern = VIBRATE_PATTERN;
        int repeat = 0;
        if (mediaPlayer == null) {
            pattern = new long[VIBRATE_PATTERN.length * 3];
            for (int i = 0; i < pattern.length; i++) {
                pattern[i] = VIBRATE_PATTERN[i % VIBRATE_PATTERN.length];
            }
            repeat = -1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            vibrator.vibrate(pattern, repeat);
        }
    }

    /** Stops the sound, the vibration and the volume monitor, and gives back the saved volume. */
    public synchronized void stopAlert() {
        handler.removeCallbacks(volumeMonitor);
        monitoredVolume = -1;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Timber.w(e, "stop alert");
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (savedVolume >= 0) {
            audioManager.setStreamVolume(savedVolumeStream, savedVolume, 0);
            savedVolume = -1;
        }
    }
}
