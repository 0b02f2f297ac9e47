package com.mivorio.dev686881.app880142;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. An asset track's uri is its path under the app's assets (relative to
 * the playlist's folder), a file track's uri is a path on the device, and a stream or live
 * track's uri is an http or https url.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, read case-insensitively from the track types array ("asset", "file",
     * "stream", "live" or "playlist"). A playlist entry is an m3u or pls file that expanding
     * replaces with its tracks.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, LIVE, PLAYLIST;
        //------------------------------------------------------------------------------------------
        public boolean isLive() {
            return this == LIVE;
        }
        //------------------------------------------------------------------------------------------
        static TrackType from(String aName) {
            return valueOf(aName.trim().toUpperCase(Locale.US));
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    TrackType trackType;

    //----------------------------------------------------------------------------------------------
    AudioItem(String aUri, String aTitle, String aDescription, TrackType aTrackType) {
        uri = aUri;
        title = aTitle;
        description = aDescription;
        trackType = aTrackType;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * A track that is no track: it has no uri, so it is the same track as none.
     */
    static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True when the two are the same object, or both are tracks with all the same fields.
     */
    static boolean matches(AudioItem aFirst, AudioItem aSecond) {
        if (aFirst == aSecond) return true;
        if (null == aFirst || null == aSecond) return false;
        return aFirst.isSameTrack(aSecond) && aFirst.trackType == aSecond.trackType
                && same(aFirst.title, aSecond.title)
                && same(aFirst.description, aSecond.description)
                && same(aFirst.artist, aSecond.artist) && same(aFirst.album, aSecond.album)
                && same(aFirst.year, aSecond.year);
    }
    //----------------------------------------------------------------------------------------------
    private static boolean same(String aFirst, String aSecond) {
        return (null == aFirst) ? null == aSecond : aFirst.equals(aSecond);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True when the other item plays the same uri.
     */
    boolean isSameTrack(AudioItem aOther) {
        return null != aOther && null != uri && uri.equals(aOther.uri);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True for a remote track, one played from an http or https url.
     */
    boolean isStream() {
        return null != uri && isHttp(uri);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True for an http or https url.
     */
    static boolean isHttp(String aUri) {
        String lower = aUri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
    //----------------------------------------------------------------------------------------------
    /**
     * A remote track can be downloaded to the cache, unless it is a live stream, which never ends.
     */
    boolean isCacheable() {
        return isStream() && !trackType.isLive();
    }
    //----------------------------------------------------------------------------------------------
    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }
    //----------------------------------------------------------------------------------------------
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("trackType", trackType.name());
        return json;
    }
    //----------------------------------------------------------------------------------------------
    static AudioItem fromJson(JSONObject aJson) throws JSONException {
        AudioItem item = new AudioItem(aJson.optString("uri", null),
                aJson.optString("title", null), aJson.optString("description", null),
                TrackType.valueOf(aJson.getString("trackType")));
        item.artist = aJson.optString("artist", null);
        item.album = aJson.optString("album", null);
        item.year = aJson.optString("year", null);
        return item;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }
    //----------------------------------------------------------------------------------------------
    @Override
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeString(uri);
        aDest.writeString(title);
        aDest.writeString(description);
        aDest.writeString(artist);
        aDest.writeString(album);
        aDest.writeString(year);
        aDest.writeString(trackType.name());
    }
    //----------------------------------------------------------------------------------------------
    public static final Parcelable.Creator<AudioItem> CREATOR =
            new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel aSource) {
            AudioItem item = new AudioItem(aSource.readString(), aSource.readString(),
                    aSource.readString(), null);
            item.artist = aSource.readString();
            item.album = aSource.readString();
            item.year = aSource.readString();
            item.trackType = TrackType.valueOf(aSource.readString());
            return item;
        }
        //------------------------------------------------------------------------------------------
        @Override
        public AudioItem[] newArray(int aSize) {
            return new AudioItem[aSize];
        }
    };
}
