/*
 * Handles each request on the IntentService worker thread. It reads the item, the asset folder and
 * the sound type from the extras, creates a media store entry flagged for that type, streams the
 * track's bytes into it and sets the entry as the system default. An IOException or
 * SecurityException becomes an ERROR broadcast carrying the exception message; otherwise
 * RINGTONE_SET is sent. Both broadcast actions start with the class prefix.
 */
package com.ixlerel.dev863890.app957254;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it through the media store
 * into the shared folder of that kind of sound and makes it the default through RingtoneManager.
 * Reports RINGTONE_SET, or ERROR with its message, as a local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.ixlerel.dev863890.app957254.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | SecurityException e) {
            result = new Intent(PREFIX + "ERROR");
            // The message may be null when the exception carries none.
            result.putExtra("com.ixlerel.dev863890.app957254.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        // An asset is read from the given folder, e.g. folder "sounds" with uri "bell.mp3" opens
        // "sounds/bell.mp3"; any other uri is opened as a URL.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        try {
            // The last path segment serves as both the display name and the input for the MIME
            // guess, which is null for an unknown extension.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundDirectory(type));
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one flag is true; any other type sets none of them
            // and falls to the ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (soundUri == null) {
                // The outer finally still closes the input stream.
                throw new IOException("The media store did not take " + name);
            }

            OutputStream out = getContentResolver().openOutputStream(soundUri);
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read signals the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed before the default changes, so the new default points at a
                // complete file.
                out.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } finally {
            in.close();
        }
    }

    /**
     * The shared storage folder the entry goes into; TYPE_RINGTONE and any unknown type share the
     * ringtones folder.
     */
    private static String getSoundDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
