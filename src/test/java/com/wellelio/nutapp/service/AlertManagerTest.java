/*
 * Drives AlertManager under Robolectric's media player, audio and vibrator shadows, and checks the
 * ringing from the outside: which clip plays, on which stream, for how long, and what is put back
 * afterwards. setUp gives every clip a 5000 ms duration, collects each created player shadow and
 * records completion broadcasts, so the tests only advance the main looper's clock and read the
 * effects. Each test calls a play method first, then the volume, vibrator and monitor methods. It
 * ends either by letting the counted plays run out or by calling stopAlert.
 */
package com.wellelio.nutapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Filled in creation order by the create listener, so index 0 is the first player an
     * AlertManager made in this test; JUnit builds a new instance per test, so this list and
     * broadcasts start empty each time.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // every clip lasts 5 s, as the 5-s ringtones do
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.wellelio.action.play.alert.completion"));
    }

    @Test
    public void ringtonePlaysItsCountOnTheAlarmStreamAtMaxVolumeThenStopsAndGivesTheVolumeBack() {
        // Starts the alarm stream at 2 so the last check can tell a volume that was given back
        // from the maximum set during the alert.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        AlertManager alertManager = new AlertManager(context);

        assertTrue(alertManager.playAlertWithId(3, R.raw.alert2_5s, AlertManager.STREAM_TYPE_ALARM));
        alertManager.setStreamMaxVolume();
        alertManager.startVibrator();
        alertManager.startMonitorVolume();

        ShadowMediaPlayer player = players.get(0);
        assertEquals(clip(R.raw.alert2_5s), player.getDataSource());
        assertEquals(AudioManager.STREAM_ALARM, player.getAudioAttributes().getVolumeControlStream());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(vibrator).isVibrating());

        // Three 5000 ms plays need 15 000 ms: at 14 900 ms the third is still running and nothing
        // has been broadcast, and the next 200 ms carries the clock past the end.
        ShadowLooper.idleMainLooper(14_900, TimeUnit.MILLISECONDS);
        assertEquals(State.STARTED, player.getState());
        assertTrue(broadcasts.isEmpty());

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(State.END, player.getState());
        // Exactly one completion broadcast for the whole count, not one per play.
        assertEquals(List.of("com.wellelio.action.play.alert.completion"), broadcasts);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void findPhoneAlertRingsUntilStoppedAndKeepsItsVolume() {
        AlertManager alertManager = new AlertManager(context);
        assertTrue(alertManager.playFindPhoneAlert(AlertManager.STREAM_TYPE_ALARM));
        alertManager.setStreamMaxVolume();
        alertManager.startMonitorVolume();
        alertManager.startVibrator();
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        // the volume keys lower it: the monitor raises it again
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // Sixty seconds is twelve clip lengths, yet the player below is still started, so this
        // alert keeps replaying until stopped; the monitor has had that time to lift the lowered
        // volume back to the maximum.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        ShadowMediaPlayer player = players.get(0);
        assertEquals(clip(R.raw.find_phone), player.getDataSource());
        assertEquals(State.STARTED, player.getState());

        alertManager.stopAlert();
        assertEquals(State.END, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
        // Stopping by hand sends no completion broadcast, unlike a ringtone that runs out its
        // count.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aClipThatCannotBePlayedReportsFailure() {
        // Makes setting this clip as a data source throw, which playDefaultAlert must turn into a
        // false result instead of an exception.
        ShadowMediaPlayer.addException(clip(R.raw.alert_defualt_1s), new IOException("broken clip"));
        assertFalse(new AlertManager(context).playDefaultAlert(5, AlertManager.DEFAULT_STREAM_TYPE));
    }

    /**
     * Builds the android.resource URI from the package name and raw id, so DataSource equality can
     * match the clip the player was given.
     */
    private DataSource clip(int rawResId) {
        return DataSource.toDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + rawResId));
    }
}
