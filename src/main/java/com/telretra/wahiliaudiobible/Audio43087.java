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
 * The activity is its own listener three times over: onCreate registers it on every control
 * button, and refreshPlaylistAdapter passes it to AudioListAdapter for row clicks and row long
 * clicks, which lead to onRowClick and onCreateRowContextMenu.
 */
public class Audio43087 extends
        AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.RowClickListener,
        AudioListAdapter.RowLongClickListener {
    /**
     * The alarm, notification and ringtone flags start false in the constructor and are not set
     * anywhere else here, so onCreateRowContextMenu leaves out those entries and the matching
     * branches of onContextItemSelected skip their work.
     */
    private boolean alarmMenuEnabled;
    /**
     * Drives the blinking of the elapsed-time label while playback is paused; startBlink and
     * stopBlink are the only callers of its start and stop.
     */
    private BlinkHandler blinker;
    /**
     * The visibility the next blink tick applies; each tick applies it and then flips it, so the
     * label alternates between shown and hidden.
     */
    private boolean blinkVisible;
    /**
     * Set just before bindService for the audio connection so onStart does not bind a second time
     * while a connection is still pending; the connection callback does not clear it, only onStop
     * does, together with serviceBound.
     */
    private boolean bindingInProgress;
    protected LinearLayoutManager layoutManager;
    /**
     * True from the cache connection's onServiceConnected until onStop unbinds or the connection
     * drops; onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    /**
     * The record check started each time the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Row to play once both the playlist and the service are ready, read from the AutoPlayTrack
     * launch extra; -1 means none, and whichever of onServiceConnected or refreshPlaylistAdapter
     * plays it resets it to -1.
     */
    private int autoPlayTrackIndex;
    /**
     * Connection to AudioService; its onServiceConnected reconciles the activity's playlist with
     * the one the service holds.
     */
    private ServiceConnection audioConnection;
    /**
     * The view inflated for the track info dialog (id 2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Whether the track list has to go through the playlist manager (load, expand, save) rather
     * than being built directly; it is saved in the instance state and checked again in onRestart
     * and onStop.
     */
    private boolean playlistExpandable;
    private boolean serviceBound;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are present;
     * onCreate resets it to false and both consumers clear it after use.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the activity is about to be recreated for a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    /**
     * The refresh action, whose action view is expanded as a progress indicator; it stays null
     * while the options menu does not exist or the refresh entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
     * it once refreshMenuItem is found, and it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it becomes true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel listeners clear it, and
     * it is restored from the instance state so the dialog content survives recreation.
     */
    boolean showingTrackInfo;
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    /**
     * The pending set-as-sound request while a permission dialog or the system settings screen is
     * open: 1 ringtone, 2 notification, 3 alarm, -1 none; the same number is used as the
     * permission request code.
     */
    private int pendingRequestCode;
    /**
     * The row index that goes with pendingRequestCode, or -1; both are reset together in every
     * path that finishes or abandons the request.
     */
    private int pendingTrackIndex;
    /**
     * Last primary swatch colour reported for the toolbar, also used as the background of the
     * music controls bar.
     */
    private int swatchColor;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * The activity's track list; onServiceConnected may replace it with the service's own instance
     * when the two are isSame, so index and state changes made by the service are then visible
     * here.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether the title still needs filling, and saved in the
     * instance state.
     */
    private String statusText;
    /**
     * A single toast reused by showToast so a new message replaces the shown one instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Colour for the main controls and labels; the constructor's start value is overwritten by
     * applyThemeColors from onCreate onward.
     */
    private int primaryTint;
    private int secondaryTint;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheApi loadTask;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * and onPrepareDialog post dialog work through it.
     */
    private final Handler handler;
    /**
     * Refreshes the seek bar and elapsed time from the service once a second, but re-posts itself
     * only while the service is still playing.
     */
    private Runnable progressUpdater;
    /**
     * The track whose details are being fetched for the progress dialog (id 3); it is stored
     * before showDialog(3) and cleared when the result arrives, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running detail fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    PlaylistLoadTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch came back empty; hasNewHtml refuses that
     * URI, so the next request for the same stream skips the network and shows the bare details.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation;
    private LocalBroadcastManager broadcastManager;
    /**
     * The track info dialog's texts; showTrackInfo fills them, onPrepareDialog shows them, and
     * they round-trip through the instance state with the scroll offset below.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Static, so one value is shared by every instance of the activity.
     */
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Label resource index used for the fallback share text; -1 until onCreate fills in the
     * default from AudioLabelHelper.
     */
    int listTitleIndex;

    /**
     * Sets the sentinel values (-1 for no index or request, STREAM player type) and builds the
     * four callbacks the activity reuses: both service connections, the blink tick and the
     * progress updater.
     */
    public Audio43087() {
        this.listTitleIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryTint = -536870913;
        this.secondaryTint = -536870913;
        this.serviceBound = false;
        this.bindingInProgress = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
        // On connection the activity's and the service's playlists are reconciled: a non-empty
        // service list that isSame as ours replaces ours so both refer to one object; an empty or
        // missing service list is replaced by ours; a non-empty service list of some other
        // playlist is left alone, which makes isPlaylistActive false until a track is played from
        // here.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                // The service instance comes through the binder's serviceRef; its get may yield
                // null, which the checks below tolerate.
                audioService = (AudioService) ((CacheBinder) service).serviceRef.get();
                serviceBound = true;
                // Runs before the playlists are reconciled, so the controls first reflect whatever
                // the service held at bind time; the receivers refresh them again as state
                // broadcasts arrive.
                updatePlaybackUi();
                if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                    startBlink();
                }
                // Without a local playlist (for example while the playlist manager is still
                // loading) nothing is pushed; PlaylistManagerReceiver hands the playlist over
                // later.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio43087.this.playlist.isSame(servicePlaylist)) {
                            Audio43087.this.playlist = servicePlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            final AudioListAdapter adapter = (AudioListAdapter) Audio43087.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Our playlist goes to the service with the retry counter reset and
                        // auto-play off, the same three steps used before every play request in
                        // this class.
                        audioService.setPlaylist(Audio43087.this.playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A launch-requested row wins over the generic pending start; both markers are
                    // cleared so a later reconnection does not start playback again.
                    if (autoPlayTrackIndex >= 0) {
                        playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        startPlaybackPending = false;
                    } else if (startPlaybackPending) {
                        playTrackAt(0);
                        startPlaybackPending = false;
                    }
                }
                // The indicators are refreshed only now because the resolve methods can fall back
                // to the service's modes.
                updateShuffleIndicator(resolveShuffleMode());
                updateRepeatIndicator(resolveRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy, so
                // code guarded by audioService != null can still reach the old instance.
                serviceBound = false;
            }
        };
        // Connection to the cache service; once connected it points the service at its record
        // files and starts a CacheSyncTask that walks the playlist.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName className, final IBinder service) {
                cacheService = (AudioCacheService) ((CacheBinder) service).serviceRef.get();
                cacheBound = true;
                // The cache service is told which record file to use and asked to merge this
                // screen's own record file into it before any check runs.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.requestMerge("Audio43087_cache.dat");
                // The records are checked against the files and the player once the cache is
                // reachable; onStop cancels the check.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio43087.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                cacheBound = false;
                // The connection loss also drops loadTask.
                loadTask = null;
            }
        };
        // Each tick of the blinker flips the elapsed-time label: with blinkVisible false it hides
        // the label and sets the flag true, and the next tick shows it again and sets it false.
        this.blinker = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                // Ticks before the label has been looked up do nothing and leave blinkVisible
                // unchanged.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Runs on the seek bar's thread through postDelayed and reads the position straight from
        // the service.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Once onStop nulls seekBar, the next scheduled tick returns here and the chain
                // ends.
                if (audioService == null || seekBar == null) {
                    return;
                }
                final int position = audioService.getPosition();
                // A position of -1 means the service has none, so the label shows 0:00 instead of
                // a formatted negative time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Rescheduling depends on isPlaying, so pausing or stopping ends the chain after
                // one more tick, and updatePlaybackUi starts a new one.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * The parent counts as reachable according to the shared checker, queried with this activity
     * and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio43087.reachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio43087_activity_title);
    }

    /**
     * Called by the base class to inflate audio_main, which holds the recycler, the controls stub
     * and the ad container.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: views must exist before the saved state is applied (setTrackTitle needs
     * the title view), and the adapter and scroll position are set only after a playlist exists,
     * either built here or delivered later by the playlist manager.
     */
    @Override
    public void onCreate(final Bundle sis) {
        super.onCreate(sis);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio43087_activity_title);
        // The music controls are a ViewStub inflated on demand; when the layout lacks the stub,
        // the buttons below are simply not found and each listener registration is skipped.
        final ViewStub musicControlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id set in its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            final View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                // The layout could not be inflated
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Ensure button references are set after inflation
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The recycler is required: unlike the buttons it is used without a null check here and in
        // later handlers.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // The field starts at -1, so onCreate fills it with the default label once.
        if (this.listTitleIndex == -1) {
            this.listTitleIndex = AudioLabelHelper.getDefaultLabelId(this);
        }
        // Becomes true when a track info dialog was showing or a detail fetch was pending before
        // recreation; it then forces a fresh playlist load below.
        boolean needsUpdateCheck = false;
        // Every saved field is restored only when recreating; a first launch keeps the
        // constructor's defaults.
        if (sis != null) {
            this.showingTrackInfo = sis.getBoolean("ShowingTrackInfo");
            needsUpdateCheck = this.showingTrackInfo;
            this.lastBadHtml = sis.getString("LastBad7Html");
            this.trackInfoItem = sis.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                needsUpdateCheck = true;
            }
            this.trackInfoTitle = sis.getString("TrackInfoTitle");
            this.trackInfoAlbum = sis.getString("TrackInfoAlbum");
            this.trackInfoArtist = sis.getString("TrackInfoArtist");
            this.trackInfoYear = sis.getString("TrackInfoYear");
            this.trackInfoShoutcast = sis.getString("TrackInfoShoutcast");
            this.trackInfoDescription = sis.getString("TrackInfoDescription");
            this.trackInfoScrollY = sis.getInt("TrackInfoScrollY", 0);
            this.statusText = sis.getString("StatusText");
            // The saved title is shown right away, before the service has connected.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = sis.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = sis.getBoolean("NeedRefreshAction");
            this.playlistExpandable = sis.getBoolean("PlaylistIsExpandable");
        }
        final Intent startIntent = this.getIntent();
        // A recreated screen has its launch intent again; its track was already asked for.
        if (startIntent != null && sis == null) {
            this.autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.startPlaybackPending = false;
        // Only when the playlist manager is neither loading nor expanding does onCreate decide how
        // to obtain the list; otherwise a result is already on its way and will arrive as a
        // broadcast.
        if (!Audio43087_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio43087_track_types, R.array.Audio43087_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A stored playlist up to one day old is accepted.
                final long maxAgeMilliseconds = (this.showingTrackInfo || needsUpdateCheck) ? 0L : AlarmManager.INTERVAL_DAY;
                this.loadPlaylist(maxAgeMilliseconds);
            } else {
                // Non-expandable lists are built synchronously from the four track arrays with the
                // same playlist id used by startPlaylistExpand, automatic advance and the user's
                // stored shuffle and repeat modes.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio43087/playlist_0";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio43087_track_files, R.array.Audio43087_track_titles, R.array.Audio43087_track_descriptions, R.array.Audio43087_track_types);
                tracks.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                tracks.shuffleMode = this.resolveShuffleMode();
                tracks.repeatMode = this.resolveRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                this.playlist = tracks.build();
                // With a playlist in hand the adapter can be created now; the service may not be
                // bound yet, in which case any pending auto-play waits for onServiceConnected.
                this.refreshPlaylistAdapter();
            }
        } else {
            // While the manager is busy, a fresh launch still works out whether the list is
            // expandable so the refresh action is offered; a recreation keeps the restored values.
            if (sis == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio43087_track_types, R.array.Audio43087_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion in progress shows the refresh spinner, or marks it to start once the
            // menu exists.
            if (Audio43087_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the tint from the toolbar theme instead of a swatch.
        this.applyThemeColors(-1);
    }

    /**
     * Works out primaryTint, either from the toolbar theme when the argument is -1 or from the
     * given swatch colour, derives secondaryTint from it, then paints the controls; with -1 and no
     * toolbar theme, primaryTint keeps whatever value it had.
     */
    private void applyThemeColors(final int primarySwatchColor) {
        if (primarySwatchColor == -1) {
            final int toolbar_theme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                final Context toolbarThemedContext = ThemeHelper.createThemedContext(this, toolbar_theme);
                primaryTint = ThemeHelper.getPrimaryTint(toolbarThemedContext);
            }
        } else {
            primaryTint = primarySwatchColor;
        }
        // secondaryTint starts equal to primaryTint and is replaced by the theme's secondary
        // colour only when a toolbar theme exists.
        secondaryTint = primaryTint;
        final int toolbar_theme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            Context toolbarThemedContext = ThemeHelper.createThemedContext(this, toolbar_theme);
            secondaryTint = ThemeHelper.getSecondaryTint(toolbarThemedContext, primaryTint);
        }

        // Play, pause, previous, next and both time labels take the primary tint; the shuffle and
        // repeat indicators below take the secondary one, and updateShuffleIndicator and
        // updateRepeatIndicator switch them to primary when their mode is on.
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView track_title = (TextView) this.findViewById(R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(primaryTint);
        }
        final TextView time_current = (TextView) this.findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(primaryTint);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView time_total = (TextView) this.findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(primaryTint);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int primarySwatchColor, final int toolbarSwatchColor) {
        // The controls background changes only for a real swatch; the tints are applied in every
        // case, so a -1 toolbar swatch reverts them to the theme colours.
        if (primarySwatchColor != -1) {
            swatchColor = primarySwatchColor;
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(toolbarSwatchColor);
    }

    private static String getEventName() {
        return "audio_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so a preference change made elsewhere is picked up.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The two flags together keep each start from stacking a second bind on the same
        // connection.
        if (!this.serviceBound && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // The bind intent carries the START action and player type 0.
            final Intent startIntent = new Intent("com.telretra.wahiliaudiobible.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when missing; onStop unregisters and nulls
        // all three, so each visible period registers them exactly once.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telretra.wahiliaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.telretra.wahiliaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telretra.wahiliaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.telretra.wahiliaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.telretra.wahiliaudiobible.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telretra.wahiliaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telretra.wahiliaudiobible.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state (no track, times 0:00);
        // onServiceConnected refreshes it again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // After coming back from the stopped state an expandable list is refreshed according to
        // the manager's stored status: EXPANDED triggers a new expansion, SAVED a load that
        // accepts a file up to a day old, and any other status leaves the list as it is.
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio43087_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playlist state are written each time the screen leaves the
        // foreground, so restoreListPosition can bring the list back after a restart.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is written back only when the manager is not already saving or expanding, so
        // this save does not overlap a write already in progress.
        if (this.playlistExpandable && !Audio43087_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is undone too.
        if (this.serviceBound || this.bindingInProgress) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindingInProgress = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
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
        // The cached title view and seek bar are dropped; setTrackTitle and updatePlaybackUi look
        // them up again, and the null seekBar also stops the progress updater on its next tick.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A detail fetch still running is cancelled so it cannot call back into a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change before the base class builds its
        // retained object.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle sis) {
        super.onSaveInstanceState(sis);
        // The pending item is saved only when a fetch is under way; onCreate treats its presence
        // as a reason to reload the playlist.
        if (this.trackInfoItem != null) {
            sis.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        sis.putString("LastBad7Html", this.lastBadHtml);
        sis.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the key is not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                sis.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        sis.putString("TrackInfoTitle", this.trackInfoTitle);
        sis.putString("TrackInfoAlbum", this.trackInfoAlbum);
        sis.putString("TrackInfoArtist", this.trackInfoArtist);
        sis.putString("TrackInfoYear", this.trackInfoYear);
        sis.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        sis.putString("TrackInfoDescription", this.trackInfoDescription);
        sis.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        sis.putBoolean("NeedRefreshAction", this.needRefreshAction);
        sis.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        sis.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle sis) {
        super.onRestoreInstanceState(sis);
    }

    /**
     * Seeds the playlist manager with an empty playlist carrying the id, modes and owner class,
     * then asks it to expand the four track arrays and save the result to
     * Audio43087_playlist.json; the answer comes back as PLAYLIST_EXPANDED or ERROR through
     * PlaylistManagerReceiver.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio43087_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio43087/playlist_0";
        expander.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        expander.shuffleMode = this.resolveShuffleMode();
        expander.repeatMode = this.resolveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio43087_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43087_track_files);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43087_track_titles);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43087_track_descriptions);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43087_track_types);
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.FILENAME", "Audio43087_playlist.json");
        intent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or hands it the new playlist, restores the scroll position,
     * then decides whether a pending play request can run now that the playlist exists.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio43087));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Without a playlist or a service the pending requests stay in place, so
        // onServiceConnected can carry them out later.
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        // A pending row plays only when the service is stopped, or paused on some other playlist;
        // if it is playing anything, or paused on this same list, it is left alone and the request
        // is dropped. For example, paused on this list at row 3 with autoPlayTrackIndex 5 leaves
        // row 3 paused.
        if (this.autoPlayTrackIndex >= 0) {
            final boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(this.autoPlayTrackIndex);
            }
            this.autoPlayTrackIndex = -1;
        } else {
            if (!this.startPlaybackPending) {
                return;
            }
            final boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                this.playTrackAt(0);
            }
        }
        this.startPlaybackPending = false;
    }

    @Override
    public final void onRowClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        this.playTrackAt(trackIndex);
        final String event = getEventName();
        final String activityType = this.getActivityTitleForAnalytics();
    }

    /**
     * Makes a row current and asks the service to play it: the local index moves first, the item
     * is looked up through the adapter, and then the playlist goes to the service with the play
     * action and TRACK_INDEX extra. If the row has no item or the service is unknown, only the
     * local index changes.
     */
    private void playTrackAt(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.retryCount = 0;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.telretra.wahiliaudiobible.extra.TRACK_INDEX", trackIndex);
        this.startService(intent);
        // Clearing the title view forces updatePlaybackUi to replace the title with the service's
        // now-playing text.
        this.titleView = null;
        // When the service is not bound yet the play intent is also used for binding, and
        // onServiceConnected then refreshes the controls.
        if (this.serviceBound) {
            // Already connected - update UI now
            updatePlaybackUi();
        } else {
            this.bindingInProgress = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Mode preferences live in a named file shared with other audio screens that open it, unlike
     * the list position, which restoreListPosition and saveListPosition keep in this activity's
     * own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telretra.wahiliaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference; commit writes synchronously so resolveRepeatMode reads the
     * new value immediately, and a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The local list is reshuffled only when switching to SHUFFLE; going back to SEQUENTIAL just
     * changes the mode field. The service's list gets the same mode, and it is shuffled separately
     * only when it does not share its order with the local list, so one shuffle is not repeated on
     * a list that already follows it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.sharesOrderWith(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Priority is stored preference, then local playlist, then service, then OFF; because
     * readRepeatMode returns OFF when nothing is stored, the later fallbacks are reached only when
     * getPrefs yields null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        final Playlist.RepeatMode prefMode = this.readRepeatMode();
        if (prefMode != null) {
            return prefMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as resolveRepeatMode, with SEQUENTIAL as the default both from the preference
     * read and as the last fallback.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        final Playlist.ShuffleMode prefMode = this.readShuffleMode();
        if (prefMode != null) {
            return prefMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode readRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Enum.valueOf throws IllegalArgumentException when the stored name is not a
            // RepeatMode constant.
            final String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // The shuffle mode is stored under PLAYLIST_MODE; a name that is not a ShuffleMode
            // constant makes valueOf throw.
            final String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION is returned when no row is completely visible, for example with an empty
            // list, and is stored as 0.
            int firstPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    // Alongside the scroll position the playlist's state name and current index
                    // are stored under playerState and currentTrack.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is forced into the toolbar with its icon when sharing is offered, and
        // removed from the menu otherwise.
        if (this.showShareAction) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when the list can be refreshed, and a spinner requested
        // before the menu existed is started now that the item can be found.
        if (this.needRefreshAction) {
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

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu opens, so the checked radio items always reflect the current
        // resolved modes; any shuffle mode other than SEQUENTIAL checks the "on" entry.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                final int menuItemId = (this.resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem(menuItemId);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                final Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                // OFF and any unlisted mode keep the default repeat_mode_off check.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatModeItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Repeat entries count as handled only with a playlist present; shuffle entries never set
        // handled, so super.onOptionsItemSelected still receives them after the mode changes.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            // The scroll position is saved before re-expanding because the new playlist replaces
            // the adapter's data and restoreListPosition scrolls back afterwards.
            case R.id.refresh: {
                this.saveListPosition();
                this.startPlaylistExpand();
                final String event = getEventName();
                final String activityType = this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text is taken, in order, from the service's loaded track (now-playing
                // title, plus its URI when the item is a URL), else from the local current item
                // through buildNowPlayingText, else from the screen's label.
                String shareText = "";
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String title = this.audioService.getNowPlayingText();
                    // A title equal to the no_track text is treated as having no title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AudioLabelHelper.getLabel(this, this.listTitleIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with both a service and a local playlist and the service holding a list isSame as
     * ours; the seek bar, prev and next, and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    @Override
    public final void onCreateRowContextMenu(final ContextMenu menu, final int position) {
        // Each entry carries the row position as its item id and its action as a group id: 6 track
        // info, 1 ringtone (also needs a phone-capable device), 2 notification sound, 3 alarm
        // sound, 4 share; an invalid position adds nothing.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Group 6 (track info) is handled in the else branch at the end; every other group goes
        // through the switch below.
        if (groupId != 6) {
            Intent shareIntent = null;
            switch (groupId) {
                case 1: {
                    if (this.ringtoneMenuEnabled) {
                        // Setting a sound needs two grants in turn: system settings write access
                        // first, then storage access inside setAudioWithPermission; without the
                        // first, the user is sent to the settings screen and onActivityResult
                        // resumes the request.
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(1, itemId);
                        } else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(2, itemId);
                        } else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.setAudioWithPermission(3, itemId);
                        } else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (this.shareMenuEnabled) {
                        if (this.playlist != null) {
                            // Sharing one row builds its text from that item only, independent of
                            // what the service is playing.
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = this.buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AudioLabelHelper.getLabel(this, this.listTitleIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            break;
                        }
                        break;
                    } else {
                        break;
                    }
                }
                default: {
                    switch (groupId) {
                        // Groups 14 and 15 both play the row.
                        case 14: {
                            this.playTrackAt(itemId);
                            final String event = getEventName();
                            final String activityType = this.getActivityTitleForAnalytics();
                            break;
                        }
                        case 15: {
                            this.playTrackAt(itemId);
                            final String event = getEventName();
                            final String activityType = this.getActivityTitleForAnalytics();
                            break;
                        }
                        case 16: {
                            // Pause (16) and stop (17) act only when the row is the current track
                            // of the playlist the service is playing; for any other row nothing is
                            // sent.
                            if (this.audioService != null && this.playlist != null && this.isPlaylistActive() && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        case 17: {
                            if (this.audioService != null && this.playlist != null && this.isPlaylistActive() && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.retryCount = 0;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        case 18: {
                            // Group 18 rewinds a row to 0: the current track is also sought to 0
                            // in the service, and in both cases the cache service stores 0 for the
                            // track's URI; without a bound cache service a non-current row is left
                            // unchanged and the list is not redrawn.
                            if (this.audioService != null && this.playlist != null) {
                                boolean updatePosition = false;
                                if (this.isPlaylistActive() && this.playlist.isCurrentIndex(itemId)) {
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
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        case 11: {
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(itemId);
                                // Downloads are offered only for downloadable items that are not
                                // live streams; any other item is ignored.
                                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                    break;
                                }
                                // The pending play intent carries what the service needs to
                                // rebuild the playlist on its own: the track index, playlist id,
                                // manager action prefix and a pending LOAD intent for
                                // Audio43087_playlist.json. Each PendingIntent gets a new request
                                // code from RequestCodeGenerator, so one created for another track
                                // is not matched and its extras are not reused.
                                final int requestCode = RequestCodeGenerator.next();
                                final Intent playIntent = new Intent("com.telretra.wahiliaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.telretra.wahiliaudiobible.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYER_TYPE", 0);
                                playIntent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYLIST_ID", this.playlist.id);
                                playIntent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio43087_PlaylistManager.getActionPrefix());
                                if (audioItem.title != null && !audioItem.title.isEmpty()) {
                                    playIntent.putExtra("com.telretra.wahiliaudiobible.extra.TITLE", audioItem.title);
                                }
                                final Intent loadIntent = Audio43087_PlaylistManager.createLoadIntent(this, "Audio43087_playlist.json");
                                playIntent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // With the cache service bound the download is queued directly
                                    // with the play intent attached; otherwise the cache service
                                    // is started with a DOWNLOAD intent whose AUTOPLAY flag and
                                    // AUTOPLAY_INTENT carry the same request.
                                    if (this.cacheService != null) {
                                        this.cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("com.telretra.wahiliaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                        this.startService(downloadIntent);
                                    }
                                    final String event = getEventName();
                                    final String activityType = this.getActivityTitleForAnalytics();
                                    break;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                                    break;
                                }
                                // Group 12 downloads without playing, under the same conditions as
                                // group 11, either through the bound service or through a DOWNLOAD
                                // intent with AUTOPLAY false.
                                if (this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri);
                                    break;
                                }
                                final Intent downloadIntent = new Intent("com.telretra.wahiliaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.telretra.wahiliaudiobible.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                break;
                            } else {
                                break;
                            }
                        }
                        case 13: {
                            // Cancelling (13) needs the bound cache service; there is no intent
                            // fallback here as there is for download and delete.
                            if (this.playlist != null && this.cacheService != null) {
                                final AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                    break;
                                }
                                break;
                            } else {
                                break;
                            }
                        }
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    // Deleting (19) goes through the bound service when possible,
                                    // else through a DELETE intent to the cache service.
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCache(audioItem.uri);
                                        break;
                                    }
                                    final Intent deleteIntent = new Intent("com.telretra.wahiliaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                    break;
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        default: {
                            // Group ids not listed here are left to the base class.
                            return super.onContextItemSelected(item);
                        }
                    }
                    break;
                }
            }
        } else if (this.playlist != null) {
            // Track info stores the item and shows the progress dialog; onPrepareDialog for id 3
            // then starts the matching fetch.
            final AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                this.trackInfoItem = audioItem;
                this.showDialog(3);
            }
        }
        // Every group reached here counts as handled, including ones that ended up doing nothing.
        return true;
    }

    /**
     * Records the request first because the permission prompts are asynchronous; when storage
     * access is already granted the sound is set at once and the pending values are cleared,
     * otherwise onRequestPermissionsResult finishes the job using requestCode 1, 2 or 3 as the
     * permission request code.
     */
    private void setAudioWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and only
            // its OK button leads to the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // The same listener sits on both buttons. Only the positive button goes on
                        // to request the permission.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field at click time, which
                                // still holds the value set when the dialog opened.
                                ActivityCompat.requestPermissions(Audio43087.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        // Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
        // other code sets nothing but still clears the pending values.
        switch (requestCode) {
            case 1: {
                this.setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * One listener handles both buttons and a separate cancel listener covers dismissal by back
     * press or an outside touch, so every way out of the dialog decides what happens to the
     * pending request.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener action, final DialogInterface.OnCancelListener cancelAction) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, action).setNegativeButton(android.R.string.cancel, action).setOnCancelListener(cancelAction).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only a non-empty result whose first entry is PERMISSION_GRANTED proceeds; the pending
        // values are cleared afterwards for every code, including codes passed on to the base
        // class.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow system settings changes and, on OK, opens the MANAGE_WRITE_SETTINGS
     * screen for this package with request code 50, which onActivityResult handles on return.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.telretra.wahiliaudiobible"));
                        Audio43087.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean can = true;
        // Below API 23 the permission is granted at install time, so writing is assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Called from the fetch listeners; the dialog work is posted to the handler so it runs on the
     * handler's thread. It closes the progress dialog, fills the dialog texts and opens the info
     * dialog (id 2).
     */
    void showTrackInfo(final AudioItem item, final MetadataInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio43087.this.removeDialog(3);
                    // Metadata that is present and not the shared empty value adds the song title
                    // after a blank line, for example title "Stream A" and song "Song B" give
                    // "Stream A", two line breaks, "Song B", plus a status block of online or
                    // offline, listeners, peak, max and bitrate lines.
                    if (info != null && info != MetadataInfo.empty()) {
                        final String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio43087.this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            Audio43087.this.trackInfoTitle = item.title;
                        }
                        Audio43087.this.trackInfoShoutcast = Audio43087.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio43087.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + Audio43087.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + Audio43087.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newline + Audio43087.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio43087.this.trackInfoTitle = item.title;
                        Audio43087.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections.
                    Audio43087.this.trackInfoArtist = "";
                    Audio43087.this.trackInfoAlbum = "";
                    Audio43087.this.trackInfoYear = "";
                    Audio43087.this.trackInfoDescription = item.description;
                    // A newly opened dialog starts at the top; only a recreated one restores a
                    // saved offset.
                    Audio43087.this.trackInfoScrollY = 0;
                    Audio43087.this.showingTrackInfo = true;
                    Audio43087.this.showDialog(2);
                    Audio43087.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(final String uri) {
        // A stream URI counts as new unless it equals lastBadHtml; a null URI is never new. With
        // lastBadHtml set to stream X, X returns false and any other URI returns true.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs, created once per id and then reused through onPrepareDialog: id 2 is the
     * info dialog built around trackInfoView, id 3 an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened
                        // after recreation.
                        Audio43087.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio43087.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and discards the managed
                        // dialog so it is rebuilt on the next request; with no fetch running,
                        // nothing is cleared.
                        if (Audio43087.this.trackInfoTask != null) {
                            Audio43087.this.trackInfoTask.cancel(true);
                            Audio43087.this.trackInfoTask = null;
                            Audio43087.this.trackInfoItem = null;
                            Audio43087.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog each section (artist, album, year, stream status, description)
        // follows the same rule: heading, divider and text are shown when the value is non-empty
        // and hidden with GONE otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The saved offset is applied in a posted runnable so it runs after
                            // the pending layout of the new text; only the description branch
                            // restores scrolling.
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Audio43087.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For the progress dialog the fetch is chosen by item type: metadata for live streams,
            // a local task for bundled assets, a remote task otherwise.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // A live stream whose metadata already came back empty skips the fetch and goes
                // straight to showTrackInfo with empty metadata.
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final PlaylistLoadTask.Listener listener = new PlaylistLoadTask.Listener() {
                            @Override
                            public final void onResult(final MetadataInfo info) {
                                // An empty result marks the stream, which is then not asked again.
                                lastBadHtml = info != MetadataInfo.empty() ? null : item.uri;
                                showTrackInfo(item, info);
                            }
                        };
                        final MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    this.showTrackInfo(item, MetadataInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                final PlaylistLoadTask.Listener listener = new PlaylistLoadTask.Listener() {
                    @Override
                    public final void onResult(final MetadataInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                // Asset paths are joined with the playlist's folder when it is set, for example
                // folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or null folder
                // leaves "a.mp3".
                if (item.isAsset()) {
                    final LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                    this.trackInfoTask = task;
                    try {
                        final String filename = item.uri;
                        final String folder = this.playlist.folder;
                        final String filepath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(this.getAssets().openFd(filepath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio43087.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no item recorded the progress dialog is dismissed and an error toast is shown.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio43087.this.dismissDialog(3);
                        Audio43087.this.showToast(Audio43087.this.getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Request 50 is the return from the write-settings screen: the grant is checked again,
            // a pending request proceeds to the storage step, and a refusal clears it.
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.setAudioWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                        break;
                    }
                    break;
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device with no TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order, each failing one ending in a toast: storage mounted, playlist present,
     * valid row, not a live stream, and a phone-capable device for the ringtone type; only then is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setAudioAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.telretra.wahiliaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.telretra.wahiliaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.telretra.wahiliaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(final int type) {
        // Only the three RingtoneManager types used in this class have labels; any other value
        // throws IllegalArgumentException.
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return label;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so only fully mounted storage
        // passes.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Formats a row as its title, followed by the artist, album and year that are present in
     * parentheses, then the URI for URL items, and wraps the result in the listening_to string.
     * For example title "Song", artist "A", album "B" gives "Song (A, B)"; album alone gives "Song
     * (B)"; with no title only the URI is used.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (audioItem.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play sends the whole local playlist and its current row (0 when there is no
            // playlist); pause and stop only send the matching action when a service is known.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.telretra.wahiliaudiobible.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telretra.wahiliaudiobible.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    final String event = getEventName();
                    final String activityType = this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this playlist; otherwise only
                // the local index moves and the list is redrawn to mark the new row.
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Trigger.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the resolved
                // mode.
                final Playlist.ShuffleMode shuffleMode = this.resolveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * With the menu item available the action view is expanded at once and the pending flag
     * cleared; otherwise the flag makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The empty body replaces the base behaviour, so nothing runs when the user leaves this screen
     * by the home key.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Re-reads the seek bar each time because onStop drops it. With an active playlist it copies
     * duration, position, title and play or pause state from the service and starts the one-second
     * updater while playing; otherwise it shows the idle state and redraws the list.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view has not been looked up yet, no text
                    // has been set, or it still shows no_track, so a title set by a broadcast is
                    // not overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is installed on every call; only changes made by the user seek,
                // and only while this playlist is the one in the service.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.setControlsVisible(this.audioService.isPlaying());
            } else {
                // In the idle state the bar is disabled, the times reset, the play button shown
                // and blinking stopped.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.setControlsVisible(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * MAX_AGE_MILLISECS is passed through unchanged: 0 from onCreate forces a load, INTERVAL_DAY
     * accepts a one-day-old file. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        final Intent loadIntent = new Intent("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.action.LOAD", null, this, Audio43087_PlaylistManager.class);
        loadIntent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.FILENAME", "Audio43087_playlist.json");
        loadIntent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(loadIntent);
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
        // starts, since the intent itself carries only the file name.
        final Intent savePlaylistIntent = new Intent("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.action.SAVE", null, this, Audio43087_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.FILENAME", "Audio43087_playlist.json");
        Audio43087_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    private void setControlsVisible(final boolean visible) {
        // The pause button is shown, and play hidden, only when asked to and this playlist is the
        // one in the service; in every other case play is shown.
        final boolean doShow = visible && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (doShow) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (doShow) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(final String message) {
        // statusText is updated even when the title view cannot be found, so the saved instance
        // state still holds the text.
        this.statusText = message;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(message);
        }
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopBlink() {
        // Stopping requires the label to be known and forces it visible, so a blink stopped on a
        // hidden tick does not leave the time invisible.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar back at 0 and the elapsed time at 0:00, looking the bar up again if onStop
     * dropped it.
     */
    private void resetPlaybackDisplay() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private boolean cacheFileExists(final String fileName) {
        // True only with a bound cache service, a non-empty name and a file present at the path
        // the service reports for that name.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the current track when the service already plays it
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Both callers assign newPlaylist to this.playlist first, so the matches test below
        // compares the service's list with the new one.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // The index is remapped only when the service's list differs from the new one. If
                // the service holds some other playlist that is not isSame with the new one, we
                // return early and that playlist is left in the service.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the track the
                    // service is playing; otherwise the playing item is located in the new list by
                    // identity, then by URI. For example, the service plays track X at index 4 and
                    // the new list has X at index 2, so the new list's current index becomes 2.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        final AudioItem trackItem = this.audioService.getCurrentItem();
                        if (trackItem != null) {
                            newIndex = newPlaylist.indexOf(trackItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                } else {
                    // The same tracks in the same order: the service's index holds as it is.
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                // The player state is copied so the new list reports the same playing, paused or
                // stopped state as the service.
                newPlaylist.state = this.audioService.getState();
            }
            // A service holding no playlist at all simply receives the new one without any index
            // transfer.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (view != null) {
            // SEQUENTIAL and any unlisted mode show the shuffle icon in the secondary tint;
            // SHUFFLE keeps the current icon and switches to the primary tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:{
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            // OFF uses the plain icon in the secondary tint, ONE_TRACK the repeat-one icon in the
            // primary tint, ALL_TRACKS the plain icon in the primary tint; in that case the second
            // setColorFilter call replaces the first.
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(final String message) {
        // Null and empty messages are ignored; otherwise the single stored toast gets the new text
        // and is shown again.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(final String timeText) {
        // The total time view is looked up once and cached.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(final String timeText) {
        // The elapsed time view is cached the same way, and the blinker and stopBlink use the
        // cached reference.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * A background pass over the playlist that brings cache records in line with the files on
     * storage and with what the player is doing, returning whether any record changed so
     * onPostExecute redraws the list only then. The activity reference is set by the cache
     * connection before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio43087 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist playlist = this.activity.playlist;
            boolean synced = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean storageAvailable = NetworkHelper.isStorageAvailable();
                final boolean downloadsAllowed = NetworkHelper.isOnline();
                // With a service known, both file flags and playback states are reconciled;
                // without one, only the file flags and the DOWNLOADED state are.
                if (this.activity.audioService != null) {
                    final boolean isPlaylistInService = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist no row is current, and
                    // AudioItem.empty() is what each row is compared against.
                    final AudioItem currentItem = isPlaylistInService ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    // The loop checks isCancelled before each row, so onStop stops it between
                    // rows.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String audioUri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasFile(audioUri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(audioUri);
                                // A flagged record whose file is missing, or whose storage is
                                // unavailable, loses its flag; an unflagged DOWNLOADED record
                                // gains the flag when the file exists and is reset to NONE when it
                                // does not.
                                if (cacheItem.flag) {
                                    if (!(storageAvailable && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setFlag(audioUri, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(audioUri, true);
                                    } else {
                                        this.activity.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    synced = true;
                                }
                                // The state comes from the record read before the updates above,
                                // so a record just reset to NONE is still judged by its earlier
                                // state here.
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only when NetworkHelper.isOnline
                                // allows it, and never for live streams or items that can't be
                                // downloaded.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistInService || !isCurrentItem)) {
                                    this.activity.cacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }
                            // The current track's record is set to STREAMING or PLAYING while the
                            // service plays it and to PAUSED while paused; a stopped service
                            // leaves the record unchanged.
                            if (isPlaylistInService && isCurrentItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    synced = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                    synced = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String audioUri = item.uri;
                            if (this.activity.cacheService.hasFile(audioUri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(audioUri);
                                if (cacheItem.flag) {
                                    // Records that already agree with the files are skipped with
                                    // continue, so synced is set only for rows that changed.
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setFlag(audioUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setFlag(audioUri, true);
                                    } else {
                                        this.activity.cacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                synced = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return synced;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The list is redrawn only for a pass that was not cancelled and changed at least one
            // record.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // BroadcastReceiver for ringtone operations
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
         * unregistered in onStop.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.telretra.wahiliaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else {
                "com.telretra.wahiliaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // A loaded playlist replaces the local one but keeps the shuffle and repeat modes
            // resolved before the swap, then goes to the service, the adapter and the indicators,
            // and is saved back through the manager.
            if ("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: false when no service is known or the service holds
                // some other non-null playlist; true when it holds none or one isSame as the old
                // local list, in which case the new list is pushed to it directly below.
                boolean needsPlaylistUpdate = !((Audio43087.this.audioService == null) || (Audio43087.this.audioService.getPlaylist() != null && !Audio43087.this.audioService.getPlaylist().isSame(Audio43087.this.playlist)));
                final Playlist.RepeatMode previousRepeatMode = Audio43087.this.resolveRepeatMode();
                final Playlist.ShuffleMode previousShuffleMode = Audio43087.this.resolveShuffleMode();
                final Playlist newPlaylist = Audio43087_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio43087.this.playlist = newPlaylist;
                    Audio43087.this.playlist.repeatMode = previousRepeatMode;
                    Audio43087.this.playlist.shuffleMode = previousShuffleMode;
                    Audio43087.this.syncServicePlaylist(Audio43087.this.playlist);
                    Audio43087.this.refreshPlaylistAdapter();
                    Audio43087.this.updateShuffleIndicator(Audio43087.this.resolveShuffleMode());
                    Audio43087.this.updateRepeatIndicator(Audio43087.this.resolveRepeatMode());
                    Audio43087.this.savePlaylist();
                    if (needsPlaylistUpdate) {
                        Audio43087.this.audioService.setPlaylist(Audio43087.this.playlist);
                        Audio43087.this.audioService.retryCount = 0;
                    }
                    Audio43087.this.updatePlaybackUi();
                    // A paused service on this playlist restarts the time blink, since
                    // updatePlaybackUi does not start it.
                    if (Audio43087.this.audioService != null && Audio43087.this.isPlaylistActive()
                            && Audio43087.this.audioService.getState() == AudioService.State.Paused) {
                        Audio43087.this.startBlink();
                    }
                }
            } else {
                // A failed load falls back to expanding from the track arrays.
                if ("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio43087.this.startPlaylistExpand();
                } else if ("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Handled like a load with the same mode carry-over and service update, but
                    // without a save, since the expand request already asked the manager to save
                    // after expanding; the spinner stops even when no playlist arrived.
                    boolean needsPlaylistUpdate = !((Audio43087.this.audioService == null) || (Audio43087.this.audioService.getPlaylist() != null && !Audio43087.this.audioService.getPlaylist().isSame(Audio43087.this.playlist)));
                    final Playlist.RepeatMode previousRepeatMode = Audio43087.this.resolveRepeatMode();
                    final Playlist.ShuffleMode previousShuffleMode = Audio43087.this.resolveShuffleMode();
                    final Playlist newPlaylist = Audio43087_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        Audio43087.this.playlist = newPlaylist;
                        Audio43087.this.playlist.repeatMode = previousRepeatMode;
                        Audio43087.this.playlist.shuffleMode = previousShuffleMode;
                        Audio43087.this.syncServicePlaylist(Audio43087.this.playlist);
                        Audio43087.this.refreshPlaylistAdapter();
                        Audio43087.this.updateShuffleIndicator(Audio43087.this.resolveShuffleMode());
                        Audio43087.this.updateRepeatIndicator(Audio43087.this.resolveRepeatMode());
                        if (needsPlaylistUpdate) {
                            Audio43087.this.audioService.setPlaylist(Audio43087.this.playlist);
                            Audio43087.this.audioService.retryCount = 0;
                        }
                    }
                    Audio43087.this.stopRefreshAnimation();
                } else if ("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // Do nothing
                } else if ("com.telretra.wahiliaudiobible.Audio43087.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String status = intent.getStringExtra("com.telretra.wahiliaudiobible.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The status name must be a PlaylistStatus constant or valueOf throws.
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                                break;

                            // Only an expansion error stops the spinner; it then falls through to
                            // the ERROR_LOADING case, which does nothing further.
                            case ERROR_EXPANDING:
                                Audio43087.this.stopRefreshAnimation();
                            case ERROR_LOADING:
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback leaves these controls untouched.
            if (!Audio43087.this.isPlaylistActive()) {
                return;
            }
            if ("com.telretra.wahiliaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.STATE");
                intent.getIntExtra("com.telretra.wahiliaudiobible.extra.PLAYER_TYPE", 0);
                final AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Playing refreshes the whole playback area, which also schedules the progress
                    // updater, shows pause and stops blinking.
                    case Playing:
                        Audio43087.this.updatePlaybackUi();
                        Audio43087.this.setControlsVisible(true);
                        Audio43087.this.stopBlink();
                        break;

                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        Audio43087.this.setControlsVisible(false);
                        Audio43087.this.startBlink();
                        break;

                    // Stopped resets the bar and time, shows play, stops blinking, and clears a
                    // title that is not already no_track.
                    case Stopped:
                        Audio43087.this.resetPlaybackDisplay();
                        Audio43087.this.setControlsVisible(false);
                        Audio43087.this.stopBlink();
                        if (Audio43087.this.statusText != null && !Audio43087.this.statusText.equals(Audio43087.this.getString(R.string.no_track))) {
                            Audio43087.this.setTrackTitle("");
                            break;
                        }
                        break;

                    // Preparing already shows the pause button and resets the position while the
                    // track loads.
                    case Preparing:
                        if (Audio43087.this.audioService != null) {
                            Audio43087.this.setTrackTitle(Audio43087.this.audioService.getNowPlayingText());
                        }
                        Audio43087.this.setControlsVisible(true);
                        Audio43087.this.stopBlink();
                        if (Audio43087.this.seekBar != null) {
                            Audio43087.this.seekBar.setProgress(0);
                        }
                        Audio43087.this.setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so the row markers follow the playback state.
                final RecyclerView.Adapter adapter = Audio43087.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telretra.wahiliaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the seek bar, which is null between onStop and the next
                // updatePlaybackUi.
                if (Audio43087.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.telretra.wahiliaudiobible.extra.SEEK_POSITION", 0);
                    Audio43087.this.seekBar.setProgress(position);
                    Audio43087.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.telretra.wahiliaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while the service is
                // stopped and a title is still shown clears the title instead, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio43087.this.getString(R.string.no_track);
                } else if (Audio43087.this.audioService != null
                        && Audio43087.this.audioService.getState() == AudioService.State.Stopped
                        && Audio43087.this.statusText != null
                        && !Audio43087.this.statusText.equals(Audio43087.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio43087.this.setTrackTitle(nowPlayingText);
            } else {
                if ("com.telretra.wahiliaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.telretra.wahiliaudiobible.broadcast.ERROR".equals(action)) {
                    // An error message from the service replaces the title; a missing message
                    // leaves the title unchanged.
                    final String error = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.ERROR_MESSAGE");
                    if (error != null) {
                        Audio43087.this.setTrackTitle(error);
                    }
                }
            }
        }
    }
}
