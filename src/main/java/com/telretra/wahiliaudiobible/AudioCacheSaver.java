/*
 * Saves one registered cache map to its JSON file on an IntentService worker thread and reports
 * the result by local broadcast. onCreate puts the service in the foreground before any work
 * starts. AudioCacheUpdater calls save and buildNotification directly as well.
 */
package com.telretra.wahiliaudiobible;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, then
 * broadcasts SAVED or ERROR with the name. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Foreground from creation, before onHandleIntent runs, under the id AudioCacheUpdater
        // also uses.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
        // Only a map registered in this process can be saved; the file itself is not read.
        AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
        String result = "com.telretra.wahiliaudiobible.AudioCacheSaver.broadcast.SAVED";
        try {
            if (map == null)
                throw new IOException("No cache map for " + fileName);
            save(this, fileName, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "com.telretra.wahiliaudiobible.AudioCacheSaver.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telretra.wahiliaudiobible.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier contents of the file.
        FileOutputStream out = context.openFileOutput(fileName, MODE_PRIVATE);
        try {
            // toJson holds the map's lock, so the records written form one consistent snapshot.
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * The notification of the cache's short foreground services, on the cache's channel.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }
}
