/*
 * Holds an ordered list of AudioItem tracks with a current index, and walks it with next() and
 * previous() in list order or in a shuffled play order that is built lazily and redrawn when the
 * list's size changes. PlaylistExpander fills a list from string resource arrays, resolving
 * addresses against baseUrl and fetching .m3u and .pls entries over the network; build() then
 * copies its settings and tracks into a plain Playlist. PlaylistStore saves a list as JSON and
 * reads it back through load() followed by toPlaylist(). Both helpers publish progress through a
 * volatile state that another thread can set to cancel.
 */
package com.telretra.wahiliaudiobible;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen and how they are played: the current track, the repeat and shuffle
 * modes, and the state of the player that plays them. {@link PlaylistExpander} builds one from the
 * screen's resource arrays and {@link PlaylistStore} keeps one as JSON in the app's files.
 */
public class Playlist {
    /**
     * Read by next() only when a track ends: ONE_TRACK replays the current track, OFF stops after
     * the last, and ALL_TRACKS wraps to the first. A manual next always wraps.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Whether the next track starts by itself when one ends.
     */
    public enum AdvanceMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why the current track moves on: a request, or the end of the track.
     */
    public enum Trigger {
        MANUAL,
        COMPLETION
    }

    /**
     * One generator shared by every playlist, created on first use by sync().
     */
    private static Random random;

    public String id;
    public String name;
    /**
     * The folder under the app's assets that holds the asset tracks.
     */
    public String folder = "audio";
    public String ownerClassName;
    public String id3Artist;
    public String id3Album;
    public String id3Genre;
    public String id3Year;
    /**
     * Relative addresses of url, stream and playlist entries are resolved against this.
     */
    public String baseUrl;
    public String cacheDir;
    public String locale;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    /**
     * Neither build() nor PlaylistStore carries this state over; copied and reloaded lists start
     * Stopped.
     */
    public AudioService.State state = AudioService.State.Stopped;

    /**
     * Tracks in the order they were added; the list index is the track index used everywhere else
     * in the class.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The play order while shuffling: order[n] is the index of the n-th track to play.
     */
    private int[] order;
    /**
     * -1 means no current track; next() from -1 starts at the first track in play order and
     * previous() at the last.
     */
    private int currentIndex = -1;

    /**
     * Sets up the random source that {@link #shuffle()} draws from.
     */
    public static synchronized void sync() {
        // Synchronized so two threads calling at once can't each create a generator.
        if (random == null)
            random = new Random();
    }

    /**
     * True when one of the entries is a playlist to fetch, so the list must be expanded.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources r = context.getResources();
        String[] types = r.getStringArray(typesRes);
        String[] files = r.getStringArray(filesRes);
        // Stops at the shorter array, and the type must be exactly "playlist" in lower case.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i]) && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /**
     * Copies settings only; items, play order, current index and player state are left as they
     * are.
     */
    private void copySettings(Playlist from) {
        id = from.id;
        name = from.name;
        folder = from.folder;
        ownerClassName = from.ownerClassName;
        id3Artist = from.id3Artist;
        id3Album = from.id3Album;
        id3Genre = from.id3Genre;
        id3Year = from.id3Year;
        baseUrl = from.baseUrl;
        cacheDir = from.cacheDir;
        locale = from.locale;
        repeatMode = from.repeatMode;
        shuffleMode = from.shuffleMode;
        advanceMode = from.advanceMode;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index gives null instead of throwing, so getTrackUri and getCurrentItem
        // also give null when there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track.
     */
    public void setCurrentIndex(int index) {
        // On a list of 3 tracks, setCurrentIndex(5) leaves currentIndex at -1, not 5 or 2.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps a request for index -1 from matching when there is no current track.
        return index != -1 && index == currentIndex;
    }

    /**
     * The index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals accepts null on either side; with duplicate addresses the first
            // match wins.
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /**
     * Same id: the same screen's list, whatever its tracks.
     */
    public boolean isSame(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Same id and the same tracks in the same order.
     */
    public boolean matches(Playlist other) {
        // Comparing sizes first lets the loop index the other list without going out of range.
        if (!isSame(other) || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    public boolean sharesOrderWith(Playlist other) {
        // Calling order() may create, and while shuffling draw, an order on either list before
        // they are compared.
        return other != null && Arrays.equals(order(), other.order());
    }

    /**
     * Draws a new play order for {@link ShuffleMode#SHUFFLE}.
     */
    public void shuffle() {
        sync();
        // Shuffles a copy and assigns it at the end, so order never holds a half-shuffled array.
        // Each step swaps slot i with a random slot from 0 to i, which makes every order equally
        // likely; for 3 tracks, j is drawn from 0..2 and then from 0..1.
        int[] shuffled = order().clone();
        for (int i = shuffled.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int index = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = index;
        }
        order = shuffled;
    }

    /**
     * Moves to the track after the current one in play order. At the end of a track ONE_TRACK
     * stays on it and OFF stops after the last; otherwise the list wraps around.
     *
     * @return false when there is no track to play
     */
    public boolean next(Trigger trigger) {
        if (items.isEmpty())
            return false;
        // Stays on the current track only when the track ended; with no current track, ONE_TRACK
        // falls through and picks the first track in play order.
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return true;
        // Sequential with 3 tracks and current index 1 gives position 2 and so index 2. Shuffling
        // with order [2,0,1] and current index 0 gives position 1 + 1 = 2, so index 1 is next.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Returns false with the current index unchanged, so the caller can still tell which
            // track was last.
            if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last.
     */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        // Ignores the repeat mode and always wraps: from position 0 or from no current track (-1
        // gives -2) it goes to the last position in play order.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    /**
     * The play order; while shuffling, one is drawn when there is none of the list's size.
     */
    private int[] order() {
        // Starts from identity and assigns it before shuffle() runs, so the nested order() call in
        // shuffle() sees a matching length and does not recurse. Switching shuffleMode to SHUFFLE
        // on a list whose order already has the right size keeps that order until shuffle() is
        // called.
        if (order == null || order.length != items.size()) {
            order = new int[items.size()];
            for (int i = 0; i < order.length; i++)
                order[i] = i;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                shuffle();
        }
        return order;
    }

    private int positionOf(int index) {
        // In list order a position and an index are the same number, so the order array is ignored
        // even if one was drawn earlier.
        if (index == -1 || shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        int[] playOrder = order();
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index)
                return position;
        }
        // Reached only for an index not in the order; next() then moves to position 0.
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order()[position] : position;
    }

    /**
     * Builds a playlist from a screen's track arrays. Entries of type playlist are .m3u or .pls
     * lists that {@link #expand} fetches; each of their entries becomes a track.
     */
    public static class PlaylistExpander extends Playlist {
        private static final int TIMEOUT_MILLISECS = 15000;

        /**
         * Volatile so a cancel() from another thread is seen by the expanding loop at its next
         * check.
         */
        private volatile PlaylistStore.State progress = PlaylistStore.State.IDLE;
        /**
         * Once set it stays set, so one unreadable playlist entry makes build() return null even
         * when all others loaded.
         */
        private boolean failed;

        /**
         * Takes the base address from the "base_url" setting, or the base_url string.
         */
        public PlaylistExpander(Context context) {
            // A base_url value in the default shared preferences wins over the bundled string
            // resource.
            baseUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("base_url", context.getString(R.string.base_url));
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks that the arrays name; playlist entries are left for {@link #expand}.
         */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources r = context.getResources();
            String[] trackTypes = r.getStringArray(types);
            String[] trackFiles = r.getStringArray(files);
            String[] trackTitles = r.getStringArray(titles);
            String[] trackDescriptions = r.getStringArray(descriptions);
            for (int i = 0; i < trackTypes.length; i++) {
                // The lower-case type names in the resources are upper-cased to match the enum,
                // and an unknown name throws IllegalArgumentException. The other three arrays need
                // at least as many entries as the types array.
                AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i].toUpperCase(Locale.US));
                if (type != AudioItem.Type.PLAYLIST)
                    addTrack(trackTitles[i], trackDescriptions[i], resolve(trackFiles[i], type), type);
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays and fetches each playlist entry for its tracks. A cancel
         * stops between entries; a playlist that can't be read makes {@link #build()} fail.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            progress = PlaylistStore.State.STARTED;
            // Cancelling stops before the next entry; tracks added so far stay in the list.
            for (int i = 0; i < types.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US));
                String address = resolve(files[i], type);
                if (type != AudioItem.Type.PLAYLIST) {
                    addTrack(titles[i], descriptions[i], address, type);
                    continue;
                }
                // RUNNING lasts only while one playlist entry is fetched, then goes back to
                // STARTED so observers can tell fetching from copying array entries.
                progress = PlaylistStore.State.RUNNING;
                try {
                    addEntries(address, descriptions[i]);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    failed = true;
                }
                // This and the next check keep a cancel from being overwritten by a later progress
                // value.
                if (!isCancelled())
                    progress = PlaylistStore.State.STARTED;
            }
            if (!isCancelled())
                progress = failed ? PlaylistStore.State.FAILED : PlaylistStore.State.DONE;
            return this;
        }

        private void addEntries(String address, String description) throws IOException {
            URLConnection connection = new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // The format is chosen by the address suffix in any case; every other address is read
            // as .m3u.
            boolean pls = address.toLowerCase(Locale.US).endsWith(".pls");
            AudioItem last = null;
            String title = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                // Cancel is checked on every line, so a cancelled fetch keeps the tracks read up
                // to that point.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if (pls) {
                        // [playlist] File1=address Title1=title ...
                        if (line.startsWith("File") && equals > 0)
                            last = addTrack(null, description, URI.create(address).resolve(line.substring(equals + 1)).toString(), AudioItem.Type.URL);
                        else if (line.startsWith("Title") && equals > 0 && last != null)
                            last.title = line.substring(equals + 1);
                    } else if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:180,Genesis 1" gives "Genesis 1". Without a comma indexOf gives
                        // -1, so the whole line, prefix included, becomes the title.
                        title = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        addTrack(title, description, URI.create(address).resolve(line).toString(), AudioItem.Type.URL);
                        // Cleared so an #EXTINF title names only the address line right after it.
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        private String resolve(String file, AudioItem.Type type) {
            if (type == AudioItem.Type.ASSET || baseUrl == null || file.contains("://"))
                return file;
            return URI.create(baseUrl).resolve(file).toString();
        }

        private AudioItem addTrack(String title, String description, String uri, AudioItem.Type type) {
            if (title == null || title.length() == 0)
                title = uri.substring(uri.lastIndexOf('/') + 1);
            AudioItem item = new AudioItem(title, description, uri, type);
            item.artist = id3Artist;
            item.album = id3Album;
            item.year = id3Year;
            ((Playlist) this).items.add(item);
            return item;
        }

        public void cancel() {
            progress = PlaylistStore.State.CANCELLED;
        }

        public boolean isCancelled() {
            return progress == PlaylistStore.State.CANCELLED;
        }

        /**
         * True while the arrays are expanded.
         */
        public boolean isStarted() {
            return progress == PlaylistStore.State.STARTED;
        }

        /**
         * True while a playlist entry is fetched.
         */
        public boolean isRunning() {
            return progress == PlaylistStore.State.RUNNING;
        }

        /**
         * The playlist with the tracks added so far, or null when an expansion failed.
         */
        public Playlist build() {
            // A failed expansion gives null even when some tracks loaded; a cancelled one still
            // builds with what it has.
            if (failed)
                return null;
            Playlist playlist = new Playlist();
            playlist.copySettings(this);
            // The new list holds the same AudioItem objects, so changing a track through either
            // list changes it in both.
            playlist.items.addAll(((Playlist) this).items);
            return playlist;
        }
    }

    /**
     * A playlist kept as JSON in the app's files folder. The file's time is the playlist's age.
     */
    public static class PlaylistStore {
        public enum State {
            IDLE,
            STARTED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so another thread can set CANCELLED and have load() notice it between reading
         * and parsing.
         */
        public volatile State state = State.IDLE;
        /**
         * When the file was last written, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set by a successful load() and read by toPlaylist(); toPlaylist() needs a load that
         * reached DONE first.
         */
        private JSONObject json;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * True while the file is read.
         */
        public boolean isStarted() {
            return state == State.STARTED;
        }

        /**
         * True while the JSON is parsed or written.
         */
        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Reads and parses the file; a missing file throws FileNotFoundException and JSON that
         * can't be parsed leaves the store failed.
         */
        public void load(Context context, String fileName) throws IOException {
            File file = new File(context.getFilesDir(), fileName);
            // The buffer is sized from the file length at this moment, and readFully fails with
            // EOFException if the file is shorter when read.
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            byte[] data = new byte[(int) file.length()];
            // Set only after the file opened, so a missing file throws with the state unchanged.
            state = State.STARTED;
            timestamp = file.lastModified();
            try {
                in.readFully(data);
            } finally {
                in.close();
            }
            if (isCancelled())
                return;
            state = State.RUNNING;
            try {
                json = new JSONObject(new String(data, "UTF-8"));
                if (!isCancelled())
                    state = State.DONE;
            } catch (JSONException e) {
                // A parse failure is reported through the state, not an exception; json keeps
                // whatever it held before.
                state = State.FAILED;
            }
        }

        /**
         * The playlist that {@link #load} read.
         */
        public Playlist toPlaylist(Context context) {
            // The current index and player state are not stored, so the rebuilt list has no
            // current track and is Stopped.
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            p.id3Artist = json.optString("id3Artist", null);
            p.id3Album = json.optString("id3Album", null);
            p.id3Genre = json.optString("id3Genre", null);
            p.id3Year = json.optString("id3Year", null);
            p.baseUrl = json.optString("baseUrl", null);
            p.cacheDir = json.optString("cacheDir", null);
            p.locale = json.optString("locale", null);
            // A missing mode falls back to its default, while an unknown name throws
            // IllegalArgumentException.
            p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", AdvanceMode.AUTOMATIC.name()));
            JSONArray tracks = json.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                // Every track must carry a type named in AudioItem.Type; a missing one reads as ""
                // and valueOf throws.
                AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                        track.optString("uri", null), AudioItem.Type.valueOf(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                p.items.add(item);
            }
            return p;
        }

        /**
         * Writes the playlist given to the constructor.
         */
        public void save(Context context, String fileName) throws IOException {
            // RUNNING covers both building the JSON and writing it.
            state = State.RUNNING;
            JSONObject out = new JSONObject();
            try {
                // Null settings put here leave no key, and toPlaylist's optString(…, null) reads
                // them back as null.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("id3Artist", playlist.id3Artist);
                out.put("id3Album", playlist.id3Album);
                out.put("id3Genre", playlist.id3Genre);
                out.put("id3Year", playlist.id3Year);
                out.put("baseUrl", playlist.baseUrl);
                out.put("cacheDir", playlist.cacheDir);
                out.put("locale", playlist.locale);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("advanceMode", playlist.advanceMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
            } catch (JSONException e) {
                state = State.FAILED;
                // Nothing has been written yet, so the existing file is untouched when the JSON
                // can't be built.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                stream.write(out.toString().getBytes("UTF-8"));
            } finally {
                stream.close();
            }
            // DONE is reached only after the stream closed without error; a failed write leaves
            // the state RUNNING.
            state = State.DONE;
        }
    }
}
