/*
 * Writes one cache map to disk on a worker thread: onHandleIntent looks up the map by file name in
 * AudioCacheService, calls its save, which holds the map's lock while writing, and reports the
 * outcome by local broadcast.
 */
package com.mivorio.dev686881.app880142;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered under FILENAME to that file in the app's private files and
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");
        Intent result = new Intent("com.mivorio.dev686881.app880142.AudioCacheSaver.broadcast.SAVED");
        try {
            // The file is opened for writing from the start, so it ends up holding the item count
            // followed by each item as the map stands during this call.
            AudioCacheService.getCache(fileName).save(getFileStreamPath(fileName));
        } catch (IOException e) {
            // Only the action changes on failure; the same intent still gets FILENAME below, so a
            // receiver can match the answer to its request.
            result.setAction("com.mivorio.dev686881.app880142.AudioCacheSaver.broadcast.ERROR");
            result.putExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev686881.app880142.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
