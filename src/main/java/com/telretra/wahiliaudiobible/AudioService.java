/*
 * Keeps one MediaPlayer per track and a Stopped, Preparing, Playing or Paused state, which it
 * copies into the playlist and broadcasts on every change. onStartCommand turns PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS into calls to play, pause and stop. play builds a new player and prepares it
 * asynchronously, and onPrepared seeks to the position saved in the cache record before starting.
 * The cache service, bound in onCreate, supplies downloaded files and keeps each track's resume
 * position in its record's value. A PLAY for a playlist the service does not hold waits until a
 * manager hands it over through the static onPlaylistLoaded.
 */
package com.telretra.wahiliaudiobible;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one {@link Playlist} with a MediaPlayer: asset tracks from the playlist's
 * asset folder, downloaded tracks from the cache, the others streamed. Clients bind through
 * {@link CacheBinder} and send the actions below with startService; the service reports through
 * local broadcasts and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Playing and Paused mean a track is loaded and the player can be queried; Preparing does not.
     */
    public enum State {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Actions and extras are private; clients get the action strings from the getters below.
     */
    private static final String ACTION_PREFIX = "com.telretra.wahiliaudiobible.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String EXTRA_PREFIX = "com.telretra.wahiliaudiobible.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    /**
     * A PendingIntent that asks the playlist's manager to load it, used when PLAY names a playlist
     * the service does not hold.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.telretra.wahiliaudiobible.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * How many times a failing source is tried again before an ERROR broadcast.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * The running service, for the playlist managers' static calls.
     */
    private static volatile AudioService instance;

    /**
     * Retries of the current source so far; clients reset it when they start a track.
     */
    public int retryCount;
    /**
     * Main-thread handler, so posted replays and handed-over playlists run on the thread that runs
     * the service's callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private boolean streaming;
    /**
     * Taken from each PLAY and sent in every STATE_CHANGED broadcast; the service does not use it
     * otherwise.
     */
    private int playerType;
    /**
     * autoPlay, waitingPlaylistId and waitingTrackIndex together record one pending PLAY; a newer
     * request overwrites the older one.
     */
    private boolean autoPlay;
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    /**
     * Null until the bind in onCreate connects and after a disconnect; every use checks it, so
     * while it is null there is no cached playback and no saved position.
     */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof CacheBinder)
                cacheService = (AudioCacheService) ((CacheBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Hands a playlist that a manager loaded to the running service. When the service waits for
     * that playlist to play one of its tracks, it plays it now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, so a concurrent onDestroy clearing instance does not affect this
        // call.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posted to the main thread, so playback state only changes there even when a manager
            // calls from another thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist that nobody waits for, or a different one, is ignored.
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.waitingPlaylistId)) {
                        // Cleared first so a later delivery of the same playlist does not restart
                        // the track.
                        service.setAutoPlay(false);
                        service.setPlaylist(loaded);
                        service.play(service.waitingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Same as {@link #onPlaylistLoaded} for a playlist that a manager expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so managers can reach the service as soon as it exists.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        // NotificationChannel exists only from API 26, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE starts the cache service if needed; cacheService is set later, in the
        // connection callback.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // stop saves the position through the cache service, so it must run before the unbind.
        stop();
        unbindService(cacheConnection);
        // Only cleared if no newer instance has replaced it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: PLAY for playlist B while A is held stores B and the index and sends the
            // load request instead of playing.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else if (isTrackLoaded() && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index))) {
                // The track asked for is the loaded one: paused, it resumes; playing, it goes on.
                if (state == State.Paused)
                    resume();
            } else if (index == -1 && playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                // No track chosen yet: the list starts at its first track in play order.
                play(playlist.getCurrentIndex());
            } else {
                // play ignores an index the playlist rejects and does nothing with no playlist.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL))
                play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        }
        // The system does not recreate the service if it is killed; a new PLAY must start it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY for a playlist the service does not hold: asks its manager to load it and plays the
     * track when {@link #onPlaylistLoaded} hands it over.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        waitingPlaylistId = playlistId;
        waitingTrackIndex = index;
        setAutoPlay(true);
        String title = intent.getStringExtra(EXTRA_TITLE);
        // The title is shown as now-playing text while the playlist loads.
        if (title != null)
            setNowPlayingText(title);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // With no load intent, the track plays only if some manager calls onPlaylistLoaded for
        // that id.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays a track of the playlist from the position kept for it.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // Runs while currentItem, state and player still describe the old track, so its position
        // is stored before the player is released.
        savePosition();
        releasePlayer();
        // The playlist's index is set before currentItem is read from it.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is set before TRACK_CHANGED, so receivers see the new track as not yet loaded.
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // An empty or null title shows the address instead.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        try {
            String uri = currentItem.uri;
            // Every non-asset source counts as streaming unless the cached file is used below.
            streaming = !currentItem.isAsset();
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Example: folder audio and uri a.mp3 open audio/a.mp3; with no folder the uri is
                // the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns.
                fd.close();
            } else if (currentItem.isDownloadable() && cacheService != null && cacheService.isCached(uri)) {
                streaming = false;
                player.setDataSource(cacheService.getFilePath(uri));
            } else {
                player.setDataSource(uri);
            }
            // onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Setup failures take the same retry path as player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A successful start ends the retry series.
        retryCount = 0;
        int position = getSavedPosition();
        // Example: a saved 90000 ms on a 60000 ms track is out of range, so it plays from 0.
        if (position > 0 && position < mp.getDuration())
            mp.seekTo(position);
        mp.start();
        setState(State.Playing);
    }

    /**
     * At a track's end the next one plays by the repeat and shuffle modes, unless the playlist
     * waits for a request or none is left.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The finished track's position is reset, so it starts from the beginning next time.
        if (currentItem != null && cacheService != null && !currentItem.type.isLiveStream())
            cacheService.setValue(currentItem.uri, 0);
        // Cleared first so the savePosition in play or stop does not overwrite that 0.
        currentItem = null;
        // The MANUAL advance mode always stops at a track's end.
        if (playlist != null && playlist.advanceMode != Playlist.AdvanceMode.MANUAL && playlist.next(Playlist.Trigger.COMPLETION))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    /**
     * Tries a failing source again up to MAX_RETRIES times, then reports it and stops.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: the first three failures each retry; the fourth, with retryCount at 3, reports
        // and stops unless onPrepared has reset the count.
        if (retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            // The index is fixed now, at the time of the failure.
            final int index = playlist.getCurrentIndex();
            // Posted rather than called, so play is not entered again from inside its own catch
            // block.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    play(index);
                }
            });
            // Returning true tells MediaPlayer the error was handled, so onCompletion is not
            // called for it.
            return true;
        }
        // Read before stop clears currentItem.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, title));
        broadcast(intent);
        return true;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            savePosition();
            setState(State.Paused);
        }
    }

    private void resume() {
        // onStartCommand calls it only when the state is Paused, so a player exists.
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        savePosition();
        releasePlayer();
        currentItem = null;
        // Only a real change broadcasts, so repeated stops send nothing.
        if (state != State.Stopped) {
            setState(State.Stopped);
            setNowPlayingText(getString(R.string.no_track));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Keeps where the current track is in its cache record's value, so it resumes there.
     */
    private void savePosition() {
        // isTrackLoaded guarantees a player to query; live streams are never saved.
        if (currentItem != null && isTrackLoaded() && cacheService != null && !currentItem.type.isLiveStream())
            cacheService.setValue(currentItem.uri, player.getCurrentPosition());
    }

    private int getSavedPosition() {
        if (cacheService == null || currentItem.type.isLiveStream())
            return 0;
        CacheItem item = cacheService.getItem(currentItem.uri);
        // The record's value is the position in milliseconds that savePosition stored, or 0 after
        // the track completed.
        return item != null ? item.value : 0;
    }

    private void setState(State newState) {
        state = newState;
        // Copied into the playlist, where AudioListAdapter reads it for its rows.
        if (playlist != null)
            playlist.state = newState;
        // Foreground only while playing; stopForeground(true) also removes the notification when
        // paused, preparing or stopped.
        if (newState == State.Playing)
            startForeground(R.id.audio_playback_notification, buildNotification());
        else
            stopForeground(true);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    /**
     * The playing notification; a tap opens the playlist's screen on the current track.
     */
    private Notification buildNotification() {
        Intent intent = new Intent();
        if (playlist.ownerClassName != null)
            intent.setClassName(this, playlist.ownerClassName);
        // SINGLE_TOP lets a screen already on top get the intent without creating a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("AutoPlayTrack", playlist.getCurrentIndex());
        intent.putExtra("fromNotification", true);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent, whose extras each
        // build replaces.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receiver filters must list it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gives clients the private action constants for building startService intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Does not touch the player; the next play uses the new list.
        this.playlist = playlist;
    }

    /**
     * Whether a playlist asked for by PLAYLIST_ID plays as soon as it arrives.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Milliseconds into the loaded track, or -1.
     */
    public int getPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * The loaded track's length in milliseconds, or -1 when unknown.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming && isTrackLoaded();
    }

    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int position) {
        // Seeks are ignored while preparing or stopped; POSITION_CHANGED is sent only for a seek
        // that was made.
        if (isTrackLoaded()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored with no playlist; getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
