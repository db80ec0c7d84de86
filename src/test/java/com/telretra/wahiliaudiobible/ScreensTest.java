/*
 * Drives the screens Audio43087 and Audio43548 end to end, with a fresh ScreenHost for each test.
 * Each tap, menu click or context choice is followed by host.run, so the services, tasks and
 * intent services it sets going have finished before the assertions. Helpers read rows through the
 * adapter, the player bar through its views, and context menus through a ContextMenuBuilder that a
 * row fills as a long press would. State the screens do not show is checked directly on
 * AudioService and AudioCacheService. tearDown closes the host and resets the DataSource transform
 * so shadows do not carry into later tests.
 */
package com.telretra.wahiliaudiobible;

import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both screens as the app joins them: AudioService and AudioCacheService bound, the playlist
 * managers, the downloader and the track info tasks run by {@link ScreenHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * SetRingtoneService's extra and action names all start with this prefix.
     */
    private static final String PREFIX = "com.telretra.wahiliaudiobible.SetRingtoneService.";
    private ScreenHost host;
    private AppCompatActivity screen;

    @Before
    public void setUp() throws IOException {
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        host.close();
        // Clears the file descriptor transform that the track info test installs.
        DataSource.reset();
    }

    private void open(Class<? extends AppCompatActivity> type) {
        screen = host.open(type).get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // The holder is null for a position that is not laid out, so this throws
        // NullPointerException there.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Each row's title, and its state when it shows one, as the list's adapter binds them. */
    private List<String> rows() {
        RecyclerView.Adapter adapter = list().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for every adapter item, so rows off screen are listed too;
            // view type 0 is passed for all of them.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list(), 0);
            adapter.bindViewHolder(holder, i);
            boolean marked = holder.itemView.findViewById(R.id.state).getVisibility() == View.VISIBLE;
            rows.add(text(holder.itemView, R.id.title) + (marked ? " " + text(holder.itemView, R.id.state) : ""));
        }
        return rows;
    }

    /** The player bar: title, current time, total time, and which of play and pause shows. */
    private String bar() {
        // Looked up inside music_controls, so each id resolves within the bar itself.
        View bar = screen.findViewById(R.id.music_controls);
        boolean pause = bar.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
        return text(bar, R.id.track_title) + " " + text(bar, R.id.time_current) + "/" + text(bar, R.id.time_total)
                + (pause ? " [pause]" : " [play]");
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs what the click set going before the caller asserts.
        host.run();
    }

    private void tapRow(int position) {
        row(position).performClick();
        host.run();
    }

    private void menu(int id) {
        // Goes through the activity's options item handling, as a tap on the toolbar item would.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** The row's context menu as a long press builds it, one "group:title" entry each. */
    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu calls the row's context menu listener, which fills the builder just as
        // a long press would.
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<String> entries(ContextMenu menu) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            entries.add(menu.getItem(i).getGroupId() + ":" + menu.getItem(i).getTitle());
        return entries;
    }

    /**
     * Selects the first item in the group, so the group alone names the action; for example, 6 is
     * Track info and 11 is Download and play.
     */
    private void choose(int position, int group) {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        // The failure message lists the menu's entries, for example [6:Track info, 4:Share track,
        // 14:Play, 18:Rewind].
        throw new AssertionError("no group " + group + " in " + entries(menu));
    }

    private String sharedText() {
        // Takes the next started activity, so each call consumes one share intent.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The info dialog's title and stream sections, after the progress dialog's task. */
    private String trackInfo(int position) {
        // Group 6 is the Track info entry.
        choose(position, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Title and stream text joined by "|"; for a stream without a status page this gives
        // "Live|".
        String info = text(dialog.getWindow().getDecorView(), R.id.title_text) + "|" + text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        // Robolectric prepares a managed dialog only when it creates it, so it is dropped here.
        screen.removeDialog(2);
        return info;
    }

    private String trackUri(int position) {
        // Reads the adapter's own item, giving the address that the cache keys its entries by.
        return ((AudioListAdapter) list().getAdapter()).getItem(position).uri;
    }

    @Test
    public void eachScreenStartsWithItsTitleTracksAndAnIdleBar() {
        open(Audio43087.class);
        assertEquals("Audio Bible", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), rows());
        // Before anything plays, the bar shows the placeholder title with both times at zero.
        assertEquals("No track 0:00/0:00 [play]", bar());

        // The expandable list is expanded through its manager: the served .m3u gives Chapter 1.
        open(Audio43548.class);
        assertEquals("Audio Bible Online", screen.getSupportActionBar().getTitle());
        // "Chapter 1" is the EXTINF title in the served playlist.m3u.
        assertEquals(Arrays.asList("Track 1", "Live", "Chapter 1"), rows());
        assertEquals("No track 0:00/0:00 [play]", bar());
        // Up leads to the first screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts Audio43087 and finishes this screen.
        assertEquals(Audio43087.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowTapPlaysThroughTheServiceAndTheBarFollows() {
        open(Audio43087.class);
        tapRow(1);

        assertTrue(host.audioService.isPlaying());
        // 2:00 is the formatted TRACK_MILLISECS; the pause button shows because the track plays.
        assertEquals("Track 2 0:00/2:00 [pause]", bar());
        assertEquals(Arrays.asList("Track 1", "Track 2 Playing", "Track 3"), rows());
        host.play(5500);
        // 5500 ms is shown rounded down to 0:05.
        assertEquals("Track 2 0:05/2:00 [pause]", bar());

        // Opened again while it plays, an expandable list loaded anew marks the playing row, and
        // Next goes on from it.
        open(Audio43548.class);
        // Track 1 starts playing from this screen, and the second open loads the list again while
        // it plays.
        tapRow(0);
        open(Audio43548.class);
        assertEquals(Arrays.asList("Track 1 Playing", "Live", "Chapter 1"), rows());
        click(R.id.next);
        // Next moves on from the marked Track 1 to the row after it, Live.
        assertEquals("Live", host.audioService.getCurrentItem().title);
    }

    @Test
    public void pauseResumeNextPreviousAndSeek() {
        open(Audio43087.class);
        tapRow(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals("Track 1 0:00/2:00 [play]", bar());
        // While paused the time label blinks.
        View time = screen.findViewById(R.id.time_current);
        // Two half-second steps must leave the label's visibility different, whatever it was at
        // the start.
        host.play(500);
        boolean shown = time.getVisibility() == View.VISIBLE;
        host.play(500);
        assertTrue(shown != (time.getVisibility() == View.VISIBLE));

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Playing again leaves the time label shown rather than mid-blink.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 1", host.audioService.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 61000 ms is reported as coming from the user, as a drag would be, and should show as
        // 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        host.run();
        assertEquals(61000, host.audioService.getPosition());
        assertEquals("Track 1 1:01/2:00 [pause]", bar());
        // Another row tapped while paused plays that row.
        click(R.id.pause);
        tapRow(1);
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
        assertEquals("Track 2 0:00/2:00 [pause]", bar());
    }

    @Test
    public void shuffleAndRepeatTapsAndMenuChoicesPersist() {
        open(Audio43087.class);
        tapRow(0);
        // The modes are kept in this preferences file, which the other screen reads when it
        // starts.
        SharedPreferences prefs = screen.getSharedPreferences("com.telretra.wahiliaudiobible.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // At the track's end the same track plays again.
        host.play(ScreenHost.TRACK_MILLISECS + 100);
        assertEquals("Track 1", host.audioService.getCurrentItem().title);

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // The other screen starts with the kept modes.
        open(Audio43548.class);
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The checked items are read after onPrepareOptionsMenu has run on the toolbar's menu.
        screen.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareTellsWhatPlaysOrTheChosenTrack() {
        open(Audio43087.class);
        menu(R.id.share);
        // With nothing playing, the share text names the app's title.
        assertEquals("Listening to Audio Bible", sharedText());
        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Track 2", sharedText());
        // Group 4 shares row 2, and a remote track's share text adds its served address.
        choose(2, 4);
        assertEquals("Listening to Track 3 " + host.baseUrl + "audio/track3.wav", sharedText());

        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // After stop the title is empty while the total time still reads 2:00.
        assertEquals(" 0:00/2:00 [play]", bar());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithASpinner() {
        open(Audio43548.class);
        // The second entry reuses chapter1.wav, so only the list grows.
        host.files.put("/playlist.m3u", "#EXTM3U\n#EXTINF:-1,Chapter 1\nchapter1.wav\n#EXTINF:-1,Chapter 2\nchapter1.wav\n".getBytes());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the playlist is being expanded, the refresh item shows its action view; host.run
        // finishes the work and collapses it again.
        assertTrue(refresh.isActionViewExpanded());
        host.run();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Track 1", "Live", "Chapter 1", "Chapter 2"), rows());
    }

    @Test
    public void contextMenuOffersTheActionsThatFitTheTrack() {
        open(Audio43087.class);
        // Track 1 offers only play and rewind, while Track 3, served from baseUrl, also offers the
        // download entries.
        assertEquals(Arrays.asList("6:Track info", "4:Share track", "14:Play", "18:Rewind"), entries(contextMenu(0)));
        assertEquals(Arrays.asList("6:Track info", "4:Share track", "11:Download and play", "12:Download",
                "13:Cancel download", "14:Play", "18:Rewind", "19:Delete download"), entries(contextMenu(2)));

        tapRow(0);
        // While a track plays, its row offers Pause and Stop in place of Play.
        assertEquals(Arrays.asList("6:Track info", "4:Share track", "16:Pause", "17:Stop", "18:Rewind"), entries(contextMenu(0)));
        host.play(3000);
        // After 3000 ms of play, Rewind (group 18) brings the position back under one second.
        choose(0, 18);
        assertTrue(host.audioService.getPosition() < 1000);
        choose(0, 16);
        assertTrue(host.audioService.isPaused());
        // Once paused, Resume (15) replaces Pause (16).
        assertEquals(Arrays.asList("6:Track info", "4:Share track", "15:Resume", "17:Stop", "18:Rewind"), entries(contextMenu(0)));
        choose(0, 15);
        assertTrue(host.audioService.isPlaying());
        choose(0, 17);
        assertTrue(host.audioService.isStopped());
        choose(1, 14);
        assertEquals("Track 2", host.audioService.getCurrentItem().title);
    }

    @Test
    public void downloadThenPlayCancelAndDelete() throws Exception {
        open(Audio43087.class);
        String uri = trackUri(2);
        // Group 11 downloads the track and then plays it.
        choose(2, 11);

        assertTrue(host.cacheService.isCached(uri));
        assertTrue(new File(host.cacheService.getFilePath(uri)).exists());
        assertEquals("Track 3", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
        // Plays from the cached file rather than streaming it.
        assertFalse(host.audioService.isStreaming());

        // Reopened, the screen finds the download still there, and its delete drops the file.
        open(Audio43087.class);
        assertTrue(host.cacheService.isCached(uri));
        // Group 19 removes both the cache entry and the file.
        choose(2, 19);
        assertFalse(host.cacheService.isCached(uri));
        assertFalse(new File(host.cacheService.getFilePath(uri)).exists());

        // A download held up by the server is cancelled from the menu while it runs.
        host.hold = new CountDownLatch(1);
        // Group 12 starts the download, and runIntentService returns only after the server has
        // seen the request, so the state reads DOWNLOADING.
        choose(2, 12);
        assertEquals(CacheItem.CacheState.DOWNLOADING, host.cacheService.getItem(uri).state);
        // Group 13's cancel reaches the downloader that is still held.
        choose(2, 13);
        // Releases the held answer so the download ends and the cancel takes effect.
        host.finishDownloads();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getItem(uri).state);
        assertFalse(host.cacheService.isCached(uri));
    }

    @Test
    public void trackInfoOfAStreamAnAssetAndARemoteTrack() {
        // The asset is packaged and the remote track served; their tags are what the device's
        // retriever would read from them.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset tag");
        open(Audio43548.class);
        // The remote track's tags are keyed by its served address.
        ShadowMediaMetadataRetriever.addMetadata(trackUri(2), MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote tag");

        // The numbers in 7.html come back as 3 listeners, 2 unique, a peak of 9, a maximum of 100
        // and a bitrate of 128.
        assertEquals("Live\n\nMorning reading, part 2|Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 9\n"
                + "Maximum listeners: 100\nBitrate: 128 kbps", trackInfo(1));
        // Only the title section is compared, the part before "|".
        assertEquals("Track 1\n\nAsset tag", trackInfo(0).split("\\|")[0]);
        assertEquals("Chapter 1\n\nRemote tag", trackInfo(2).split("\\|")[0]);

        // Rotated while the asset's info is fetched, before the list is loaded again; the system
        // shows the saved progress dialog again, which Robolectric leaves to its caller.
        ActivityController<Audio43548> rotated = host.open(Audio43548.class);
        screen = rotated.get();
        // Item 0 is Track info, so the info fetch for Track 1 starts and the screen is recreated
        // while it is pending.
        screen.onContextItemSelected(contextMenu(0).getItem(0));
        screen = rotated.recreate().get();
        screen.showDialog(3);
        host.run();
        // The info dialog shown after the rotation belongs to the track chosen before it.
        assertTrue(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text).startsWith("Track 1"));

        // A stream without a status page shows its title alone, and is not asked again.
        open(Audio43548.class);
        // The status page now gets a 404.
        host.files.remove("/7.html");
        assertEquals("Live|", trackInfo(1));
        // The page is served again with other numbers, yet the result is unchanged.
        host.files.put("/7.html", "<html><body>1,1,1,1,1,64,Back</body></html>".getBytes());
        assertEquals("Live|", trackInfo(1));
    }

    @Test
    public void thePlaybackNotificationOpensTheScreen() throws Exception {
        open(Audio43548.class);
        tapRow(2);
        // The notification AudioService last raised for running in the foreground.
        Notification notification = shadowOf(host.audioService).getLastForegroundNotification();

        // Sends the notification's PendingIntent as a tap would; the started activity is then read
        // from the application.
        notification.contentIntent.send();
        Intent tap = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio43548.class.getName(), tap.getComponent().getClassName());

        // The screen that the tap opens, stopped and then rotated, stays stopped.
        for (Class<? extends AppCompatActivity> type : Arrays.asList(Audio43548.class, Audio43087.class)) {
            // A copy of the tap's intent, aimed in turn at each screen class.
            ActivityController<? extends AppCompatActivity> opened = host.open(type, new Intent(tap).setClass(host.app, type));
            screen = opened.get();
            menu(R.id.stop);
            // recreate stands in for a rotation after Stop has been chosen.
            screen = opened.recreate().get();
            host.run();
            assertTrue(host.audioService.isStopped());
        }
    }

    @Test
    public void aMissingItemShowsItsToast() {
        open(Audio43087.class);
        // The item is added by hand, so selecting it comes from outside the row's long press and
        // only produces the toast.
        screen.onContextItemSelected(contextMenu(0).add(4, 7, 0, "Share track"));
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        screen.showDialog(3);
        host.run();
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // The dialog requested with no selected item is not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aStalePlaylistIsExpandedAgainAndAFreshOneLoaded() {
        ActivityController<Audio43548> first = host.open(Audio43548.class);
        // Destroyed so the next open loads the playlist saved on file.
        first.pause().stop().destroy();
        host.run();
        // The served playlist changes, yet the next open still shows Chapter 1 because the saved
        // copy is fresh.
        host.files.put("/playlist.m3u", "#EXTM3U\n#EXTINF:-1,Chapter 2\nchapter1.wav\n".getBytes());

        open(Audio43548.class);
        assertEquals(Arrays.asList("Track 1", "Live", "Chapter 1"), rows());

        File saved = new File(host.app.getFilesDir(), "Audio43548_playlist.json");
        // Dating the saved file two days back (2 × 86400000 ms) makes the next open expand the
        // playlist from the server again, which now gives Chapter 2.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        open(Audio43548.class);
        assertEquals(Arrays.asList("Track 1", "Live", "Chapter 2"), rows());
    }

    @Test
    public void setRingtoneServiceCopiesTheTrackAndSetsTheSound() throws Exception {
        List<String> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, so PREFIX + "RINGTONE_SET" is recorded as
                // RINGTONE_SET.
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, new IntentFilter(PREFIX + "RINGTONE_SET") {{
            addAction(PREFIX + "ERROR");
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        // The asset is expected to set the sound and the stream to end in ERROR, in this order.
        for (AudioItem item : new AudioItem[]{new AudioItem("Tone", "", "track1.wav", AudioItem.Type.ASSET),
                new AudioItem("Live", "", host.baseUrl + "live", AudioItem.Type.STREAM)}) {
            Intent intent = new Intent(host.app, SetRingtoneService.class);
            intent.putExtra(PREFIX + "AUDIO_ITEM", item);
            intent.putExtra(PREFIX + "AUDIO_FOLDER", "audio");
            intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
            host.app.startService(intent);
            host.run();
        }

        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), results);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        // The copied tone is stored under the external audio media URI.
        assertTrue(sound.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        try (InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
            // The served chapter1.wav holds the same bytes as the packaged track1.wav, so
            // comparing with it checks the copy.
            byte[] bytes = new byte[host.files.get("/chapter1.wav").length];
            assertEquals(bytes.length, copy.read(bytes));
            assertTrue(Arrays.equals(host.files.get("/chapter1.wav"), bytes));
        }
    }

    @Test
    public void timesShowHoursFromOneHour() {
        // 3599999 ms is one millisecond short of an hour and shows as 59:59; 3605000 ms is 1 h 0
        // min 5 s and shows as 1:00:05.
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:05", TimeFormatter.format(3605000));
    }
}
