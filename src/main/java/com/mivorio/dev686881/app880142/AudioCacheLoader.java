package com.mivorio.dev686881.app880142;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache index file from the app's private files into a new AudioCacheMap, registers it
 * with AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 * Each answer carries FILENAME and MERGE_AND_DELETE as asked. Requests run one after another.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev686881.app880142.extra.FILENAME");
        Intent result = new Intent("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.LOADED");
        try {
            // registered before LOADED is sent: the service reads it back by name
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(getFileStreamPath(fileName)));
        } catch (FileNotFoundException e) {
            result.setAction("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            result.setAction("com.mivorio.dev686881.app880142.AudioCacheLoader.broadcast.ERROR");
            result.putExtra("com.mivorio.dev686881.app880142.extra.ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev686881.app880142.extra.FILENAME", fileName);
        result.putExtra("com.mivorio.dev686881.app880142.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev686881.app880142.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
