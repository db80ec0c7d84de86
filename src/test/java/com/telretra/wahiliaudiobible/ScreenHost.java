/*
 * Serves an in-memory map of files from an HTTP server on the loopback and points the app's
 * base_url preference at it. It also sets up Robolectric so that AudioService and
 * AudioCacheService are bound and created before any screen opens. Tests open screens through
 * open, which calls run. run drains the main looper and sends each started service either to one
 * of the two bound instances or to a freshly built intent service. The hold latch, the requested
 * latch and the held map are shared between the server's handler thread, runIntentService and
 * finishDownloads, so a test sets hold before a download starts and calls finishDownloads after
 * it. close must come last: it stops the server, destroys both services and resets the task
 * executor.
 */
package com.telretra.wahiliaudiobible;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the screens under Robolectric, which runs no service by itself: it
 * mounts external storage, binds AudioService and AudioCacheService and creates them, runs each
 * service the app starts, runs background tasks at once, and gives every media source a two-minute
 * length. The base URL points at a server on this machine's loopback that serves the placeholder
 * files.
 */
final class ScreenHost {
    /**
     * Two minutes in milliseconds. The media info provider reports this length for every source,
     * so the bar shows 2:00 for any track, and idling past it reaches the track's end.
     */
    static final int TRACK_MILLISECS = 120000;

    final Application app = RuntimeEnvironment.getApplication();
    /** Served files by path, such as "/playlist.m3u"; the test may add its own. */
    final Map<String, byte[]> files = new HashMap<>();
    final String baseUrl;
    final AudioService audioService;
    final AudioCacheService cacheService;
    private final HttpServer server;
    /** Set by a test that needs a download in flight: the server holds its answers till then. */
    CountDownLatch hold;
    /**
     * The first request that arrives while hold is set counts this down, and later requests leave
     * it at zero. runIntentService waits on it to know that a download has reached the server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Intent services kept alive while downloads are held, keyed by class name, so later intents
     * for that class reach the same instance instead of a new one.
     */
    private final Map<String, IntentService> held = new HashMap<>();
    /**
     * Every screen opened through open, so close can destroy those still alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * One counter for all services, so each onStartCommand call gets a distinct, increasing start
     * id.
     */
    private int startId;

    ScreenHost() throws IOException {
        // The packaged tone is served under both wav paths, so downloaded or copied bytes can be
        // compared with either entry.
        byte[] tone = Files.readAllBytes(Paths.get("src/main/assets/audio/track1.wav"));
        files.put("/audio/track3.wav", tone);
        files.put("/chapter1.wav", tone);
        files.put("/playlist.m3u", "#EXTM3U\n#EXTINF:-1,Chapter 1\nchapter1.wav\n".getBytes("UTF-8"));
        files.put("/7.html", "<html><body>3,1,9,100,2,128,Morning reading, part 2</body></html>".getBytes("UTF-8"));
        // Port 0 lets the system choose a free port; the real port is read back after start to
        // build baseUrl.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so blocking here holds a download without
        // stopping the test's thread.
        server.createContext("/", exchange -> {
            if (hold != null) {
                requested.countDown();
                try {
                    // Waits at most ten seconds and then answers anyway, so a test that never
                    // releases hold cannot hang forever.
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Only the path is looked up, so a query string is ignored; a path not in the map gets
            // 404 with length -1, which means no body.
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // commit writes at once, so the first screen to start already reads the loopback URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("base_url", baseUrl).commit();
        // Every source, local or remote, reports 120000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 0));
        // AsyncTask background work runs at once on the calling thread, so its posted result is
        // waiting when run idles the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class);
        // get returns the instances without calling onCreate, so their binders can be registered
        // before either service starts.
        audioService = audio.get();
        cacheService = cache.get();
        // The screens and AudioService bind the cache with a plain intent, the screens the player
        // with any other; both are known before the services start, so AudioService's bind connects.
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // Registered for this exact intent, so only a bind with the plain cache intent receives
        // the cache's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), cacheService.onBind(cacheIntent));
        Intent audioIntent = new Intent(app, AudioService.class);
        // Registered by component only, so a bind with any intent naming AudioService receives its
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(audioIntent.getComponent(), audioService.onBind(audioIntent));
        cache.create();
        audio.create();
    }

    /** Opens a screen as the launcher does and runs what its start sets going. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) {
        return open(screen, null);
    }

    /** Opens a screen with the intent that started it, such as the playback notification's. */
    <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start, resume and making it visible; run then
        // handles whatever those calls posted or started.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        run();
        return controller;
    }

    /**
     * Runs the main thread's due work and every service started meanwhile, until none is left:
     * the two bound services get the start command; the others are intent services, run in turn.
     */
    void run() {
        // Capped at 100 rounds, so services that keep starting each other cannot loop forever;
        // after the cap any intents still queued are left unhandled.
        for (int round = 0; round < 100; round++) {
            // Idling first lets work posted by the previous service run, and that work may start
            // further services before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
            // Null once no start is queued, which is the normal way out of the loop.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, ++startId);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists binds among the starts; the cache's binds carry no action.
                if (intent.getAction() != null)
                    cacheService.onStartCommand(intent, 0, ++startId);
            } else {
                // Any other service is taken to be an IntentService; Class.forName and asSubclass
                // fail for anything else.
                runIntentService(name, intent);
            }
        }
    }

    /**
     * The service handles the intent on its own worker thread, which is waited for; then it is
     * destroyed, as the system does once its work is done. With downloads held, the downloader is
     * left running: it gets the next intent (a cancel) while it still downloads, and a service
     * that stopped itself then is destroyed, which drops what is queued behind its download.
     */
    private void runIntentService(String name, Intent intent) {
        // Non-null only for a downloader held back by hold, which then takes this intent on the
        // same instance.
        IntentService service = held.get(name);
        try {
            if (service == null)
                service = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get();
            // IntentService queues the intent on its worker thread; the branches below decide
            // whether to wait for that thread.
            service.onStartCommand(intent, 0, ++startId);
            Looper worker = workerOf(service);
            if (held.containsKey(name)) {
                // If the held downloader has already stopped itself, it is destroyed now, so
                // anything queued behind its download is dropped.
                if (shadowOf(service).isStoppedBySelf())
                    service.onDestroy();
            } else if (hold != null && service instanceof FileDownloader) {
                held.put(name, service);
                // Blocks until the server has seen the request, so the test goes on with the
                // download in flight; five seconds without a request fails the test.
                if (!requested.await(5, TimeUnit.SECONDS))
                    throw new IllegalStateException("no download started");
            } else {
                // Waits until the worker has handled the intent, because onDestroy quits the
                // worker's looper.
                shadowOf(worker).idle();
                service.onDestroy();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(name, e);
        }
    }

    private static Looper workerOf(IntentService service) throws ReflectiveOperationException {
        // Reads IntentService's private looper field by reflection; this depends on the platform
        // keeping the name mServiceLooper.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        return (Looper) looper.get(service);
    }

    /** Releases the held downloads, waits for their workers and runs what they set going. */
    void finishDownloads() throws Exception {
        // Releases every server thread waiting on hold, so the held downloads get their answers.
        hold.countDown();
        for (IntentService service : held.values()) {
            Looper worker = workerOf(service);
            // A service that stopped itself has its looper shutting down, so its thread is joined
            // for up to five seconds instead of idled. Any other held service is idled and
            // destroyed the way runIntentService does it.
            if (shadowOf(service).isStoppedBySelf()) {
                worker.getThread().join(5000);
            } else {
                shadowOf(worker).idle();
                service.onDestroy();
            }
        }
        held.clear();
        // With hold cleared, later requests are answered at once and later downloaders run to
        // completion.
        hold = null;
        run();
    }

    /** Lets the player run for a while, then runs what that set going. */
    void play(long milliseconds) {
        // Advances the paused main looper's clock by the given time, running the player's timed
        // callbacks, such as track completion once TRACK_MILLISECS has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        run();
    }

    /** Closes the screens still open, whose views' animations would outlive the test otherwise. */
    void close() {
        for (ActivityController<?> controller : screens) {
            // Screens that a test has already destroyed are skipped.
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        server.stop(0);
        audioService.onDestroy();
        cacheService.onDestroy();
        // Removes the executor override so it does not carry into the next test.
        ShadowPausedAsyncTask.reset();
    }
}
