/*
 * Runs on the IntentService's worker thread, one request at a time. It reads the named JSON cache
 * file into a fresh AudioCacheMap and hands the map to AudioCacheService before broadcasting. The
 * result action starts as LOADED and is replaced when the file is missing or loading fails, so
 * exactly one broadcast goes out per request.
 */
package com.telretra.wahiliaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * MERGE_AND_DELETE is passed back as given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.telretra.wahiliaudiobible.extra.FILENAME");
        String result = "com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap map = load(this, fileName);
            if (map == null) {
                result = "com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                AudioCacheService.registerMap(fileName, map);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "com.telretra.wahiliaudiobible.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        // A broadcast with a category only matches receivers whose filters list CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.telretra.wahiliaudiobible.extra.FILENAME", fileName);
        broadcast.putExtra("com.telretra.wahiliaudiobible.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.telretra.wahiliaudiobible.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Returns null when the file does not exist.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists())
            return null;
        // The whole file is read into memory before parsing, in reads of 8 KB.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        // The map gets the default capacity and no deletion listener; readJson does not trim, so a
        // file with more records than the capacity loads in full.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.readJson(new JSONArray(bytes.toString("UTF-8")));
        return map;
    }
}
