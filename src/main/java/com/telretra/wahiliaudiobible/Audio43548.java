/*
 * Runs one audio screen: it shows a track list, drives playback through a bound AudioService, and
 * keeps per-track download and play records in a bound AudioCacheService. The list comes either
 * straight from array resources or from Audio43548_PlaylistManager, which loads, expands and saves
 * it in the background and answers with local broadcasts; each answer swaps in the new list and
 * hands it to the player service. Player state reaches the controls through local broadcasts plus
 * a once-a-second position poll, while taps on buttons, rows and row menus become intents to the
 * services. Binding and receiver registration happen in onStart and are undone in onStop, and the
 * repeat and shuffle choices persist in shared preferences.
 */
package com.telretra.wahiliaudiobible;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every player button and as the row click and row context-menu
 * callback of AudioListAdapter. Input from the controls and from the list therefore all lands in
 * methods of this class, and the playlist field is the state these methods share with the
 * services.
 */
@SuppressWarnings("WeakerAccess")
public class Audio43548 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.RowClickListener, AudioListAdapter.RowLongClickListener {

    private static boolean sDefaultEnabled = true;

    // State preservation
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys for onSaveInstanceState and onCreate. Each value must be written and read under
     * the same constant, or the restored value quietly falls back to its default of false, null or
     * 0.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Under this key sits the AudioItem whose info fetch was still running. onCreate treats its
     * presence as a fetch in progress, and the restored pendingTrack lets onPrepareDialog start a
     * fetch for it again.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * One checker shared by every instance of this screen, used only through isParentReachable.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    /**
     * Scroll offset of the info dialog's scroll view. It is read from the view in
     * onSaveInstanceState while the dialog shows, reset to 0 by showTrackInfo, and applied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Section texts of the track-info dialog. showTrackInfo fills them, onPrepareDialog shows each
     * non-empty one and hides the rest, and onSaveInstanceState keeps them so a recreated dialog
     * shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to pick the kind of fetch and by both listeners to drop stale answers, and cleared when the
     * result is shown, when the fetch fails or is cancelled, or when the screen is destroyed.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so that the progress dialog's cancel and onDestroy can cancel
     * it; null when no fetch runs.
     */
    PlaylistLoadTask pendingTask;
    /**
     * Uri of the last live stream whose metadata came back empty, and null after a good result.
     * onPrepareDialog skips the network fetch for that same uri and shows empty info at once. The
     * field is volatile so that a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml = null;
    protected LinearLayoutManager layoutManager;
    /**
     * Index of the label used in the fallback share text. It is -1 until onCreate replaces it with
     * AudioLabelHelper's default.
     */
    int listTitleIndex = -1;
    /**
     * True while the info dialog (id 2) is up. showTrackInfo sets it, the dialog's OK and cancel
     * clear it, and it is saved so that a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The list shown on screen. It is replaced by the service's own instance when the two are the
     * same list, and by the manager's list after each load or expansion; it stays null until one
     * of those, or the resource build in onCreate, has run.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null while unregistered. onStart registers and stores only the null
     * ones, and onStop unregisters and nulls them, so a start after a stop registers fresh
     * receivers without doubling any.
     */
    private Audio43548.PlaylistManagerReceiver playlistReceiver;
    private Audio43548.AudioServiceReceiver audioServiceReceiver;
    private Audio43548.SetRingtoneReceiver ringtoneReceiver;
    /**
     * Service instance taken from the binder on connect. It is null before the first connect and
     * after onDestroy, so most control paths check it before use.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Background cache check, started on each cache-service connect and cancelled in onStop.
     */
    private Audio43548.CacheUpdateTask cacheTask;
    private AudioCacheApi infoLoadTask;
    /**
     * Refresh item of the options menu, kept only while needRefresh lets it stay in the menu. It
     * is null before the menu exists and once the item has been removed.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * When true, track 0 plays as soon as both the playlist and the service are present. The
     * service connection and refreshAdapter each clear it after acting on it.
     */
    private boolean autoLoadPending;
    /**
     * Feature switches fixed in the constructor. Each one gates both the adding of its row-menu
     * entry and the handling of that entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private PlayerType playerType;
    /**
     * Row to play once the service and the list are ready, taken from the launch intent's
     * AutoPlayTrack extra; -1 means none. Whichever of the service connect and refreshAdapter
     * first sees both ready consumes it.
     */
    private int autoPlayTrack;
    /**
     * Records a refresh animation that was asked for before the menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and the flag is saved
     * across recreation.
     */
    private boolean startProgressWhenReady;
    private int lastRotation;
    /**
     * Poll that pushes the service position into the seek bar and the time label once a second. It
     * reposts itself only while the service plays and a seek bar is held, so a pause, a stop or
     * onStop nulling seekBar ends the loop.
     */
    private Runnable progressUpdater;
    /**
     * One reused Toast, so that repeated mode taps replace the shown text instead of queueing new
     * toasts.
     */
    private Toast toast;
    private int swatchColor;
    private int normalColor;
    private int accentColor;
    /**
     * Drives the paused-time blink. It is started when the service pauses on this list and stopped
     * by stopBlink.
     */
    private final BlinkHandler blinkHandler;
    /**
     * Main-thread handler created with the activity. Result callbacks post through it so that
     * dialog work runs on the UI thread.
     */
    private final Handler uiHandler;
    private boolean blinkOn;
    /**
     * True when the track resources need expansion by Audio43548_PlaylistManager, as
     * Playlist.isExpandable reports. It selects loading or a direct resource build in onCreate,
     * reloading in onRestart and saving in onStop, and it survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    // Ringtone permission request data
    private int pendingPermissionRequest = -1;
    /**
     * Row index that the pending ringtone, notification or alarm request applies to. Together with
     * pendingPermissionRequest (1, 2 or 3) it carries the choice across the permission dialog, the
     * system settings screen and their callbacks; both are -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * True between a cache-service connect and its unbind or disconnect. onStart checks it so that
     * the cache service is not bound twice.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called for the audio service, before the connection arrives.
     * This keeps onStart from binding again while a bind is still waiting.
     */
    private boolean bindRequested;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Whether the refresh menu item stays in the menu. It is true for expandable lists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether to overwrite the title, and it is saved across
     * recreation.
     */
    private String statusText;
    private boolean shareVisible;
    /**
     * Handles the audio service bind. It stores the service, refreshes the controls, reconciles
     * the service's playlist with this screen's list, and then starts any requested autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to CacheBinder and the service is taken from its serviceRef; the
            // null checks below cover a reference that yields null.
            Audio43548.this.audioService = (AudioService) ((CacheBinder) service).serviceRef.get();
            Audio43548.this.serviceBound = true;
            Audio43548.this.refreshPlayerUi();
            if (Audio43548.this.audioService != null) {
                // A service that is already paused on this list resumes the time-label blink, so
                // the paused state shows again after reconnecting.
                if (Audio43548.this.isPlaylistActive() && Audio43548.this.audioService.getState() == AudioService.State.Paused &&
                        Audio43548.this.blinkHandler != null) {
                    Audio43548.this.blinkHandler.start();
                }
            }

            // There are three outcomes. If the service holds a non-empty list that isSame as ours,
            // this screen adopts the service's instance so both share the current index and state.
            // If the service holds no list or an empty one, it gets ours. If it holds a different
            // non-empty list, both are left as they are.
            if (Audio43548.this.playlist != null && Audio43548.this.audioService != null) {
                Playlist servicePlaylist = Audio43548.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio43548.this.playlist.isSame(servicePlaylist)) {
                        Audio43548.this.playlist = servicePlaylist;
                        Audio43548.this.audioService.retryCount = 0;
                        Audio43548.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Audio43548.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio43548.this.audioService.setPlaylist(Audio43548.this.playlist);
                    Audio43548.this.audioService.retryCount = 0;
                    Audio43548.this.audioService.setAutoPlay(false);
                }

                // A requested row wins over autoLoadPending, and both are cleared so that a later
                // reconnect does not start playback again. Example: a screen launched with
                // AutoPlayTrack 3 calls playTrack(3) here and then sets autoPlayTrack to -1.
                if (Audio43548.this.autoPlayTrack >= 0) {
                    Audio43548.this.playTrack(Audio43548.this.autoPlayTrack);
                    Audio43548.this.autoPlayTrack = -1;
                    Audio43548.this.autoLoadPending = false;
                } else if (Audio43548.this.autoLoadPending) {
                    Audio43548.this.playTrack(0);
                    Audio43548.this.autoLoadPending = false;
                }
            }

            // The indicators are redrawn after the connect because the list may just have been
            // adopted from the service.
            Audio43548.this.updateShuffleIndicator(Audio43548.this.getShuffleMode());
            Audio43548.this.updateRepeatIndicator(Audio43548.this.getRepeatMode());
        }

        // Only the bound flag is cleared here; audioService keeps its last reference until
        // onDestroy.
        public final void onServiceDisconnected(ComponentName name) {
            Audio43548.this.serviceBound = false;
        }
    };
    /**
     * Handles the cache service bind. Each connect points the service at its cache files and
     * starts a fresh CacheUpdateTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio43548.this.cacheService = (AudioCacheService) ((CacheBinder) service).serviceRef.get();
            Audio43548.this.cacheServiceBound = true;
            // The shared cache file is selected first, and then this screen's own cache file is
            // passed to requestMerge.
            Audio43548.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio43548.this.cacheService.requestMerge("Audio43548_cache.dat");
            // The records are checked against the files and the player once the cache is
            // reachable; onStop cancels the check.
            Audio43548.this.cacheTask = new Audio43548.CacheUpdateTask();
            // The task reads the activity's fields from its background thread, so the reference
            // must be in place before execute is called.
            Audio43548.this.cacheTask.activity = Audio43548.this;
            Audio43548.this.cacheTask.execute();
        }

        // A disconnect drops the bound flag and infoLoadTask, while cacheService keeps its last
        // reference.
        public final void onServiceDisconnected(ComponentName name) {
            Audio43548.this.cacheServiceBound = false;
            Audio43548.this.infoLoadTask = null;
        }
    };

    /**
     * Sets field defaults before any lifecycle call. The blink and progress Runnables built here
     * read the view fields each time they run, so they work with views looked up later and do
     * nothing while those fields are null.
     */
    public Audio43548() {
        playerType = PlayerType.STREAM;
        autoPlayTrack = -1;
        listTitleIndex = -1;
        toast = null;
        normalColor = -536870913;
        accentColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareVisible = true;
        uiHandler = new Handler();
        lastRotation = -1;
        // Toggles the current time label so that it blinks while playback is paused
        blinkHandler = new BlinkHandler(new Runnable() {
            public final void run() {
                if (Audio43548.this.currentTimeView != null) {
                    // Each run shows or hides the label according to blinkOn and then flips it, so
                    // successive runs alternate. The timing between runs comes from BlinkHandler.
                    if (Audio43548.this.blinkOn) {
                        Audio43548.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio43548.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio43548.this.blinkOn = !Audio43548.this.blinkOn;
                }
            }
        });
        blinkOn = false;
        progressUpdater = new Runnable() {
            public final void run() {
                if (Audio43548.this.audioService != null) {
                    int pos;
                    if (Audio43548.this.seekBar != null) {
                        pos = Audio43548.this.audioService.getPosition();
                        // A position of -1 means the service has none to report, and the label
                        // then shows 0:00.
                        if (pos != -1) {
                            Audio43548.this.seekBar.setProgress(pos);
                            Audio43548.this.setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            Audio43548.this.seekBar.setProgress(pos);
                            Audio43548.this.setCurrentTimeText("0:00");
                        }

                        // Reposting only while playing makes the loop end by itself on pause or
                        // stop. A later refreshPlayerUi starts it again.
                        if (Audio43548.this.audioService.isPlaying()) {
                            Audio43548.this.seekBar.postDelayed(this, 1000L);
                            return;
                        }
                    }

                }
            }
        };
    }

    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio43548_activity_title);
    }

    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list, restores saved state, and chooses how the playlist
     * arrives. It is either built at once from resources or requested from
     * Audio43548_PlaylistManager and delivered later by broadcast.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is fetched here because onStart, which runs next, registers the
        // receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio43548_activity_title);
        // The inflated controls keep the id given in their own layout. A stub that inflates to
        // nothing is removed from layout.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only when it is not already cached and is wired only when
        // present, so a layout that lacks some buttons still works. All taps go to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view, because this line and the later adapter
        // lookups use it without a null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The label index is replaced only while it is still -1.
        if (this.listTitleIndex == -1) {
            this.listTitleIndex = AudioLabelHelper.getDefaultLabelId(this);
        }

        boolean gettingTrackInfo;
        Intent intent;
        if (savedInstanceState != null) {
            // gettingTrackInfo starts as the saved showing flag and turns true when a pending
            // track was saved. It therefore ends true if the info dialog was up or its fetch was
            // still running.
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            this.pendingTrack = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (this.pendingTrack != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The saved status text is pushed back into the title view at once, so the title
            // survives rotation before the service reconnects.
            this.statusText = savedInstanceState.getString(STATUS_TEXT);
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            this.needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        intent = this.getIntent();
        // A recreated screen has its launch intent again; its track was already asked for.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoLoadPending = false;
        // When the manager is idle, an expandable list is loaded from its saved file and the
        // refresh item is enabled, while a plain list is built right here from resources and
        // shown. When the manager is busy, its result will come by broadcast, so nothing new is
        // started.
        if (!Audio43548_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio43548_track_types, R.array.Audio43548_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // The max age sent is one day on a normal start. It is 0 while a
                // track-info dialog is shown or being fetched across a restart.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // No broadcast will deliver this list, so it is built with the saved shuffle and
                // repeat modes and handed to the adapter at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio43548/playlist_1";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio43548_track_files, R.array.Audio43548_track_titles, R.array.Audio43548_track_descriptions, R.array.Audio43548_track_types);
                tracks.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = this.getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes these values; after recreation the values restored
            // from the bundle stand.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio43548_track_types, R.array.Audio43548_track_files);
                this.needRefresh = this.playlistExpandable;
            }

            if (Audio43548_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in lastRotation, which stays -1 if no display is
        // available.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        this.applyThemeColors(-1);
    }

    /**
     * Sets normalColor and accentColor and paints the controls with them. A color of -1 means none
     * was supplied, so normalColor then comes from the toolbar theme's primary tint, or stays as
     * it was if that theme is missing. Any other value is used as it is.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.normalColor = ThemeHelper.getPrimaryTint(ThemeHelper.createThemedContext(this, themeResId));
            }
        } else {
            this.normalColor = color;
        }

        this.accentColor = this.normalColor;
        // accentColor is derived with normalColor as an argument, so normalColor must be settled
        // first. With no toolbar theme the accent equals the normal color.
        int toolbarThemeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.accentColor = ThemeHelper.getSecondaryTint(ThemeHelper.createThemedContext(this, toolbarThemeResId), this.normalColor);
        }

        ImageView image = (ImageView) this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.normalColor);
        }

        text = (TextView) this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.normalColor);
        }

        image = (ImageView) this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators get the accent color here. updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to normalColor.
        image = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.normalColor);
        }

    }

    /**
     * A background of -1 leaves the controls' background alone. The foreground, -1 included, goes
     * to applyThemeColors, which falls back to the theme for -1.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    private static String getAnalyticsEventName() {
        return "audio_event";
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the three local
     * receivers and refreshes the controls. onStop undoes each of these steps.
     */
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first one is still waiting for its
        // connection.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.telretra.wahiliaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while it is not bound, and its connect starts
        // the cache check.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts. Registering only when the field is null keeps one registration per start.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.telretra.wahiliaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.telretra.wahiliaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telretra.wahiliaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.telretra.wahiliaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.telretra.wahiliaudiobible.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Audio43548.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.telretra.wahiliaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telretra.wahiliaudiobible.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio43548.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Audio43548.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The controls are refreshed at once even though the service may not be connected yet.
        // With no service they show the idle state until the connection refreshes them.
        this.refreshPlayerUi();
    }

    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart. EXPANDED status triggers a new expansion,
        // SAVED status a load with a one-day max age, and any other status nothing.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio43548_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll and the track position on every pause, so restoreListScroll can return
     * to them.
     */
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingConfig = false;
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart. It saves an expandable list, stops the cache check, unbinds both services,
     * unregisters the receivers and drops the cached views.
     */
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so two writes to
        // the playlist file are not started together.
        if (this.playlistExpandable && !Audio43548_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind still waiting for its connection, or whose service disconnected, is undone too.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Nulling the cached title view and seek bar makes the next lookups find fresh views. It
        // also ends the progress poll, which reposts only while seekBar is set.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels the pending info fetch and drops the track and service references before the base
     * class finishes destruction.
     */
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every value that onCreate reads back. The info dialog's scroll offset is read from
     * its live view, and only while the dialog shows.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is written only when set, so its absence on restore means no fetch was
        // running.
        if (this.pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, this.pendingTrack);
        }

        outState.putString(LAST_BAD_7_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString(STATUS_TEXT, this.statusText);
    }

    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Starts a background expansion of the track resources. A template list with this screen's id,
     * modes and owner is handed to the manager, and then the manager service is started with the
     * resource ids and the file name. The answer arrives as PLAYLIST_EXPANDED or ERROR, and either
     * one stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio43548_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio43548/playlist_1";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The template is set through a static field of the manager before the service is started.
        Audio43548_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43548_track_files);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43548_track_titles);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43548_track_descriptions);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43548_track_types);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.FILENAME", "Audio43548_playlist.json");
        // SAVE_AFTER_EXPANDING is set together with Audio43548_playlist.json, the same file name
        // that loadPlaylist and savePlaylist use.
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Puts the current list into the recycler, creating the adapter on first use and swapping the
     * list in afterwards. It then restores the saved scroll position and, when the service is
     * bound, consumes a pending autoplay request.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            AudioListAdapter adapter = null;
            if (this.recyclerView.getAdapter() == null) {
                adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio43548);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListScroll();
            if (this.playlist != null) {
                if (this.audioService != null) {
                    // Playback starts only when the service is stopped, or when it is paused on a
                    // different list. A service that is playing, or paused on this list, is left
                    // alone. Example: AutoPlayTrack 2 with the service paused on this list plays
                    // nothing, yet autoPlayTrack still becomes -1.
                    if (this.autoPlayTrack >= 0) {
                        boolean isOwner = this.playlist.isSame(this.audioService.getPlaylist());
                        if (this.audioService.isStopped() || this.audioService.isPaused() && !isOwner) {
                            this.playTrack(this.autoPlayTrack);
                        }

                        this.autoPlayTrack = -1;
                    } else {
                        // With no row requested and no autoload pending there is nothing to
                        // consume, and the early return leaves autoLoadPending as it is.
                        if (!this.autoLoadPending) {
                            return;
                        }

                        boolean isOwner = this.playlist.isSame(this.audioService.getPlaylist());
                        if (this.audioService.isStopped() || this.audioService.isPaused() && !isOwner) {
                            this.playTrack(0);
                        }
                    }

                    this.autoLoadPending = false;
                }
            }
        }
    }

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onRowClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Sets the list's current index. Then, if the adapter has an item at that index and the
     * service is bound, it hands the list to the service and sends a play intent for that index.
     * Without the service only the list's index changes.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The adapter item check means an index outside the list sends no play intent, although
        // the list's current index has already been set above.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.telretra.wahiliaudiobible.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlayerUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // If the service is not bound, the play intent is also used to bind.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlayerUi();
            }

        }
    }

    /**
     * Preferences file that holds the repeat and shuffle modes. The list scroll and track state go
     * to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() { return getSharedPreferences("com.telretra.wahiliaudiobible.AudioActivity", MODE_PRIVATE); }

    /**
     * Applies a repeat mode to the service, the local list, the indicator and preferences, in that
     * order; commit writes the preference before returning. A null or empty message shows no
     * toast, which keeps the menu path silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, shuffling each one when
     * shuffle is turned on. It then updates the indicator and preferences and shows the message if
     * there is one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled as well unless sharesOrderWith reports that it shares
            // order with the local list. With no local list it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Looks up the repeat mode in preferences first. The stored read falls back to OFF rather than
     * to null, so the list and service fallbacks below are reached only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.readSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.readSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

    }

    /**
     * Saves the first fully visible row, plus the list's state and current index, into the
     * activity's own preferences.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, as in an empty list, the position is NO_POSITION (-1). It
            // is stored as 0 so that the restore scrolls to the top.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the menu from the visibility flags. The share item is pinned to the toolbar or
     * removed, and the refresh item is kept only when needRefresh is set.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh animation requested before the menu existed starts here, now that the item can
        // be found.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry for the current shuffle and repeat modes each time the menu opens.
     * Any shuffle mode other than SEQUENTIAL checks the on entry, and a repeat mode without its
     * own entry checks off.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = null;
        MenuItem checkedItem = null;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                checkedItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                checkedItem = subMenu.findItem(repeatItemResId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu items. Anything not marked handled, including the two shuffle entries, is also
     * passed to the base class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries act only while a list is loaded; without one they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Builds the share text in order of preference. The first choice is the service's
            // loaded track, using its now-playing text unless that is the no_track string, plus
            // the uri for url items. Next comes the list's current item, and last a generic
            // listening-to text with the screen label. Example: a loaded url item titled Psalm 23
            // gives the listening_to text for Psalm 23, a space, then the item's uri.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // With no loaded track, the list's current item is described by
                    // buildNowPlayingText, which adds the artist, album and year when they are
                    // known.
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AudioLabelHelper.getLabel(this, this.listTitleIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound and holds a list that isSame as this screen's. Most
     * controls, and every service broadcast, are gated on it.
     */
    private boolean isPlaylistActive() { return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist()); }

    /**
     * Fills a row's long-press menu. The group id encodes the action and the item id the row
     * index, and onContextItemSelected reads both back; invalid rows get no entries.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens track info. Groups 1 to 3 set the track as ringtone, notification
                // sound or alarm sound, and group 4 shares it.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dispatches a row-menu choice by group id, taking the row index from the item id. Recognised
     * groups return true even when their guards stop them from acting, while unknown groups and an
     * item id of -1 go to the base class.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            int group = menuItem.getGroupId();
            AudioItem audioItem;
            Intent intent;
            switch (group) {
                // Groups 1 to 3 need both settings write access and storage permission. With
                // settings writable, storage permission is requested directly; otherwise the
                // settings screen comes first and onActivityResult continues the chain.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemId);
                        } else {
                            this.requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemId);
                        } else {
                            this.requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemId);
                        } else {
                            this.requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                // Shares the chosen row's text, falling back to the generic label text when it is
                // empty. A missing list or item shows an error toast instead.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = this.buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AudioLabelHelper.getLabel(this, this.listTitleIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // The row becomes pendingTrack before showDialog(3), because onPrepareDialog reads
                // it to start the fetch.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.pendingTrack = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                default:
                    switch (group) {
                        // Groups 11 to 19 act on downloads, playback and the cache. Group 11
                        // downloads the row and passes the cache service a play PendingIntent for
                        // the same row along with the download.
                        case 11:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                // Download-then-play applies only to downloadable tracks that are
                                // not live streams.
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Two separate RequestCodeGenerator.next() values keep the load and
                                    // play PendingIntents distinct, so one does not replace the
                                    // other.
                                    int requestCode = RequestCodeGenerator.next();
                                    intent = new Intent("com.telretra.wahiliaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.telretra.wahiliaudiobible.extra.TRACK_INDEX", itemId);
                                    intent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYER_TYPE", 0);
                                    intent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYLIST_ID", this.playlist.id);

                                    intent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio43548_PlaylistManager.getActionPrefix());
                                    if (audioItem.title != null && !audioItem.title.isEmpty()) {
                                        intent.putExtra("com.telretra.wahiliaudiobible.extra.TITLE", audioItem.title);
                                    }

                                    // The play intent also carries a PendingIntent that loads the
                                    // list from Audio43548_playlist.json, built with its own
                                    // request code.
                                    Intent loadPlaylistIntent = Audio43548_PlaylistManager.createLoadIntent(this, "Audio43548_playlist.json");
                                    intent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (pendingIntent != null) {
                                        Intent downloadIntent;
                                        // The download goes through the bound cache service when
                                        // there is one. Otherwise a DOWNLOAD intent starts the
                                        // cache service with the same uri and the play
                                        // PendingIntent.
                                        if (this.cacheService != null) {
                                            this.cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            downloadIntent = new Intent("com.telretra.wahiliaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                            this.startService(downloadIntent);
                                        }

                                        getAnalyticsEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        // Plain download of a downloadable, non-live track, through the bound
                        // cache service or through a DOWNLOAD intent without autoplay.
                        case 12:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.download(audioItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("com.telretra.wahiliaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                    }
                                }
                            }
                            break;
                        // Cancelling a download needs the bound cache service; without it nothing
                        // happens.
                        case 13:
                            if (this.playlist != null && this.cacheService != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        // Groups 14 and 15 both play the row.
                        case 14:
                            this.playTrack(itemId);
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        case 15:
                            this.playTrack(itemId);
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        // Pause and stop act only when the row is the current track of the list
                        // that the service is playing.
                        case 16:
                            if (this.audioService != null && this.playlist != null) {
                                boolean isCurrent = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                                if (isCurrent) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoPlay(false);
                                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null) {
                                boolean isCurrent = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                                if (isCurrent) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoPlay(false);
                                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                            break;
                        // Resets the stored position to 0. The current track also seeks to 0,
                        // while any other row only has its cache value reset; the rows are redrawn
                        // when anything changed.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean updatePosition = false;
                                boolean isCurrent = this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                                if (isCurrent) {
                                    this.audioService.retryCount = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setValue(this.playlist.getTrackUri(itemId), 0);
                                    }
                                    updatePosition = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setValue(this.playlist.getTrackUri(itemId), 0);
                                    updatePosition = true;
                                }

                                if (updatePosition) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Deletes the row's cached file, through the bound cache service or
                        // through a DELETE intent.
                        case 19:
                            if (this.playlist != null) {
                                audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCache(audioItem.uri);
                                    } else {
                                        Intent deleteIntent = new Intent("com.telretra.wahiliaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", audioItem.uri);
                                        this.startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
            }

            return true;
        }
    }

    /**
     * Carries out a ringtone, notification or alarm request once storage permission is granted.
     * The pending pair is stored first because the request may finish later in
     * onRequestPermissionsResult. When permission is already granted, the action runs at once and
     * the pair is cleared.
     */
    private void requestStoragePermission(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = position;
        // Without permission, a rationale dialog comes before the request when the system says one
        // should be shown. Otherwise the request is sent directly with the same request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener, so it branches on which. The
                        // positive button sends the request; the negative one and anything else
                        // drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio43548.this.pendingPermissionRequest = -1;
                                Audio43548.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio43548.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio43548.this.pendingPermissionRequest);
                                break;
                            default:
                                Audio43548.this.pendingPermissionRequest = -1;
                                Audio43548.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio43548.this.pendingPermissionRequest = -1;
                        Audio43548.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to ringtone types: 1 is the ringtone, 2 the notification sound and
            // 3 the alarm sound.
            switch (requestCode) {
                case 1:
                    this.setRingtoneOrAlarm(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtoneOrAlarm(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtoneOrAlarm(position, RingtoneManager.TYPE_ALARM);
            }

            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * The same click listener serves both OK and Cancel, so callers branch on which. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Uses pendingTrackIndex as the row to act on. The pending pair is cleared after every
     * result, including codes passed on to super.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted code 1, 2 or 3 acts on pendingTrackIndex, while a denial or an empty result
        // does nothing. Example: code 3 granted with pendingTrackIndex 4 sets row 4 as the alarm
        // sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrAlarm(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrAlarm(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOrAlarm(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow settings writes. OK opens the system write-settings screen for this
     * app, and any other answer drops the pending pair.
     */
    private void requestWriteSettings(int requestCode, int position) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio43548.this.pendingPermissionRequest = -1;
                        Audio43548.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri opens the settings page of this app, and request code 50
                        // is the one onActivityResult waits for.
                        intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.telretra.wahiliaudiobible"));
                        Audio43548.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio43548.this.pendingPermissionRequest = -1;
                        Audio43548.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                Audio43548.this.pendingPermissionRequest = -1;
                Audio43548.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Settings write access is checked at runtime only on API 23 (M) and later; older versions
     * count as writable.
     */
    private boolean canWriteSettings() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true; }

    /**
     * Receives a fetch result and clears the pending fetch, then posts the dialog switch to the UI
     * thread so that the method can be called off that thread.
     */
    void showTrackInfo(final AudioItem requestTrack, final MetadataInfo result) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                public final void run() {
                    Audio43548.this.removeDialog(3);
                    if (result != null && result != MetadataInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A result counts only if it is non-null and not the MetadataInfo.empty()
                        // instance, compared by reference. The title then gets the track title,
                        // two line separators and the song title when there is one. Example: Psalm
                        // 23 with song Morning reading becomes Psalm 23, a blank line, and Morning
                        // reading.
                        if (result.getSongTitle().length() > 0) {
                            Audio43548.this.trackInfoTitle = requestTrack.title + newLine + newLine + result.getSongTitle();
                        } else {
                            Audio43548.this.trackInfoTitle = requestTrack.title;
                        }

                        // The stream-status section joins the online or offline status, the
                        // current and unique listeners, the peak, the maximum and the bitrate,
                        // with line separators between them.
                        Audio43548.this.trackInfoShoutcast = Audio43548.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + Audio43548.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine + Audio43548.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine + Audio43548.this.getString(R.string.metadata_max_listeners, result.maxListeners) + newLine + Audio43548.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio43548.this.trackInfoTitle = requestTrack.title;
                        Audio43548.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections.
                    Audio43548.this.trackInfoArtist = "";
                    Audio43548.this.trackInfoAlbum = "";
                    Audio43548.this.trackInfoYear = "";
                    Audio43548.this.trackInfoDescription = requestTrack.description;
                    Audio43548.this.trackInfoScrollY = 0;
                    Audio43548.this.showingTrackInfo = true;
                    Audio43548.this.showDialog(2);
                    Audio43548.this.isNewTrackInfo(requestTrack.uri);
                }
            });
        }

    }

    /**
     * True for a non-null uri other than the last one whose metadata came back empty.
     */
    private boolean isNewTrackInfo(String uri) { return uri != null && !uri.equals(this.lastBadHtml); }

    /**
     * Creates the two managed dialogs: id 2 shows track info and id 3 is the progress dialog shown
     * during a fetch. Other ids go to the base class.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio43548.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        Audio43548.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a fetch is running, cancelling the progress dialog cancels the fetch,
                // clears the pending track and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio43548.this.pendingTask != null) {
                            Audio43548.this.pendingTask.cancel(true);
                            Audio43548.this.pendingTask = null;
                            Audio43548.this.pendingTrack = null;
                            Audio43548.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the stored texts, or, for dialog 3, starts the fetch for pendingTrack.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown only when its text is non-empty and removed from layout
            // otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted Runnable, after the
                        // dialog has laid out its text. It is restored only when a description is
                        // shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, Audio43548.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch by track kind. Live streams use MetadataFetchTask unless their uri
            // last failed, assets use LocalTrackInfoTask on an asset file descriptor, and other
            // tracks use RemoteTrackInfoTask with the uri.
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                boolean isLiveStream = track.type.isLiveStream();
                // A live stream whose uri matches lastBadHtml is shown with empty info at once
                // instead of being fetched again.
                if (isLiveStream) {
                    if (this.isNewTrackInfo(track.uri)) {
                        this.pendingTrack = track;
                        Audio43548.ShoutcastInfoListener listener = new Audio43548.ShoutcastInfoListener(track);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.pendingTask = task;
                        task.execute(track.uri);
                    } else {
                        this.showTrackInfo(track, MetadataInfo.empty());
                    }
                } else {
                    this.pendingTrack = track;
                    Audio43548.TrackInfoListener listener = new Audio43548.TrackInfoListener(track);
                    if (track.isAsset()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        this.pendingTask = task;

                        try {
                            String filePath = track.uri;
                            // A screen recreated with this dialog may have no list yet.
                            String dir = this.playlist != null ? this.playlist.folder : null;
                            // Asset paths get the list's folder as a prefix when it is set.
                            // Example: folder audio and uri gen1.mp3 open audio/gen1.mp3.
                            if (dir != null && !"".equals(dir)) {
                                filePath = dir + "/" + filePath;
                            }

                            task.execute(this.getAssets().openFd(filePath));
                        } catch (IOException exception) {
                            // An asset that cannot be opened clears the pending fetch and shows
                            // the info with empty metadata.
                            exception.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrack = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    public final void run() {
                                        Audio43548.this.showTrackInfo(track, MetadataInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(track.uri);
                    }
                }

            } else {
                // With no pending track, the progress dialog is removed in a posted Runnable
                // outside this prepare call.
                if (this.uiHandler != null) {
                    this.uiHandler.post(new Runnable() {
                        public final void run() {
                            Audio43548.this.removeDialog(3);
                        }
                    });
                }

            }
        }
    }

    /**
     * Resumes the chain from settings to storage after the write-settings screen (request code
     * 50). If writing is now allowed and a request is pending, storage permission is requested
     * next; otherwise the pending pair is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        // PHONE_TYPE_NONE marks a device without telephony.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order: mounted external storage, a list, a valid row, a non-live track, and phone
     * service for ringtones. It shows a toast at the first failure and otherwise starts
     * SetRingtoneService with the item, the list folder and the type.
     */
    private void setRingtoneOrAlarm(int position, int type) {
        if (Audio43548.isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds need no phone service; only the ringtone
                        // type is refused on devices without it.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telretra.wahiliaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.telretra.wahiliaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.telretra.wahiliaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Label for the three RingtoneManager types used here; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The string mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() { return "mounted".equals(Environment.getExternalStorageState()); }

    /**
     * Builds share text for one item inside the listening_to string. The title is followed by any
     * known artist, album and year, comma-separated in parentheses, then by the uri for url items.
     * An item without a title uses its uri instead.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album and year 2001 give Song (A, 2001). With
                // none of the three known, the title stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if (haveArtist) {
                        sb.append(artist);
                        if (haveAlbum) {
                            sb.append(", ").append(album);
                            if (haveYear) {
                                sb.append(", ").append(year);
                            }
                        } else if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveAlbum) {
                        sb.append(album);
                        if (haveYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }

                    sb.append(")");
                    title = sb.toString();
                }

                // For url items the uri follows the text after a space.
                if (audioItem.isUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }

                text = title;
            } else {
                String itemPath = audioItem.uri;
                if (itemPath != null && itemPath.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Routes control taps by view id. Play, pause and stop need the bound service. Previous and
     * next move the service when it plays this list and otherwise only the local list's index. The
     * two indicators cycle their modes.
     */
    public void onClick(View view) {
        int id = 0;
        if (view != null) {
            id = view.getId();
            // Play hands the list to the service and sends the list's current index, or 0 when
            // there is no list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.telretra.wahiliaudiobible.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is not on this list, previous only moves the list's index and
                // redraws the rows; no audio starts.
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, naming
                // the new mode in a toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Without a menu item yet, startProgressWhenReady records the request so onCreateOptionsMenu
     * starts it later. The flag is also saved across restarts.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view marks the refresh as running, and the pending
        // flag is cleared because the request is now met.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Collapses the refresh item when there is one and always clears the pending flag, so a later
     * menu build does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause button in line with the service. It does
     * nothing when the layout has no seek bar. It shows live values when the service plays this
     * list, and otherwise resets everything to the idle state.
     */
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call, since onStop clears the cached reference.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced from the service only when there is no cached title
                    // view, or when the status is empty or the no_track string. An error or other
                    // message set earlier therefore stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    position = this.audioService.getDuration();
                    if (position != -1) {
                        this.setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    // The position poll starts only while the service is playing, and it stops
                    // itself once playback ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is playing; the time label
                // follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (Audio43548.this.audioService != null) {
                                if (Audio43548.this.isPlaylistActive()) {
                                    Audio43548.this.audioService.seekTo(progress);
                                }

                                Audio43548.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle state: seeking is disabled at position 0, play is shown, both times read
                // 0:00, the title is no_track, the blink is stopped and the rows are redrawn.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Asks the manager to load the list from Audio43548_playlist.json with the given maximum age.
     * The answer comes back as PLAYLIST_LOADED, as PLAYLIST_NOT_LOADED (which starts an expansion)
     * or as ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.action.LOAD", null, this, Audio43548_PlaylistManager.class);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.FILENAME", "Audio43548_playlist.json");
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Hands the current list to the manager through its static field, then starts the SAVE action
     * for the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.action.SAVE", null, this, Audio43548_PlaylistManager.class);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.FILENAME", "Audio43548_playlist.json");
        Audio43548_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Pause shows only while playing this playlist. Exactly one of play and pause is visible,
     * and the other is removed from layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing alone is not enough here: a service playing another list leaves the play button
        // shown on this screen.
        boolean playlistActive = false;
        if (isPlaying &&
                this.isPlaylistActive()) {
            playlistActive = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (playlistActive) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playlistActive) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The shuffle indicator shows the shuffle icon in the accent color for SEQUENTIAL and for any
     * unknown mode. SHUFFLE keeps the current icon and switches it to normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * The repeat indicator uses the repeat-one icon for ONE_TRACK and the plain repeat icon
     * otherwise. OFF is drawn in the accent color, and the two active modes in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter call replaces the first, so ALL_TRACKS ends up in
                // normalColor.
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * statusText is updated even when the view is missing, so the saved text and the no_track
     * comparisons stay current.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Stops the blink handler and leaves the time label visible.
     */
    private void stopBlink() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCacheFileValid(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Points the service at the new playlist, carrying over the current track and player state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. When the service holds no list, the new
        // list is simply set.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service's list no longer matches this screen's old list, the new list
                // takes over only if it isSame as the service's. Otherwise the method returns and
                // the service keeps its list.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept if its item at that index is the service's
                    // current item. Otherwise the current item is looked up in the new list by
                    // indexOf and then by uri. Example: a current item no longer at index 4 of the
                    // service list but found at index 5 of the new list gives 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1, or one past the end, leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                } else {
                    // The same tracks in the same order: the service's index holds as it is.
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }

                // The service's player state is copied so that the new list reports the same
                // state.
                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected void onUserLeaveHint() {
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache record of every track with the files on disk and, when the service is
     * bound, with what it is playing. It runs on a background thread, reads the activity's fields,
     * and returns true if any record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio43548 activity;

        CacheUpdateTask() {
        }

        protected final Object doInBackground(Object[] param) {
            boolean result = false;
            // Without a list or a cache service there is nothing to check, and the result is
            // false.
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                return false;
            } else {
                boolean storageAvailable = NetworkHelper.isStorageAvailable();
                boolean downloadsAllowed = NetworkHelper.isOnline();
                if (this.activity.audioService != null) {
                    // When the service plays another list, currentTrack is AudioItem.empty(), so
                    // no track of this list counts as current.
                    boolean currentPlaylistIsActive = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = currentPlaylistIsActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = this.activity.playlist.size();

                    // isCancelled is checked before each track, so the cancel from onStop ends the
                    // pass early.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String trackFrom = track.uri;
                            boolean trackIsCurrent = track.isSameAs(currentTrack);

                            boolean cacheFileExists;
                            CacheItem cacheItem;
                            if (this.activity.cacheService.hasFile(trackFrom)) {
                                cacheItem = this.activity.cacheService.getItem(trackFrom);
                                // A flagged record whose file is missing, or whose storage is
                                // unavailable, loses its flag. A DOWNLOADED record without the
                                // flag gains it when the file exists and drops to NONE when it
                                // does not. Example: a DOWNLOADED track whose file was deleted
                                // becomes NONE, and the rows are redrawn.
                                if (cacheItem.flag) {
                                    cacheFileExists = false;
                                    if (storageAvailable && this.activity.isCacheFileValid(cacheItem.fileName)) {
                                        cacheFileExists = true;
                                    }

                                    if (!cacheFileExists) {
                                        this.activity.cacheService.setFlag(trackFrom, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheFileExists = false;
                                    if (storageAvailable && this.activity.isCacheFileValid(cacheItem.fileName)) {
                                        cacheFileExists = true;
                                    }

                                    if (cacheFileExists) {
                                        this.activity.cacheService.setFlag(trackFrom, true);
                                    } else {
                                        this.activity.cacheService.setState(trackFrom, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only when downloadsAllowed is
                                // set. A PLAYING or STREAMING mark on any track the service is not
                                // playing for this playlist is reset to STOPPED.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylistIsActive || !trackIsCurrent)) {
                                    this.activity.cacheService.setState(trackFrom, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player, even when hasFile found no record for it.
                            if (currentPlaylistIsActive && trackIsCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(trackFrom, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(trackFrom, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(trackFrom, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, and the play marks are left
                    // alone.
                    int trackCount = this.activity.playlist.size();

                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String trackFrom = track.uri;
                            if (this.activity.cacheService.hasFile(trackFrom)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(trackFrom);
                                boolean cacheFileExists;
                                if (cacheItem.flag) {
                                    cacheFileExists = false;
                                    if (storageAvailable && this.activity.isCacheFileValid(cacheItem.fileName)) {
                                        cacheFileExists = true;
                                    }

                                    if (!cacheFileExists) {
                                        this.activity.cacheService.setFlag(trackFrom, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cacheFileExists = false;
                                    if (storageAvailable && this.activity.isCacheFileValid(cacheItem.fileName)) {
                                        cacheFileExists = true;
                                    }

                                    if (cacheFileExists) {
                                        this.activity.cacheService.setFlag(trackFrom, true);
                                    } else {
                                        this.activity.cacheService.setState(trackFrom, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }

                return result;
            }
        }

        /**
         * The Boolean from doInBackground decides whether the rows are redrawn; a cancelled task
         * redraws nothing.
         */
        protected final void onPostExecute(Object param) {
            boolean updateList = ((Boolean) param).booleanValue();
            if (!this.isCancelled() && updateList && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telretra.wahiliaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telretra.wahiliaudiobible.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces this screen's list, keeps
     * the saved modes and is synced to the service. A list that could not be loaded triggers an
     * expansion, and an error while expanding stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean needsPlaylistUpdate;
            Playlist managerPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the list is replaced. It is true when the service has no
                // list or holds one that isSame as the old list, so the service follows this
                // screen's list only if it was already on it or had none.
                needsPlaylistUpdate = Audio43548.this.audioService != null && (Audio43548.this.audioService.getPlaylist() == null ||
                                Audio43548.this.audioService.getPlaylist().isSame(Audio43548.this.playlist));
                repeatMode = Audio43548.this.getRepeatMode();
                shuffleMode = Audio43548.this.getShuffleMode();
                managerPlaylist = Audio43548_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio43548.this.playlist = managerPlaylist;
                    Audio43548.this.playlist.repeatMode = repeatMode;
                    Audio43548.this.playlist.shuffleMode = shuffleMode;
                    Audio43548.this.syncServicePlaylist(Audio43548.this.playlist);
                    Audio43548.this.refreshAdapter();
                    Audio43548.this.updateShuffleIndicator(Audio43548.this.getShuffleMode());
                    Audio43548.this.updateRepeatIndicator(Audio43548.this.getRepeatMode());
                    // A loaded list is saved again and the controls are refreshed, with the blink
                    // resumed when the service is paused on it.
                    Audio43548.this.savePlaylist();
                    if (needsPlaylistUpdate) {
                        Audio43548.this.audioService.setPlaylist(Audio43548.this.playlist);
                        Audio43548.this.audioService.retryCount = 0;
                    }

                    Audio43548.this.refreshPlayerUi();
                    if (Audio43548.this.audioService != null) {
                        if (Audio43548.this.isPlaylistActive() && Audio43548.this.audioService.getState() == AudioService.State.Paused) {
                            if (Audio43548.this.blinkHandler != null) {
                                Audio43548.this.blinkHandler.start();
                            }
                        }
                    }
                }
            } else if ("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from the resources.
                Audio43548.this.expandPlaylist();
            } else if ("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded list is applied like a loaded one, but it is not saved again here
                // and the controls are not refreshed.
                needsPlaylistUpdate = Audio43548.this.audioService != null && (Audio43548.this.audioService.getPlaylist() == null ||
                                Audio43548.this.audioService.getPlaylist().isSame(Audio43548.this.playlist));
                repeatMode = Audio43548.this.getRepeatMode();
                shuffleMode = Audio43548.this.getShuffleMode();
                managerPlaylist = Audio43548_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    Audio43548.this.playlist = managerPlaylist;
                    Audio43548.this.playlist.repeatMode = repeatMode;
                    Audio43548.this.playlist.shuffleMode = shuffleMode;
                    Audio43548.this.syncServicePlaylist(Audio43548.this.playlist);
                    Audio43548.this.refreshAdapter();
                    Audio43548.this.updateShuffleIndicator(Audio43548.this.getShuffleMode());
                    Audio43548.this.updateRepeatIndicator(Audio43548.this.getRepeatMode());
                    if (needsPlaylistUpdate) {
                        Audio43548.this.audioService.setPlaylist(Audio43548.this.playlist);
                        Audio43548.this.audioService.retryCount = 0;
                    }
                }

                // The animation stops even when the manager had no list to give.
                Audio43548.this.stopRefreshAnimation();
            } else if ("com.telretra.wahiliaudiobible.Audio43548.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    // Save and load errors are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio43548.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Updates the controls from the service's broadcasts, ignoring all of them unless the service
     * is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio43548.this.isPlaylistActive()) {
                if ("com.telretra.wahiliaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.STATE");
                    intent.getIntExtra("com.telretra.wahiliaudiobible.extra.PLAYER_TYPE", 0);
                    // The state extra must name an AudioService.State constant; a missing or
                    // unknown name makes valueOf throw.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                        // Preparing shows the new title and the pause button and resets the
                        // position before any audio starts.
                        case Preparing:
                            if (Audio43548.this.audioService != null) {
                                Audio43548.this.setTrackTitle(Audio43548.this.audioService.getNowPlayingText());
                            }

                            Audio43548.this.updatePlayPauseButtons(true);
                            Audio43548.this.stopBlink();
                            if (Audio43548.this.seekBar != null) {
                                Audio43548.this.seekBar.setProgress(0);
                            }

                            Audio43548.this.setCurrentTimeText("0:00");
                            break;
                        // Playing refreshes the whole player UI, which also starts the position
                        // poll.
                        case Playing:
                            Audio43548.this.refreshPlayerUi();
                            Audio43548.this.updatePlayPauseButtons(true);
                            Audio43548.this.stopBlink();
                            break;
                        // Stopped resets the position and shows play, and a title other than
                        // no_track is blanked.
                        case Stopped:
                            if (Audio43548.this.seekBar == null) {
                                Audio43548.this.seekBar = (SeekBar) Audio43548.this.findViewById(R.id.seekbar);
                            }

                            if (Audio43548.this.seekBar != null) {
                                Audio43548.this.seekBar.setProgress(0);
                            }

                            Audio43548.this.setCurrentTimeText("0:00");
                            Audio43548.this.updatePlayPauseButtons(false);
                            Audio43548.this.stopBlink();
                            if (Audio43548.this.statusText != null && !Audio43548.this.statusText.equals(Audio43548.this.getString(R.string.no_track))) {
                                Audio43548.this.setTrackTitle("");
                            }
                            break;

                        // Paused shows play and starts the time blink.
                        case Paused:
                            Audio43548.this.updatePlayPauseButtons(false);
                            if (Audio43548.this.blinkHandler != null) {
                                Audio43548.this.blinkHandler.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio43548.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telretra.wahiliaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent.
                    if (Audio43548.this.seekBar != null) {
                        int position = intent.getIntExtra("com.telretra.wahiliaudiobible.extra.SEEK_POSITION", 0);
                        Audio43548.this.seekBar.setProgress(position);
                        Audio43548.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.telretra.wahiliaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty one is blanked when the service
                    // is stopped and the current title is not no_track.
                    String nowPlayingText = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio43548.this.audioService != null && Audio43548.this.audioService.getState() == AudioService.State.Stopped) {
                            if (Audio43548.this.statusText != null && !Audio43548.this.statusText.equals(Audio43548.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = Audio43548.this.getString(R.string.no_track);
                    }

                    Audio43548.this.setTrackTitle(nowPlayingText);
                } else if ("com.telretra.wahiliaudiobible.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Audio43548.this.setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Delivers a live-stream metadata result. A result for a track other than the pending one is
     * dropped and the progress dialog removed. Otherwise the uri is stored in lastBadHtml when the
     * result is empty, lastBadHtml is cleared when it is not, and the info is shown.
     */
    public final class ShoutcastInfoListener implements PlaylistLoadTask.Listener {
        private final AudioItem track;

        ShoutcastInfoListener(AudioItem audioItem) {
            this.track = audioItem;
        }

        public final void onResult(MetadataInfo metadata) {
            // A null pendingTrack counts as a match, so the result is still shown.
            if (Audio43548.this.pendingTrack != null && !Audio43548.this.pendingTrack.uri.equals(this.track.uri)) {
                Audio43548.this.pendingTrack = null;
                if (Audio43548.this.uiHandler != null) {
                    Audio43548.this.uiHandler.post(new Runnable() {
                        public final void run() {
                            Audio43548.this.removeDialog(3);
                        }
                    });
                }
            } else {
                if (metadata != MetadataInfo.empty()) {
                    Audio43548.this.lastBadHtml = null;
                } else {
                    Audio43548.this.lastBadHtml = this.track.uri;
                }

                Audio43548.this.showTrackInfo(this.track, metadata);
            }

        }
    }

    /**
     * Delivers a non-stream info result with the same stale-result check as the live-stream
     * listener, but without touching lastBadHtml.
     */
    public final class TrackInfoListener implements PlaylistLoadTask.Listener {
        private final AudioItem track;

        TrackInfoListener(AudioItem audioItem) {
            this.track = audioItem;
        }

        public final void onResult(MetadataInfo metadata) {
            if (Audio43548.this.pendingTrack != null && !Audio43548.this.pendingTrack.uri.equals(this.track.uri)) {
                Audio43548.this.pendingTrack = null;
                if (Audio43548.this.uiHandler != null) {
                    Audio43548.this.uiHandler.post(new Runnable() {
                        public final void run() {
                            Audio43548.this.removeDialog(3);
                        }
                    });
                }
            } else {
                Audio43548.this.showTrackInfo(this.track, metadata);
            }
        }
    }
}
