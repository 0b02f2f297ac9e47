package com.mivorio.dev686881.app880142;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags with MediaMetadataRetriever: execute(urlOrPath), an http(s) url or a file
 * path. The Callback gets the AudioTags through onComplete, or onError when the track can't be
 * read.
 */
class AudioInfoTask<T extends AudioTags> extends TrackInfoTask<String, T> {
    //----------------------------------------------------------------------------------------------
    AudioInfoTask(Callback<T> aCallback) {
        super(aCallback);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    T getInfo(String aUrlOrPath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isHttp(aUrlOrPath)) {
                retriever.setDataSource(aUrlOrPath, new HashMap<String, String>());
            } else {
                retriever.setDataSource(aUrlOrPath);
            }
            return readTags(retriever);
        } finally {
            retriever.release();
        }
    }
    //----------------------------------------------------------------------------------------------
    /** The tags of the retriever's data source. */
    @SuppressWarnings("unchecked")
    static <T extends AudioTags> T readTags(MediaMetadataRetriever aRetriever) {
        AudioTags tags = new AudioTags();
        tags.title = aRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = aRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = aRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = aRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return (T) tags;
    }
}
