/*
 * Drives AudioService under Robolectric against a fake media player in which every data source is
 * a two-second track, and checks the state, track, position and error broadcasts it sends through
 * LocalBroadcastManager. setUp records every data source the player is given and turns every
 * broadcast into a short label, then builds the service and hands it the Audio43087 playlist.
 * Commands go through onStartCommand and are asserted only after the main looper is idled, so send
 * always idles. finishTrack moves the looper clock past the track's length so that completion
 * fires. tearDown unregisters the receiver and destroys the services so nothing outlives the test.
 */
package com.telretra.wahiliaudiobible;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Namespace shared by the service's broadcast actions and intent extras, as in PREFIX +
     * "broadcast.ERROR".
     */
    private static final String PREFIX = "com.telretra.wahiliaudiobible.";

    /**
     * Broadcast labels in arrival order; tests compare whole sequences, so one unexpected
     * broadcast makes them fail.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Every data source the shadow player was asked for, in order; the last entry shows whether
     * the service chose a URL or a cached file.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private Application app;
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device: every source is a two-second track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // MediaInfo(2000, 0) gives a 2000 ms duration and a 0 ms preparation delay, which is
            // why getDuration reports 2000 and finishTrack waits 2100 ms.
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        // An intent that carries CATEGORY_DEFAULT matches only if the filter lists it too; intents
        // with no categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(PREFIX + "extra.STATE");
                String error = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                // A state broadcast with STATE "Playing" becomes "Playing", an error becomes its
                // message, and one with neither extra becomes its action's last part, such as
                // "TRACK_CHANGED".
                broadcasts.add(state != null ? state : error != null ? error : intent.getAction().replace(PREFIX + "broadcast.", ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The playlist object is kept so tests can read its state and current index directly
        // rather than through the service.
        playlist = screenPlaylist();
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        service.onDestroy();
        // Its receivers would stay in the process-wide LocalBroadcastManager.
        if (cache != null)
            cache.onDestroy();
    }

    /** Audio43087's tracks, as the screen builds them: two assets and a remote file. */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio43087/playlist_0";
        // ownerClassName is the activity that the notification's tap intent opens, as checked in
        // playsAnAssetTrackInTheForeground.
        expander.ownerClassName = PREFIX + "Audio43087";
        return expander.addTracks(app, R.array.Audio43087_track_files, R.array.Audio43087_track_titles,
                R.array.Audio43087_track_descriptions, R.array.Audio43087_track_types).build();
    }

    /**
     * Delivers a command as the system would, with the track index extra, then runs the queued
     * main-looper work so the state change and its broadcasts have happened before the caller
     * asserts.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Runs only tasks that are already due and never moves the clock, so a playing track does not
     * reach its end here.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the current track to its end. */
    private void finishTrack() {
        // 2100 ms is the 2000 ms duration from setUp plus a margin, so the completion callback
        // fires within this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    @Test
    public void playsAnAssetTrackInTheForeground() {
        // Index 1 is the second track, titled "Track 2".
        send(service.getPlayAction(), 1);

        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Playing"), broadcasts);
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getDuration());
        assertEquals(0, service.getPosition());
        assertEquals("Track 2", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, playlist.state);
        // The notification opens the playlist's screen on the playing track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Audio43087", tap.getComponent().getClassName());
        // AutoPlayTrack carries the playing index, 1; the -1 is only the default for when the
        // extra is absent.
        assertEquals(1, tap.getIntExtra("AutoPlayTrack", -1));
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // The position and POSITION_CHANGED are checked only after the looper has been idled.
        service.seekTo(500);
        idle();
        assertEquals(500, service.getPosition());
        assertTrue(broadcasts.contains("POSITION_CHANGED"));
    }

    @Test
    public void pausesAndResumes() {
        // The play button of a list with no current track sends -1.
        send(service.getPlayAction(), -1);
        // -1 resolves to the first track.
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        // Pausing takes the service out of the foreground, so no foreground notification remains.
        assertNull(shadowOf(service).getLastForegroundNotification());

        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Resuming the same track adds only "Playing", with no new Preparing or TRACK_CHANGED.
        assertEquals(Arrays.asList("Preparing", "TRACK_CHANGED", "Playing", "Paused", "Playing"), broadcasts);

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // After stop, duration reads -1 and the text falls back to the no-track string.
        assertEquals(-1, service.getDuration());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void advancesAtTheEndByRepeatMode() {
        // With ONE_TRACK, completion restarts the same index, 1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, finishing the last track, index 2, wraps to 0.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, completion still advances from 0 to 1, but from the last track, 2, the service
        // stops instead of wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void resumesFromTheCacheAndPlaysDownloadsFromTheirFile() {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding to AudioCacheService yields this instance's binder, so the service and the test
        // share one cache.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service.onDestroy();
        // A fresh service is built after the binding is registered, so any bind it makes on
        // creation reaches this cache.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        service.seekTo(800);
        idle();
        send(service.getStopAction(), 0);
        // Stopping at 800 ms stores 800 as the resume point under the track's file name.
        assertEquals(800, cache.getItem("track1.wav").value);

        send(service.getPlayAction(), 0);
        assertEquals(800, service.getPosition());
        finishTrack();
        // A track played to its end has its stored position reset to 0.
        assertEquals(0, cache.getItem("track1.wav").value);

        String url = playlist.getTrackUri(2);
        send(service.getPlayAction(), 2);
        // The remote track first goes to the player by its URL, so the service reports streaming.
        assertEquals(DataSource.toDataSource(url), sources.get(sources.size() - 1));
        assertTrue(service.isStreaming());
        // Once the cache flags the URL, the next play takes the file path that the cache gives for
        // it.
        cache.setFlag(url, true);
        send(service.getStopAction(), 0);
        send(service.getPlayAction(), 2);
        assertEquals(DataSource.toDataSource(cache.getFilePath(url)), sources.get(sources.size() - 1));
        assertFalse(service.isStreaming());
    }

    @Test
    public void reportsErrorAfterRetries() {
        String url = playlist.getTrackUri(2);
        // Every attempt to use this URL as a source throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("unreachable"));
        send(service.getPlayAction(), 2);

        // The service gives up after three tries, stops, and broadcasts the error message naming
        // the track's title.
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.unable_to_play_track, "Track 3"), broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void playsWhenTheManagerLoadsTheAskedPlaylist() throws IOException {
        // Saves the playlist under the name that the load intent reads, then clears the service's
        // playlist so the asked id is not held.
        new Playlist.PlaylistStore(playlist).save(app, "Audio43087_playlist.json");
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction());
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id);
        Intent load = Audio43087_PlaylistManager.createLoadIntent(app, "Audio43087_playlist.json");
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // Without the asked playlist, the service stays stopped and sends the attached load
        // intent.
        assertTrue(service.isStopped());

        Intent started;
        // Skips any other services started earlier until the load intent appears; started ends
        // null if it was never sent.
        while ((started = shadowOf(app).getNextStartedService()) != null && !load.filterEquals(started)) {
        }
        assertNotNull(started);
        // Runs the load on the test thread; once the looper is idled, the service holds the loaded
        // playlist and plays index 1.
        Robolectric.buildService(Audio43087_PlaylistManager.class, started).create().get().onHandleIntent(started);
        idle();

        assertTrue(service.isPlaying());
        assertTrue(playlist.matches(service.getPlaylist()));
        assertEquals("Track 2", service.getCurrentItem().title);
    }
}
