/*
 * Tests the audio cache service under Robolectric against a local HttpServer. The server sends a 3
 * MiB body of 7s, answers broken.mp3 with a 500, gives .html paths a text/html type, cuts cut.mp3
 * after 1 KB, and pauses slow.mp3 after 1 KB. Robolectric does not run the services the code
 * starts, so each test takes the queued intent from the shadow application and runs
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater by hand. It then idles
 * the main looper so the local broadcasts arrive. A receiver records every broadcast action, minus
 * the package prefix, in broadcasts for the assertions.
 */
package com.telretra.wahiliaudiobible;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Body that every full response sends; setUp fills it with 7 so a downloaded file can be
     * compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[3 * 1024 * 1024];

    private final List<String> broadcasts = new ArrayList<>();
    /**
     * The slow.mp3 handler waits on released before sending the rest, which keeps that download
     * open until the test lets it go.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    /**
     * Counted down once slow.mp3 has sent its first KB, so the test knows the transfer is under
     * way.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system choose a free port; base is built from the real port afterwards.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only broken.mp3 gets a 500, and it still sends the full body.
            int status = path.endsWith("broken.mp3") ? 500 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith("cut.mp3")) {
                // One chunk, then the server drops the connection part-way.
                exchange.sendResponseHeaders(status, 0);
                exchange.getResponseBody().write(AUDIO, 0, 1024);
                exchange.getResponseBody().flush();
                // A length of 0 selects chunked encoding, so the client can't tell the end of the
                // body from a length; throwing closes the exchange and leaves the chunked stream
                // unfinished.
                throw new IOException("cut");
            }
            // A fixed length of 3 MiB is announced, so a short read can be detected.
            exchange.sendResponseHeaders(status, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1024);
                out.flush();
                if (path.endsWith("slow.mp3")) {
                    started.countDown();
                    // Waits at most 5 s, so a test that never releases still ends.
                    released.await(5, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 1024, AUDIO.length - 1024);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interrupt is wrapped.
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Registers every action the tests check for from both senders; the receiver strips the
        // package prefix, so entries read like FileDownloader.broadcast.PROGRESS.
        for (String action : new String[]{"PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"})
            filter.addAction("com.telretra.wahiliaudiobible.FileDownloader.broadcast." + action);
        for (String action : new String[]{"DOWNLOADED", "SAVED", "LOADED", "DELETED", "ERROR"})
            filter.addAction("com.telretra.wahiliaudiobible.AudioCache.broadcast." + action);
        // Intents carrying CATEGORY_DEFAULT only match filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.telretra.wahiliaudiobible.", ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs only onCreate; the tests drive onStartCommand and the public methods
        // directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a process-wide singleton that outlives each test's application.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Stops the service built in setUp by hand; server.stop(0) closes the port without waiting
        // for open exchanges.
        service.onDestroy();
        server.stop(0);
    }

    /** Runs the FileDownloader request that the cache service started, as the system would. */
    private FileDownloader runDownloader() {
        // Takes the oldest intent started from the app and checks that it targets FileDownloader,
        // so the test must have asked for a download first.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // onHandleIntent runs on the test thread and the download has finished when it returns;
        // idle then delivers the broadcasts posted to the main looper.
        downloader.onHandleIntent(request);
        idle();
        return downloader;
    }

    private void idle() {
        // Runs pending main-looper tasks, which is where local broadcasts are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadLandsInCacheWithProgressAndIsFlagged() throws Exception {
        String url = base + "track1.mp3";
        Intent download = new Intent("com.telretra.wahiliaudiobible.AudioCache.action.DOWNLOAD");
        download.putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", url);
        // The intent carries only the URL; the item stays QUEUED until the downloader runs.
        service.onStartCommand(download, 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);

        runDownloader();

        // The target lies in the app's external audio folder, and its bytes must equal AUDIO
        // exactly.
        File file = new File(service.getFilePath(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(app.getExternalFilesDir("audio"), file.getParentFile());
        assertTrue(broadcasts.contains("FileDownloader.broadcast.PROGRESS"));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);

        // A second request finds the file in the cache and downloads nothing; an empty one is
        // refused. Neither puts the service back in the foreground.
        assertTrue(service.enqueueDownload(url, false, false, null));
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A folder as the target: the file is named after the URL.
        Intent toFolder = new Intent(app, FileDownloader.class).putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", base + "named.mp3")
                .putExtra("com.telretra.wahiliaudiobible.extra.TO_PATH", file.getParent());
        Robolectric.buildService(FileDownloader.class, toFolder).create().get().onHandleIntent(toFolder);
        assertTrue(new File(file.getParentFile(), "named.mp3").exists());
    }

    @Test
    public void refusedContentTypeServerErrorAndCutTransferEndInErrorWithNoFile() {
        // Three failures: a refused content type, an HTTP 500 and a cut transfer. Each must end in
        // ERROR with no file left, so partial output has to be removed.
        for (String name : new String[]{"page.html", "broken.mp3", "cut.mp3"}) {
            String url = base + name;
            service.download(url);
            runDownloader();
            // The name is the assertion message, so a failure says which case broke.
            assertEquals(name, CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(name, service.isCached(url));
            assertFalse(name, new File(service.getFilePath(url)).exists());
        }
        // Checked once after the loop, since broadcasts collect across all three cases.
        assertTrue(broadcasts.contains("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsThePartialFile() throws Exception {
        String url = base + "slow.mp3";
        service.download(url);
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // The download runs on its own thread because the server holds slow.mp3 open; the test
        // thread stays free to send cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the first KB has gone out, so the cancels land mid-transfer.
        assertTrue(started.await(5, TimeUnit.SECONDS));

        // A cancel for another URI leaves the download alone, and its queued intent is no
        // download with missing parameters.
        Intent other = new Intent("com.telretra.wahiliaudiobible.FileDownloader.action.CANCEL")
                .putExtra("com.telretra.wahiliaudiobible.extra.FROM_URI", base + "other.mp3");
        // The downloader gets the cancel at both entry points, as an IntentService would:
        // onStartCommand on arrival, then onHandleIntent when the queue reaches it.
        downloader.onStartCommand(other, 0, 2);
        downloader.onHandleIntent(other);
        idle();
        // The slow download is unaffected and still running.
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(url).state);
        assertFalse(broadcasts.contains("FileDownloader.broadcast.ERROR"));

        // The cache service's cancel is taken from the started services and handed to the busy
        // downloader through onStartCommand while its worker is still inside onHandleIntent.
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.onStartCommand(cancel, 0, 3);
        // Releasing the server lets the worker finish; join waits up to 5 s.
        released.countDown();
        worker.join(5000);
        idle();

        // The item is CANCELLED, the partial file is gone and it is not marked cached.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheFileAndTheFlag() throws Exception {
        String url = base + "track2.mp3";
        service.download(url);
        runDownloader();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        // Returns true when there is a file to delete. The deletion finishes later, so the loop
        // polls up to 500 times at 10 ms, idling the looper each time.
        assertTrue(service.deleteCache(url));
        for (int i = 0; i < 500 && service.isCached(url); i++) {
            Thread.sleep(10);
            idle();
        }

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // A deleted item goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        assertTrue(broadcasts.contains("AudioCache.broadcast.DELETED"));
        // A second delete finds nothing and returns false.
        assertFalse(service.deleteCache(url));
    }

    @Test
    public void recordFileIsSavedLoadedBackAndAnOldFileMerged() throws Exception {
        String url = base + "track3.mp3";
        // What is recorded before the first file is chosen stays in that file's record.
        service.setValue(base + "early.mp3", 99, CacheItem.CacheState.STOPPED);
        service.setCurrentFile("Audio43087_cache");
        assertEquals(99, service.getItem(base + "early.mp3").value);
        // setCurrentFile started a load; its intent is held and run only after the save.
        Intent load = shadowOf(app).getNextStartedService();
        service.setValue(url, 1234, CacheItem.CacheState.STOPPED);
        service.setFlag(url, true);

        Intent save = new Intent("com.telretra.wahiliaudiobible.AudioCache.action.SAVE_CACHE");
        // ONLY_IF_CHANGED is set, and the changes just recorded mean the save must still happen.
        save.putExtra("com.telretra.wahiliaudiobible.extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 2);
        Intent saver = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, saver).create().get().onHandleIntent(saver);
        idle();
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));

        // Loaded back into a fresh map, as after a restart.
        AudioCacheService.registerMap("Audio43087_cache", null);
        // Runs the held load, which reads what the saver just wrote.
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        assertTrue(broadcasts.contains("AudioCache.broadcast.LOADED"));
        CacheItem item = service.getItem(url);
        // Value, state and flag all survive the round trip.
        assertEquals(1234, item.value);
        assertEquals(CacheItem.CacheState.STOPPED, item.state);
        assertTrue(item.flag);

        // An old per-screen record file is merged in, then deleted and not asked for again.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState(base + "old.mp3", CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.save(app, "old_cache", old);
        // Starts an AudioCacheLoader intent that reads old_cache into the current map.
        service.requestMerge("old_cache");
        Intent merge = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheLoader.class, merge).create().get().onHandleIntent(merge);
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(base + "old.mp3").state);
        // Merging adds the old entries without overwriting the ones already in the current map.
        assertEquals(1234, service.getItem(url).value);
        service.requestMerge("old_cache");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherRecordFileUpdatesThatFile() throws Exception {
        String url = base + "track4.mp3";
        service.setCurrentFile("first_cache");
        // Drops the load intent started by setCurrentFile.
        shadowOf(app).getNextStartedService();
        service.download(url);
        // The download request is taken while first_cache is current.
        Intent request = shadowOf(app).getNextStartedService();
        service.setCurrentFile("second_cache");
        // After the switch to second_cache the queue is cleared, so the download finishes while
        // another file is current.
        shadowOf(app).clearStartedServices();
        AudioCacheService.registerMap("first_cache", null);

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onHandleIntent(request);
        idle();
        Intent update = null;
        // Finishing the download starts several services; only the last AudioCacheUpdater intent
        // is kept.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
            if (AudioCacheUpdater.class.getName().equals(next.getComponent().getClassName()))
                update = next;
        Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);
        idle();

        // Reads first_cache back from storage, not from memory, to show the updater wrote to that
        // file.
        AudioCacheMap first = AudioCacheLoader.load(app, "first_cache");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(url));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void overCapacityTheOldestRecordsFileIsDeletedAndReported() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and a listener that logs each deletion as the key followed by deleted or
        // kept.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + (success ? " deleted" : " kept")));
        map.setFlag("http://host/a.mp3", true);
        // Only a.mp3 gets a real file, so only its deletion can succeed.
        File a = new File(map.getFilePath("http://host/a.mp3"));
        a.getParentFile().mkdirs();
        assertTrue(a.createNewFile());
        map.setFlag("http://host/b.mp3", true);
        // A third flagged entry exceeds capacity 2 and evicts a, the oldest, so exactly one
        // report, for a, is expected.
        map.setFlag("http://host/c.mp3", true);

        assertEquals(Arrays.asList("http://host/a.mp3 deleted"), deleted);
        assertFalse(a.exists());
        assertFalse(map.hasFile("http://host/a.mp3"));
        // hasFile follows the record, not the disk: c has no file yet still reports true.
        assertTrue(map.hasFile("http://host/c.mp3"));
    }
}
