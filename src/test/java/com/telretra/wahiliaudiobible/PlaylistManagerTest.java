/*
 * Checks the two per-screen playlist managers and Playlist's expansion, indexing and shuffling. A
 * local HTTP server on a free loopback port stands in for the remote host: its address is stored
 * as the base_url preference, each request path is recorded, and it always answers with the same
 * small M3U list. Each manager request is built as an intent with the manager's extras and run
 * straight through onHandleIntent on the test thread by handle, which then idles the main looper
 * and returns the broadcasts, each labelled by the last word of its action plus any STATUS extra.
 * Saved playlists are aged by moving the file's modified time back from now.
 */
package com.telretra.wahiliaudiobible;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.telretra.wahiliaudiobible.";
    /**
     * Keys of the managers' extras, for example EXTRA + "FILENAME".
     */
    private static final String EXTRA = PREFIX + "PlaylistManager.extra.";
    private static final String[] SCREENS = {"Audio43087", "Audio43548"};
    /**
     * One day in milliseconds: the tests expect a load with no MAX_AGE extra to accept a file a
     * minute younger than this and to report STALE for one a minute older.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Both lists are synchronized because the server's handler thread adds to requests while the
     * test thread reads it.
     */
    private final List<String> broadcasts = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String base;
    private Application app;
    private BroadcastReceiver receiver;
    /**
     * When set, the server cancels this expander while it answers, so a test can cancel in the
     * middle of an expansion.
     */
    private Playlist.PlaylistExpander cancelling;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port that was actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            if (cancelling != null)
                cancelling.cancel();
            // A two-entry M3U list: a titled relative path and an absolute URL with no title,
            // which become the last two tracks in managersExpandTheirScreensArraysAndSave.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Chapter 1\nbooks/chapter1.mp3\n\nhttp://example.invalid/chapter2.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // commit rather than apply, so the preference is written before any manager reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("base_url", base).commit();
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            // Each screen's manager has its own action namespace, so the filter lists all five
            // actions for both screens.
            for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(PREFIX + screen + ".PlaylistManager.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Keeps the text after the last dot; PLAYLIST_NOT_LOADED with STATUS STALE is
                // labelled "PLAYLIST_NOT_LOADED STALE".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                broadcasts.add(status != null ? action + " " + status : action);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** The playlist shell that a screen hands its manager, filled from its arrays. */
    private Playlist screenPlaylist(String screen, boolean withTracks) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = screen + "/playlist";
        expander.ownerClassName = PREFIX + screen;
        if (withTracks)
            expander.addTracks(app, R.array.Audio43087_track_files, R.array.Audio43087_track_titles,
                    R.array.Audio43087_track_descriptions, R.array.Audio43087_track_types);
        // Without tracks this is the shell that EXPAND fills in.
        return expander.build();
    }

    /** Runs one request on the screen's manager as its worker thread would; returns what it broadcast. */
    private List<String> handle(String screen, String action, Intent intent) {
        // Cleared first so only this request's broadcasts are returned; a copy is returned so that
        // later clears do not change it.
        broadcasts.clear();
        intent.setAction(PREFIX + screen + ".PlaylistManager.action." + action);
        // Each request gets a new manager instance; getCurrentPlaylist is static, so what a load
        // sets outlives the instance.
        if (screen.equals("Audio43087"))
            Robolectric.buildService(Audio43087_PlaylistManager.class).create().get().onHandleIntent(intent);
        else
            Robolectric.buildService(Audio43548_PlaylistManager.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(broadcasts);
    }

    private Intent load(String fileName, Long maxAge) {
        Intent intent = new Intent().putExtra(EXTRA + "FILENAME", fileName);
        // A null maxAge leaves the extra out so the manager's default applies; createLoadIntent is
        // used to ask for 0.
        return maxAge == null ? intent : intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Playlist current(String screen) {
        return screen.equals("Audio43087") ? Audio43087_PlaylistManager.getCurrentPlaylist() : Audio43548_PlaylistManager.getCurrentPlaylist();
    }

    private File save(Playlist playlist, String fileName, long age) throws IOException {
        new Playlist.PlaylistStore(playlist).save(app, fileName);
        File file = new File(app.getFilesDir(), fileName);
        // The file's modified time is set age milliseconds before now, which is all the managers'
        // age checks see.
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test
    public void managersLoadAFreshPlaylist() throws IOException {
        for (String screen : SCREENS) {
            Playlist saved = screenPlaylist(screen, true);
            // Half a day old, so within the default age.
            save(saved, screen + "_playlist.json", DAY / 2);

            assertEquals(Arrays.asList("PLAYLIST_LOADED"), handle(screen, "LOAD", load(screen + "_playlist.json", null)));
            assertTrue(saved.matches(current(screen)));
            assertEquals(PREFIX + screen, current(screen).ownerClassName);
            // The third track is the remote file, so its URI is built on the served base_url.
            assertEquals(base + "audio/track3.wav", current(screen).getTrackUri(2));
        }
        // readStatus returns the status that the last load stored.
        assertEquals(PlaylistStatus.FRESH, Audio43087_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.FRESH, Audio43548_PlaylistManager.readStatus(app));
    }

    @Test
    public void managersReportAStaleOrMissingPlaylist() throws IOException {
        for (String screen : SCREENS) {
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), handle(screen, "LOAD", load(screen + "_none.json", null)));
            // One minute past a day, so stale.
            save(screenPlaylist(screen, true), screen + "_playlist.json", DAY + 60000);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), handle(screen, "LOAD", load(screen + "_playlist.json", null)));
            // A file that is no JSON: the load fails, and neither the broadcast nor the stored
            // status says it is still loading.
            Files.write(new File(app.getFilesDir(), screen + "_playlist.json").toPath(), "no json".getBytes("UTF-8"));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), handle(screen, "LOAD", load(screen + "_playlist.json", null)));
        }
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio43087_PlaylistManager.readStatus(app));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio43548_PlaylistManager.readStatus(app));
    }

    @Test
    public void managersExpandTheirScreensArraysAndSave() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        for (String screen : SCREENS) {
            Playlist shell = screenPlaylist(screen, false);
            if (screen.equals("Audio43087"))
                Audio43087_PlaylistManager.setCurrentPlaylist(shell);
            else
                Audio43548_PlaylistManager.setCurrentPlaylist(shell);
            Intent expand = new Intent().putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            for (String array : new String[]{"files", "titles", "descriptions", "types"}) {
                // Gives the keys FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID and
                // TRACK_TYPES_RES_ID; ids are looked up by name so each screen uses its own
                // arrays.
                String key = array.equals("types") ? "TRACK_TYPES" : array.toUpperCase();
                expand.putExtra(EXTRA + key + "_RES_ID", app.getResources().getIdentifier(screen + "_track_" + array, "array", app.getPackageName()));
            }

            // A service that waits for this list to play is handed the expanded one.
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            // The service is asked to play a playlist id it does not hold, so it waits; after the
            // expansion it must hold the manager's very instance.
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra(PREFIX + "extra.PLAYLIST_ID", shell.id), 0, 1);

            // SAVE_AFTER_EXPANDING adds PLAYLIST_SAVED after PLAYLIST_EXPANDED and writes the
            // file.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(screen, "EXPAND", expand));
            assertSame(current(screen), service.getPlaylist());
            service.onDestroy();
            assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());
            // The expanded list keeps the screen that its notification opens.
            assertEquals(PREFIX + screen, current(screen).ownerClassName);
        }
        assertEquals(base + "audio/track3.wav", Audio43087_PlaylistManager.getCurrentPlaylist().getTrackUri(2));
        // Audio43548's playlist entry became the two tracks of the served list.
        Playlist expanded = Audio43548_PlaylistManager.getCurrentPlaylist();
        // The server was hit once, for the single playlist entry; nothing else was fetched over
        // HTTP.
        assertEquals(Arrays.asList("/playlist.m3u"), requests);
        // Four tracks: 0 and 1 come from the arrays, 1 being a live stream at base + "live", and 2
        // and 3 come from the served list.
        assertEquals(4, expanded.size());
        assertEquals(base + "live", expanded.getTrackUri(1));
        assertTrue(expanded.getItem(1).type.isLiveStream());
        assertEquals("Chapter 1", expanded.getItem(2).title);
        assertEquals(base + "books/chapter1.mp3", expanded.getTrackUri(2));
        // The untitled entry takes its file name as its title.
        assertEquals("chapter2.mp3", expanded.getItem(3).title);
        assertTrue(expanded.getItem(3).isDownloadable());
    }

    @Test
    public void maxAgeEdges() throws IOException {
        Playlist saved = screenPlaylist("Audio43548", true);
        // A minute under a day, so loaded.
        File file = save(saved, "edge.json", DAY - 60000);
        assertEquals("PLAYLIST_LOADED", handle("Audio43548", "LOAD", load("edge.json", null)).get(0));
        // A modified time in the future counts as stale, not fresh.
        file.setLastModified(System.currentTimeMillis() + 60000);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle("Audio43548", "LOAD", load("edge.json", null)).get(0));
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        // Two days old with a maximum age one minute short of that, so stale.
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle("Audio43548", "LOAD", load("edge.json", 2 * DAY - 60000)).get(0));
        // A maximum age of 0, as createLoadIntent asks, takes any age.
        assertEquals("PLAYLIST_LOADED", handle("Audio43548", "LOAD", Audio43548_PlaylistManager.createLoadIntent(app, "edge.json")).get(0));
    }

    @Test
    public void cancelStopsLoadsAndExpansionBetweenEntries() throws IOException {
        // Age 0, so nothing but the cancel can stop this load.
        save(screenPlaylist("Audio43087", true), "cancel.json", 0);
        ServiceController<Audio43087_PlaylistManager> controller = Robolectric.buildService(Audio43087_PlaylistManager.class).create();
        // CANCEL arrives through startCommand, yet the LOAD handled afterwards on the same
        // instance broadcasts ERROR CANCELLED_LOADING.
        controller.withIntent(new Intent(PREFIX + "Audio43087.PlaylistManager.action.CANCEL")).startCommand(0, 1);
        broadcasts.clear();
        controller.get().onHandleIntent(load("cancel.json", null).setAction(PREFIX + "Audio43087.PlaylistManager.action.LOAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts);

        // The server cancels while it serves the first list: the second is never fetched.
        cancelling = new Playlist.PlaylistExpander("cancelled", "Cancelled");
        cancelling.baseUrl = base;
        // Two playlist entries and one url track; the server cancels during the first fetch.
        Playlist partial = cancelling.expand(new String[]{"a.m3u", "b.m3u", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"playlist", "playlist", "url"}).build();
        assertTrue(cancelling.isCancelled());
        assertEquals(Arrays.asList("/a.m3u"), requests);
        // After cancelling, the built playlist holds no tracks, not even those of the list that
        // was fetched.
        assertEquals(0, partial.size());
    }

    @Test
    public void indexAndShuffleBounds() throws ReflectiveOperationException {
        Playlist playlist = screenPlaylist("Audio43087", true);
        // 3 is one past the last index of a three-track list, so the index becomes -1.
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertFalse(playlist.isValidIndex(-1) || playlist.isValidIndex(3));
        // From no current track, previous goes to the last track, 2; a manual next from 2 wraps to
        // 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.Trigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffled by the saved mode, before any shuffle() call, one round of next visits each
        // track once in a drawn order, then stops at the end. The seed draws 1, 2, 0.
        Field random = Playlist.class.getDeclaredField("random");
        random.setAccessible(true);
        // random is a static field, set with a null target, and a seeded generator fixes the drawn
        // order.
        random.set(null, new Random(1));
        // A second build of the same arrays; the final matches check expects the shuffled walk to
        // leave playlist matching it.
        Playlist copy = screenPlaylist("Audio43087", true);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(-1);
        List<Integer> visited = new ArrayList<>();
        while (playlist.next(Playlist.Trigger.COMPLETION))
            visited.add(playlist.getCurrentIndex());
        assertEquals(Arrays.asList(1, 2, 0), visited);
        assertTrue(playlist.matches(copy));
        // An empty playlist has nothing to advance to, so next returns false.
        assertFalse(new Playlist.PlaylistExpander("empty", "").build().next(Playlist.Trigger.MANUAL));
    }
}
