package com.mivorio.dev686881.app880142;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's tags with MediaMetadataRetriever: execute(assetFileDescriptor), which it
 * closes. The AudioInfoTask.Callback gets the AudioTags through onComplete, or onError when the
 * asset can't be read.
 */
class AssetInfoTask<T extends AudioTags> extends TrackInfoTask<AssetFileDescriptor, T> {
    //----------------------------------------------------------------------------------------------
    AssetInfoTask(AudioInfoTask.Callback<T> aCallback) {
        super(aCallback);
    }
    //----------------------------------------------------------------------------------------------
    @Override
    T getInfo(AssetFileDescriptor aAsset) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(aAsset.getFileDescriptor(), aAsset.getStartOffset(),
                    aAsset.getLength());
            return AudioInfoTask.readTags(retriever);
        } finally {
            retriever.release();
            aAsset.close();
        }
    }
}
