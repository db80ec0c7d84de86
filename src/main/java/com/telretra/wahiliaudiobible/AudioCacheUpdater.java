/*
 * Marks one track as downloaded in a given cache file and writes the file back, on an
 * IntentService worker with the shared cache notification in the foreground. The map comes from
 * the registry, else from the file, else starts empty. The broadcast carries all of the request's
 * extras, so receivers get KEY and the file name back.
 */
package com.telretra.wahiliaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded in the cache file AUDIO_CACHE_FILENAME, which is not the
 * service's current file, and saves it; then broadcasts SAVED or ERROR with the request's extras.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and broadcasts nothing.
        if (!"com.telretra.wahiliaudiobible.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.KEY");
        String result = "com.telretra.wahiliaudiobible.AudioCacheUpdater.broadcast.SAVED";
        try {
            // A map still registered in this process holds the newest records of that file.
            AudioCacheMap map = AudioCacheService.getRegisteredMap(fileName);
            if (map == null)
                map = AudioCacheLoader.load(this, fileName);
            // With no file yet, a new map with the default capacity is created; it is saved but
            // not registered.
            if (map == null)
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.setFlag(key, true);
            // setState comes after setFlag, so a registered map's state listener sees the flag
            // already set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "com.telretra.wahiliaudiobible.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
