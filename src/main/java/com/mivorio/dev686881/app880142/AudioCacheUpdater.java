package com.mivorio.dev686881.app880142;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download (KEY, PATH) as cached in a cache file that is not the service's
 * current one (AUDIO_CACHE_FILENAME), and saves that file. The map registered under the name is
 * used when there is one, so a later save of it keeps the change. Broadcasts SAVED or ERROR with
 * every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(R.id.audio_cache_updater_notification,
                new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.KEY");
        Intent result = new Intent("com.mivorio.dev686881.app880142.AudioCacheUpdater.broadcast.SAVED");
        result.putExtras(intent);
        try {
            final File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null)
                map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, intent.getStringExtra("com.mivorio.dev686881.app880142.extra.PATH"));
            map.save(file);
        } catch (IOException e) {
            result.setAction("com.mivorio.dev686881.app880142.AudioCacheUpdater.broadcast.ERROR");
            result.putExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
