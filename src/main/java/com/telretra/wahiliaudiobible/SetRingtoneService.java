/*
 * Runs on the IntentService worker thread: onHandleIntent reads the audio item, asset folder and
 * sound type from the intent, saveToMediaStore copies the track into a new media store row through
 * insert and copy, and RingtoneManager is then pointed at that row. A missing item, a live stream,
 * or any IOException or RuntimeException along the way leaves the result at ERROR, so each intent
 * produces exactly one local broadcast.
 */
package com.telretra.wahiliaudiobible;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage as a media store entry and makes it the default ringtone,
 * notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4, as RingtoneManager numbers them). The outcome is
 * broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.telretra.wahiliaudiobible.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.telretra.wahiliaudiobible.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.telretra.wahiliaudiobible.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.telretra.wahiliaudiobible.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.telretra.wahiliaudiobible.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type defaults to the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and changes only after the default has been set, so every
        // failure path broadcasts ERROR.
        String action = BROADCAST_ERROR;
        if (item != null && !item.type.isLiveStream()) {
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, saveToMediaStore(item, folder, type));
                action = BROADCAST_RINGTONE_SET;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        // An intent carrying CATEGORY_DEFAULT only matches receiver filters that list that
        // category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the public folder of its kind of sound, as a media store entry marked
     * with that kind. Asset tracks are read from the playlist's asset folder, the others from their
     * address. From Android 10 on the media store makes the file; before, it is written here first.
     */
    private Uri saveToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, unknown values included, goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one IS_ flag is true for the three known types; an unknown type sets none of
        // them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // For an asset, a non-empty folder is put in front, e.g. folder books and uri gen1.mp3
        // open books/gen1.mp3; otherwise uri alone is the asset path.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            // On Q and later, RELATIVE_PATH places the row in the public folder and the resolver
            // gives the stream to write; DATA is not set.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = insert(values);
                copy(in, getContentResolver().openOutputStream(uri));
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // A folder that is missing and can't be created becomes an IOException, reported as
            // ERROR.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            // A file of the same name already there is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // Before Q the row is inserted only after the copy, and DATA points it at the written
            // file.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return insert(values);
        } finally {
            // The source stream is closed on every path; copy closes the target itself.
            in.close();
        }
    }

    private Uri insert(ContentValues values) throws IOException {
        // A null URI means no row was created, so it is turned into an IOException and the
        // broadcast becomes ERROR.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Unable to add " + values.get(MediaStore.MediaColumns.DISPLAY_NAME) + " to the media store");
        }
        return uri;
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and closes out even when a read or write fails;
     * in stays open for the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
