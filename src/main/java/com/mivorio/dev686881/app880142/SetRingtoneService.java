package com.mivorio.dev686881.app880142;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The screens start it with
 * the track (AUDIO_ITEM), the folder its asset path is relative to (AUDIO_FOLDER) and the
 * RingtoneManager type (RINGTONE_TYPE). The track, an asset, a file or an http url, is copied
 * into the public Ringtones, Notifications or Alarms folder, registered in MediaStore and made
 * the default of that type. The result is broadcast locally: RINGTONE_SET, or ERROR with the
 * reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent aIntent) {
        if (null == aIntent) {
            return;
        }
        AudioItem item = aIntent.getParcelableExtra("com.mivorio.dev686881.app880142.SetRingtoneService.AUDIO_ITEM");
        String folder = aIntent.getStringExtra("com.mivorio.dev686881.app880142.SetRingtoneService.AUDIO_FOLDER");
        int ringtoneType = aIntent.getIntExtra("com.mivorio.dev686881.app880142.SetRingtoneService.RINGTONE_TYPE", -1);
        Intent result = new Intent("com.mivorio.dev686881.app880142.SetRingtoneService.RINGTONE_SET");
        try {
            String directory = getPublicDirectoryName(ringtoneType);
            Uri uri;
            InputStream in = openTrack(item, folder);
            try {
                uri = save(in, item, directory, ringtoneType);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
        } catch (Exception ex) {
            // IOException for a track that can't be read or saved, SecurityException for a
            // storage or settings permission that was taken back.
            ex.printStackTrace();
            result = new Intent("com.mivorio.dev686881.app880142.SetRingtoneService.ERROR");
            result.putExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE", ex.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
    //----------------------------------------------------------------------------------------------
    private String getPublicDirectoryName(int aRingtoneType) throws IOException {
        switch (aRingtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IOException("Invalid type: " + aRingtoneType);
        }
    }
    //----------------------------------------------------------------------------------------------
    private InputStream openTrack(AudioItem aItem, String aFolder) throws IOException {
        if (aItem.isAsset()) {
            // Asset path is relative to the playlist folder
            String path = aItem.uri;
            if (null != aFolder && !"".equals(aFolder)) {
                path = aFolder + "/" + aItem.uri;
            }
            return getAssets().open(path);
        } else if (aItem.isStream()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(aItem.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int status = connection.getResponseCode();
            if (HttpURLConnection.HTTP_OK != status) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " from " + aItem.uri);
            }
            return connection.getInputStream();
        }
        return new FileInputStream(aItem.uri);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Copies the track into the public folder and registers it in MediaStore; returns its entry.
     * From Android Q on, MediaStore makes the file in the folder it is given and the track is
     * written through the entry (it refuses a path); before, the file is written first and its
     * path registered.
     */
    private Uri save(InputStream aIn, AudioItem aItem, String aDirectory, int aRingtoneType)
            throws IOException {
        // The file keeps the track's own name: the last part of its path or url.
        String name = aItem.uri;
        int end = name.indexOf('?');
        if (end != -1) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.length() == 0) {
            name = aItem.title;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name).toLowerCase(Locale.US));
        if (null == mimeType) {
            mimeType = "audio/*";
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE,
                null != aItem.title && aItem.title.length() > 0 ? aItem.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                aRingtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                aRingtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                aRingtoneType == RingtoneManager.TYPE_ALARM);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, aDirectory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (null != uri) {
                copy(aIn, getContentResolver().openOutputStream(uri));
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(aDirectory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            File file = new File(dir, name);
            copy(aIn, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        }
        if (null == uri) {
            throw new IOException("Unable to register " + name);
        }
        return uri;
    }
    //----------------------------------------------------------------------------------------------
    private static void copy(InputStream aIn, OutputStream aOut) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while (-1 != (count = aIn.read(buffer))) {
                aOut.write(buffer, 0, count);
            }
        } finally {
            aOut.close();
        }
    }
}
