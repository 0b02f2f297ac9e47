package com.mivorio.dev686881.app880142;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of an audio screen, with the current track and the shuffle and repeat modes.
 * PlaylistExpander builds one from the screen's track arrays, replacing each playlist entry (an m3u
 * or pls file) by its tracks; PlaylistLoader saves it to and loads it from a JSON file in the
 * app's files.
 */
public class Playlist {

    enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Why the playlist moves on: the user asked for the next track, or the current track ended.
     */
    enum AdvanceReason {MANUAL, TRACK_ENDED}

    /**
     * AUTOMATIC expands the playlist entries while the playlist is built.
     */
    enum ExpansionMode {AUTOMATIC}

    /**
     * The application context, kept from the calls that pass a Context, for the expanders that the
     * playlist managers build without one: expanding reads the app's assets.
     */
    private static volatile Context appContext;
    private static final Object LOCK = new Object();

    String id;
    /**
     * The folder that asset uris are relative to; empty when they are paths from the assets root.
     */
    String folder = "";
    // Descriptive fields, which the playlist managers carry over into the expanded playlist
    String name;
    String title;
    String album;
    String artist;
    String artwork;
    String artworkUrl;
    String imageUri;
    String imageUrl;
    String author;
    String category;
    String description;
    String link;
    String baseUrl;
    String order;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * The index of the current track, -1 when there is none.
     */
    int currentTrack = -1;
    /**
     * The playback position in the current track, in milliseconds, saved with the playlist.
     */
    int trackPosition;
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    //----------------------------------------------------------------------------------------------
    private static void keep(Context aContext) {
        appContext = aContext.getApplicationContext();
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True when one of the screen's track entries is a playlist, which the playlist manager then
     * has to expand.
     */
    static boolean isExpandable(Context aContext, int aTypesRes, int aFilesRes) {
        keep(aContext);
        String[] types = aContext.getResources().getStringArray(aTypesRes);
        String[] files = aContext.getResources().getStringArray(aFilesRes);
        for (int i = 0; i < files.length; ++i) {
            if (AudioItem.TrackType.from(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Makes the playlists that the managers built or loaded on their worker threads wholly visible
     * to the calling thread, before it compares them.
     */
    static void sync() {
        synchronized (LOCK) {
            // The lock the builders and loaders fill their playlists under: taking it is enough
        }
    }
    //----------------------------------------------------------------------------------------------
    int size() {
        return items.size();
    }
    //----------------------------------------------------------------------------------------------
    boolean isValid(int aIndex) {
        return aIndex >= 0 && aIndex < items.size();
    }
    //----------------------------------------------------------------------------------------------
    AudioItem itemAt(int aIndex) {
        return isValid(aIndex) ? items.get(aIndex) : null;
    }
    //----------------------------------------------------------------------------------------------
    String uriAt(int aIndex) {
        AudioItem item = itemAt(aIndex);
        return (null != item) ? item.uri : null;
    }
    //----------------------------------------------------------------------------------------------
    int currentIndex() {
        return currentTrack;
    }
    //----------------------------------------------------------------------------------------------
    AudioItem currentItem() {
        return itemAt(currentTrack);
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Makes the track at the index current; an index out of range leaves no current track.
     */
    void setCurrent(int aIndex) {
        currentTrack = isValid(aIndex) ? aIndex : -1;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True for the current track, the one that play, pause and stop act on.
     */
    boolean isCurrent(int aIndex) {
        return isValid(aIndex) && aIndex == currentTrack;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Moves to the next track and returns its index. When the current track ended, ONE_TRACK keeps
     * it. After the last track ALL_TRACKS goes back to the first; otherwise no track is current
     * (-1), and the next advance starts again from the first.
     */
    int advance(AdvanceReason aReason) {
        if (aReason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && isValid(currentTrack)) {
            return currentTrack;
        }
        if (currentTrack + 1 < items.size()) {
            ++currentTrack;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentTrack = 0;
        } else {
            currentTrack = -1;
        }
        return currentTrack;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Moves to the previous track and returns its index. Before the first track ALL_TRACKS goes
     * to the last one; otherwise the first track stays current.
     */
    int previous() {
        if (currentTrack > 0) {
            --currentTrack;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = items.size() - 1;
        } else if (!items.isEmpty()) {
            currentTrack = 0;
        }
        return currentTrack;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * Puts the tracks in a random order; the current track stays current.
     */
    void shuffle() {
        AudioItem current = currentItem();
        Collections.shuffle(items);
        if (null != current) {
            currentTrack = items.indexOf(current);
        }
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True when the other is this playlist, perhaps another copy of it: it has the same id.
     */
    boolean isSamePlaylist(Playlist aOther) {
        return null != aOther && (this == aOther || (null != id && id.equals(aOther.id)));
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True when the other holds the same tracks in the same order.
     */
    boolean sameTracks(Playlist aOther) {
        if (null == aOther || aOther.size() != size()) return false;
        for (int i = 0; i < items.size(); ++i) {
            if (!AudioItem.matches(items.get(i), aOther.items.get(i))) return false;
        }
        return true;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * True when the other is a copy of this playlist in the same state: the same tracks, current
     * track and modes.
     */
    boolean isEqualTo(Object aOther) {
        if (this == aOther) return true;
        if (!(aOther instanceof Playlist)) return false;
        Playlist other = (Playlist) aOther;
        return isSamePlaylist(other) && sameTracks(other) && currentTrack == other.currentTrack
                && shuffleMode == other.shuffleMode && repeatMode == other.repeatMode;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The index of the first track equal to the item, -1 when there is none.
     */
    int indexOf(AudioItem aItem) {
        for (int i = 0; i < items.size(); ++i) {
            if (AudioItem.matches(items.get(i), aItem)) return i;
        }
        return -1;
    }
    //----------------------------------------------------------------------------------------------
    /**
     * The index of the first track with the uri, -1 when there is none.
     */
    int indexOfUri(String aUri) {
        for (int i = 0; i < items.size(); ++i) {
            if (null != aUri && aUri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }
    //----------------------------------------------------------------------------------------------
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("folder", folder);
        json.put("name", name);
        json.put("title", title);
        json.put("album", album);
        json.put("artist", artist);
        json.put("artwork", artwork);
        json.put("artworkUrl", artworkUrl);
        json.put("imageUri", imageUri);
        json.put("imageUrl", imageUrl);
        json.put("author", author);
        json.put("category", category);
        json.put("description", description);
        json.put("link", link);
        json.put("baseUrl", baseUrl);
        json.put("order", order);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentTrack", currentTrack);
        json.put("trackPosition", trackPosition);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(item.toJson());
        }
        json.put("items", array);
        return json;
    }
    //----------------------------------------------------------------------------------------------
    private static Playlist fromJson(JSONObject aJson) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = aJson.optString("id", null);
        playlist.folder = aJson.optString("folder", "");
        playlist.name = aJson.optString("name", null);
        playlist.title = aJson.optString("title", null);
        playlist.album = aJson.optString("album", null);
        playlist.artist = aJson.optString("artist", null);
        playlist.artwork = aJson.optString("artwork", null);
        playlist.artworkUrl = aJson.optString("artworkUrl", null);
        playlist.imageUri = aJson.optString("imageUri", null);
        playlist.imageUrl = aJson.optString("imageUrl", null);
        playlist.author = aJson.optString("author", null);
        playlist.category = aJson.optString("category", null);
        playlist.description = aJson.optString("description", null);
        playlist.link = aJson.optString("link", null);
        playlist.baseUrl = aJson.optString("baseUrl", null);
        playlist.order = aJson.optString("order", null);
        playlist.shuffleMode = ShuffleMode.valueOf(aJson.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(aJson.getString("repeatMode"));
        JSONArray array = aJson.getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            playlist.items.add(AudioItem.fromJson(array.getJSONObject(i)));
        }
        playlist.setCurrent(aJson.getInt("currentTrack"));
        playlist.trackPosition = aJson.getInt("trackPosition");
        return playlist;
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Builds a playlist. A screen builds it from its track arrays (withTracks); a playlist manager
     * builds the expanded playlist from the track arrays (addTracks) after copying the descriptive
     * fields of the playlist it expands. Building expands each playlist entry: an m3u or pls file,
     * read from the app's assets or, for an http url, from the network. Building runs on the
     * caller's thread; cancel may be called from any thread.
     */
    static class PlaylistExpander {

        private enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * The key the screen keeps its playlist under; building does not use it.
         */
        String storageKey;
        ExpansionMode expandMode = ExpansionMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String playlistId;
        // Descriptive fields, copied into the playlist
        String name;
        String title;
        String album;
        String artist;
        String artwork;
        String artworkUrl;
        String imageUri;
        String imageUrl;
        String author;
        String category;
        String description;
        String link;
        String baseUrl;
        String order;
        int currentTrack = -1;
        int trackPosition;
        // Each entry holds a file, title, description and track type
        private final List<String[]> entries = new ArrayList<String[]>();
        private State state = State.PENDING;
        private volatile HttpURLConnection connection;

        //------------------------------------------------------------------------------------------
        PlaylistExpander(Context aContext) {
            keep(aContext);
        }
        //------------------------------------------------------------------------------------------
        /**
         * The name is also the title until a title is set.
         */
        PlaylistExpander(String aId, String aName) {
            playlistId = aId;
            name = aName;
            title = aName;
        }
        //------------------------------------------------------------------------------------------
        PlaylistExpander withTracks(Context aContext, int aFilesRes, int aTitlesRes,
                                    int aDescriptionsRes, int aTypesRes) {
            keep(aContext);
            Resources resources = aContext.getResources();
            return addTracks(resources.getStringArray(aFilesRes),
                    resources.getStringArray(aTitlesRes),
                    resources.getStringArray(aDescriptionsRes),
                    resources.getStringArray(aTypesRes));
        }
        //------------------------------------------------------------------------------------------
        PlaylistExpander addTracks(String[] aFiles, String[] aTitles, String[] aDescriptions,
                                   String[] aTypes) {
            for (int i = 0; i < aFiles.length; ++i) {
                entries.add(new String[]{aFiles[i], aTitles[i], aDescriptions[i], aTypes[i]});
            }
            return this;
        }
        //------------------------------------------------------------------------------------------
        synchronized boolean isPending() {
            return state == State.PENDING;
        }
        //------------------------------------------------------------------------------------------
        synchronized boolean isRunning() {
            return state == State.RUNNING;
        }
        //------------------------------------------------------------------------------------------
        synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }
        //------------------------------------------------------------------------------------------
        /**
         * Stops the building: build returns null. A download under way is broken off.
         */
        void cancel() {
            synchronized (this) {
                state = State.CANCELLED;
            }
            HttpURLConnection current = connection;
            if (null != current) {
                current.disconnect();
            }
        }
        //------------------------------------------------------------------------------------------
        private synchronized boolean setState(State aState) {
            if (state == State.CANCELLED) return false;
            state = aState;
            return true;
        }
        //------------------------------------------------------------------------------------------
        /**
         * The playlist, or null when building was cancelled or a playlist entry could not be read.
         */
        Playlist build() {
            if (!setState(State.RUNNING)) return null;
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                for (String[] entry : entries) {
                    AudioItem.TrackType type = AudioItem.TrackType.from(entry[3]);
                    if (type == AudioItem.TrackType.PLAYLIST
                            && expandMode == ExpansionMode.AUTOMATIC) {
                        expandEntry(entry[0], entry[2], tracks);
                    } else {
                        tracks.add(new AudioItem(entry[0], entry[1], entry[2], type));
                    }
                }
            } catch (IOException ex) {
                if (!setState(State.FAILED)) return null;
                ex.printStackTrace();
                return null;
            }
            Playlist playlist = new Playlist();
            synchronized (LOCK) {
                playlist.id = playlistId;
                playlist.name = name;
                playlist.title = title;
                playlist.album = album;
                playlist.artist = artist;
                playlist.artwork = artwork;
                playlist.artworkUrl = artworkUrl;
                playlist.imageUri = imageUri;
                playlist.imageUrl = imageUrl;
                playlist.author = author;
                playlist.category = category;
                playlist.description = description;
                playlist.link = link;
                playlist.baseUrl = baseUrl;
                playlist.order = order;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.items.addAll(tracks);
                playlist.setCurrent(currentTrack);
                playlist.trackPosition = trackPosition;
            }
            return setState(State.DONE) ? playlist : null;
        }
        //------------------------------------------------------------------------------------------
        /**
         * Adds the tracks of an m3u or pls file. An entry that is an http url is a stream; other
         * entries are relative to the playlist file's own folder (its url for a remote file):
         * assets for a playlist in the assets, or a file for an absolute path.
         */
        private void expandEntry(String aFile, String aDescription, List<AudioItem> aTracks)
                throws IOException {
            boolean remote = AudioItem.isHttp(aFile);
            String text = remote ? download(aFile) : readAsset(aFile);
            String folder = aFile.substring(0, aFile.lastIndexOf('/') + 1);
            for (String[] track : parse(text)) {
                String uri = track[0];
                AudioItem.TrackType type = AudioItem.TrackType.STREAM;
                if (remote) {
                    uri = new URL(new URL(aFile), uri).toString();
                } else if (uri.startsWith("file://")) {
                    uri = uri.substring("file://".length());
                    type = AudioItem.TrackType.FILE;
                } else if (uri.startsWith("/")) {
                    type = AudioItem.TrackType.FILE;
                } else if (!AudioItem.isHttp(uri)) {
                    uri = folder + uri;
                    type = AudioItem.TrackType.ASSET;
                }
                String title = track[1];
                if (null == title) {
                    title = uri.substring(uri.lastIndexOf('/') + 1);
                }
                aTracks.add(new AudioItem(uri, title, aDescription, type));
            }
        }
        //------------------------------------------------------------------------------------------
        private String readAsset(String aPath) throws IOException {
            return read(appContext.getAssets().open(aPath));
        }
        //------------------------------------------------------------------------------------------
        private String download(String aUrl) throws IOException {
            HttpURLConnection http = (HttpURLConnection) new URL(aUrl).openConnection();
            connection = http;
            try {
                if (isCancelled()) throw new InterruptedIOException("cancelled");
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + aUrl);
                }
                return read(http.getInputStream());
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can break a connection under way
                // with a runtime exception instead of an IOException.
                if (isCancelled()) throw new InterruptedIOException("cancelled");
                throw e;
            } finally {
                connection = null;
                http.disconnect();
            }
        }
        //------------------------------------------------------------------------------------------
        /**
         * The tracks of a playlist file, each as its location and title (null when the file gives
         * none). A pls file starts with "[playlist]"; anything else is read as an m3u.
         */
        private static List<String[]> parse(String aText) {
            List<String[]> tracks = new ArrayList<String[]>();
            String[] lines = aText.split("\r\n|\r|\n");
            int first = 0;
            while (first < lines.length && lines[first].trim().isEmpty()) ++first;
            if (first < lines.length && "[playlist]".equalsIgnoreCase(lines[first].trim())) {
                // pls: FileN=location and TitleN=title, in the order of N
                Map<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    String key = line.substring(0, Math.max(equals, 0)).trim()
                            .toLowerCase(Locale.US);
                    boolean isFile = key.matches("file\\d+");
                    if (isFile || key.matches("title\\d+")) {
                        Integer number = Integer.valueOf(key.substring(isFile ? 4 : 5));
                        String[] track = numbered.get(number);
                        if (null == track) {
                            track = new String[2];
                            numbered.put(number, track);
                        }
                        track[isFile ? 0 : 1] = line.substring(equals + 1).trim();
                    }
                }
                for (String[] track : numbered.values()) {
                    if (null != track[0]) tracks.add(track);
                }
            } else {
                // m3u: one location a line; "#EXTINF:seconds,title" gives the next one's title
                String title = null;
                for (String line : lines) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        tracks.add(new String[]{line, title});
                        title = null;
                    }
                }
            }
            return tracks;
        }
    }

    //----------------------------------------------------------------------------------------------
    /**
     * Saves a playlist to a JSON file in the app's files, or loads one from it, with the time it
     * was saved. A playlist manager sets mode to CANCELLED from another thread to stop a load.
     */
    static class PlaylistLoader {

        enum LoadMode {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        volatile LoadMode mode = LoadMode.PENDING;
        /**
         * When the file was saved, in milliseconds since 1970.
         */
        long timestamp;
        private Playlist playlist;

        //------------------------------------------------------------------------------------------
        PlaylistLoader() {
        }
        //------------------------------------------------------------------------------------------
        PlaylistLoader(Playlist aPlaylist) {
            playlist = aPlaylist;
        }
        //------------------------------------------------------------------------------------------
        boolean isPending() {
            return mode == LoadMode.PENDING;
        }
        //------------------------------------------------------------------------------------------
        boolean isRunning() {
            return mode == LoadMode.RUNNING;
        }
        //------------------------------------------------------------------------------------------
        boolean isFailed() {
            return mode == LoadMode.FAILED;
        }
        //------------------------------------------------------------------------------------------
        boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }
        //------------------------------------------------------------------------------------------
        private synchronized boolean setMode(LoadMode aMode) {
            if (mode == LoadMode.CANCELLED) return false;
            mode = aMode;
            return true;
        }
        //------------------------------------------------------------------------------------------
        /**
         * Reads the file and its timestamp. Throws FileNotFoundException when there is no such
         * file, and IOException when it cannot be read as a playlist. A cancelled load reads
         * nothing more.
         */
        void load(Context aContext, String aFilename) throws IOException {
            keep(aContext);
            if (!setMode(LoadMode.RUNNING)) return;
            try {
                JSONObject json = new JSONObject(read(aContext.openFileInput(aFilename)));
                synchronized (LOCK) {
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json.getJSONObject("playlist"));
                }
            } catch (JSONException ex) {
                setMode(LoadMode.FAILED);
                throw new IOException("Not a playlist file: " + aFilename, ex);
            } catch (IOException ex) {
                setMode(LoadMode.FAILED);
                throw ex;
            }
            setMode(LoadMode.DONE);
        }
        //------------------------------------------------------------------------------------------
        /**
         * The playlist that load read.
         */
        Playlist createPlaylist(Context aContext) {
            keep(aContext);
            return playlist;
        }
        //------------------------------------------------------------------------------------------
        /**
         * Writes the playlist with the time now. A loader cancelled before it starts writes
         * nothing and throws.
         */
        void save(Context aContext, String aFilename) throws IOException {
            keep(aContext);
            if (!setMode(LoadMode.RUNNING)) throw new InterruptedIOException("cancelled");
            OutputStream out = null;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", playlist.toJson());
                out = aContext.openFileOutput(aFilename, Context.MODE_PRIVATE);
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException ex) {
                setMode(LoadMode.FAILED);
                throw new IOException("Cannot write playlist " + aFilename, ex);
            } catch (IOException ex) {
                setMode(LoadMode.FAILED);
                throw ex;
            } finally {
                if (null != out) out.close();
            }
            setMode(LoadMode.DONE);
        }
    }

    //----------------------------------------------------------------------------------------------
    private static String read(InputStream aIn) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = aIn.read(buffer); n != -1; n = aIn.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            aIn.close();
        }
    }
}
