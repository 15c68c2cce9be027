/*
 * Holds a station's tracks and play position, moves through them in sequential or shuffled order,
 * and turns a list to and from its JSON file. PlaylistBuilder extends Playlist, so it carries the
 * same public fields, and build copies them into a plain Playlist by reflection. PlaylistLoader
 * uses the same reflective field list to write every non-null String field, and it reads members
 * back by name. A public String field added to Playlist is therefore copied and saved with no
 * other change. Both helper classes keep a state whose CANCELLED value, once set, is never
 * replaced by their own setState.
 */
package com.mivorio.dev531981.app502656;

import android.content.Context;
import android.content.res.Resources;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * A station's track list: its items, the current index, the play order and repeat setting, and
 * the asset folder that its asset tracks open from. A station builds it with PlaylistBuilder from
 * four parallel string arrays, RadioNNNNNN_track_files, _titles, _descriptions and _types, one
 * entry per track; its PlaylistManager keeps it in a JSON file in app storage with PlaylistLoader.
 * <p>
 * Each entry of a RadioNNNNNN_track_types array is a track-type code (AudioItem.TrackType):
 * <ul>
 * <li>"live": a live stream; the file entry is its URL, e.g. http://localhost:8000/radio192389.</li>
 * <li>"asset": a file bundled in the APK; the file entry is its name in the playlist folder, e.g.
 * "track.mp3" opens as assets/Radio192389/radio_playlist_34/track.mp3.</li>
 * <li>"remote": a file on a server, e.g. http://localhost:8000/files/x.mp3; only these can be
 * downloaded and cached.</li>
 * </ul>
 * <p>
 * The file (RadioNNNNNN_playlist.json) is one JSON object whose first member is the save time, so
 * that the age of a file is known before its body is read:
 * {"timestamp": ms since 1970, "playlist": {"id": ..., "folder": ..., the other texts,
 * "currentIndex": n, "shuffleMode": "SEQUENTIAL", "repeatMode": "OFF",
 * "items": [{"type": "live", "uri": ..., "title": ..., "description": ...}, ...]}}.
 */
public class Playlist {
    /** Play order. Stored by name() in the preference "PLAYLIST_MODE". */
    public enum ShuffleMode {
        /**
         * readPlaylist maps the stored name back with valueOf, so renaming a constant makes older
         * files fail to load.
         */
        SEQUENTIAL,
        SHUFFLE
    }

    /** Stored by name() in the preference "REPEAT_MODE"; the repeat button cycles the three. */
    public enum RepeatMode {
        /**
         * Renaming a constant makes readPlaylist's valueOf fail on files that hold the old name.
         */
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** How a list is expanded; stations always ask for AUTOMATIC. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the list moves on: MANUAL is the Next button. */
    public enum AdvanceReason {
        MANUAL
    }

    /**
     * One generator, shared by all playlists, for the shuffle order.
     */
    private static final Random RANDOM = new Random();

    /** The owner's class name. It stays the same when the list is expanded, saved and loaded. */
    public String id;
    /** Asset folder, e.g. "Radio192389/radio_playlist_34"; null or empty means the uri alone. */
    public String folder;
    /**
     * These are the values a read file keeps when it has no shuffleMode or repeatMode member, and
     * the values an expanded list starts with.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state, copied when a screen hands the list over; saved by name() beside the index. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Index of the current track, -1 when there is none. */
    public int currentIndex = -1;
    /**
     * addTracks and build assign a new list rather than changing this one in place, so a built
     * Playlist never shares its list with its builder.
     */
    public List<AudioItem> items = new ArrayList<>();

    // Texts that the managers copy from the source list when they expand it. They are saved and
    // loaded with the list, and travel with it unread.
    public String name, title, description, category, author, imageUrl, album, artist, genre, year, song;
    /**
     * All these String fields, together with id, folder and uri, pass through fields(). build
     * copies them, save writes each one that is not null under its own name, and readPlaylist sets
     * them back with getField, so renaming one makes older files that hold the old name fail to
     * load.
     */
    public String image, artwork, artworkUrl, icon, iconUrl, imageDir, trackBackground, link, website, url;
    public String pageUrl, baseUrl, basePath, rootPath, sourceUrl, sourceUri, host, server, port, useAuth;
    public String files, titles, descriptions, trackTypes, type, listType, streamCategory, keyword, tags;
    public String options, extras, settings, attributes, properties, metadata, details, info, flags;
    public String creator, annotation, created, modified, timestamp, equaliser, repeat, shuffle, skipLimit;
    public String trackIndex, trackPosition, currentPosition, position, autoPlay, defaultAudioTrackType;
    public String defaultVideoTrackType, streamable, canSkip, xTag, audioApiProperties, sourceName, sourceType;
    public String sourceFlags, uri;

    /** Order of the indices while shuffling, the current track first; rebuilt on leaving SHUFFLE. */
    private transient List<Integer> shuffleOrder;

    /**
     * A station's list goes through its PlaylistManager (loaded from its file, else expanded from
     * the arrays and saved) when its type and file arrays are parallel and name at least one track
     * that lives on a server: a live stream or a remote file. Otherwise it is built directly.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesRes);
        // Arrays of different lengths return false at once, even when their codes name live or
        // remote tracks.
        if (trackTypes.length != resources.getStringArray(trackFilesRes).length) {
            return false;
        }
        // The first code that fromCode does not map to ASSET decides the result. For types
        // {"asset", "live"} the loop returns true at the second entry, and an empty array returns
        // false.
        for (String code : trackTypes) {
            if (AudioItem.TrackType.fromCode(code) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen hands its list to the service; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any value is taken without a range check; getCurrentItem then returns null, and step treats
     * an out-of-range index like having no current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Position of an equal item, -1 when there is none. */
    public int indexOf(AudioItem item) {
        // Compares with AudioItem.equals, so when several tracks are equal by it, the first one's
        // position is returned.
        return items.indexOf(item);
    }

    /** Position of the first track at this uri, -1 when there is none. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Objects.equals lets a null uri match the first track whose uri is null.
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri, which is also the cache key, of the track at index; null out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves to the next track in play order. ONE_TRACK stays on the track, OFF stays at the end,
     * ALL_TRACKS wraps to the start. With no current track the first in play order is chosen.
     */
    public void next(AdvanceReason reason) {
        // The reason is not read, so every reason steps forward once.
        step(1);
    }

    /** Moves back one track in play order, by the same rules as next. */
    public void previous() {
        step(-1);
    }

    private void step(int direction) {
        int size = items.size();
        // Leaving SHUFFLE drops the order, so returning to it later shuffles afresh around
        // whatever track is current then.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            shuffleOrder = null;
        } else if (shuffleOrder == null || shuffleOrder.size() != size) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                // The current track is left out here and put first below, so a new order starts at
                // the current track and steps on from there.
                if (i != currentIndex) {
                    shuffleOrder.add(i);
                }
            }
            // Example with four tracks and currentIndex 2: {0, 1, 3} may shuffle to {3, 0, 1},
            // giving {2, 3, 0, 1}, and next then moves to 3.
            Collections.shuffle(shuffleOrder, RANDOM);
            // With no valid current track, nothing is put first, and the whole shuffled order is
            // used from its position 0.
            if (isValidIndex(currentIndex)) {
                shuffleOrder.add(0, currentIndex);
            }
        }
        // An empty list never moves, and ONE_TRACK keeps a valid current track; with no current
        // track, ONE_TRACK still picks the first track in play order.
        if (size == 0 || (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
            return;
        }
        // Position 0 is where a list with no current track starts, in either order.
        int position = 0;
        if (isValidIndex(currentIndex)) {
            position = (shuffleOrder != null ? shuffleOrder.indexOf(currentIndex) : currentIndex) + direction;
            // In SHUFFLE the step is taken over positions in the order, not over track indices.
            // Example with five tracks in SEQUENTIAL: next from index 4 gives position 5; OFF
            // returns and stays on 4, while ALL_TRACKS wraps (5 + 5) % 5 to 0. previous from 0
            // gives -1, which wraps to (-1 + 5) % 5 = 4.
            if (position < 0 || position >= size) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return;
                }
                position = (position + size) % size;
            }
        }
        // When a shuffle order exists, the position is mapped back to a track index through it.
        currentIndex = shuffleOrder != null ? shuffleOrder.get(position) : position;
    }

    /** Same id and the same tracks in the same order; null is no playlist. */
    public boolean isSamePlaylist(Playlist other) {
        // List.equals compares element by element with AudioItem.equals.
        return other != null && Objects.equals(id, other.id) && items.equals(other.items);
    }

    /** True only for this very instance. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The fields that building, saving and loading carry over: all but static and transient. */
    private static List<Field> fields() {
        // Only Playlist's own declared fields are listed, so PlaylistBuilder's expandMode and
        // state are never copied or saved. Java gives no fixed order for getDeclaredFields, and
        // readPlaylist matches members by name, so the order written does not matter.
        List<Field> fields = new ArrayList<>();
        for (Field field : Playlist.class.getDeclaredFields()) {
            // RANDOM and shuffleOrder are skipped; items, the modes, playerState and currentIndex
            // are included, so build copies them too.
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Builds a Playlist. A station's screen sets id, folder and modes, and adds its tracks from
     * its resource arrays, or builds an empty template for its manager to expand. The manager
     * starts from the template's id and folder, copies the texts it keeps, and adds the tracks
     * from the same arrays. cancel() may come from another thread while tracks are added.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * Declared on the builder, so build does not carry it over to the Playlist.
         */
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        /**
         * Volatile because cancel may be called from another thread while addTracks runs.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The context is not used; the builder starts with no id, folder or tracks.
         */
        public PlaylistBuilder(Context context) {
        }

        /** Keeps the source list's id and asset folder across an expansion. */
        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds the tracks of four parallel string-array resources: files, titles, descriptions, types. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            // All four arrays are read before any track is added, so a missing resource throws
            // Resources.NotFoundException and no track is added.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        /** Adds one track per file entry, in order, until cancelled; codes as in Playlist's Javadoc. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // RUNNING is set only when the builder is not already cancelled; a cancelled builder
            // runs the loop zero times.
            setState(PlaylistLoader.LoaderState.RUNNING);
            // Starts from a copy of the current tracks, so repeated calls append, and items is
            // replaced only once the loop ends.
            List<AudioItem> tracks = new ArrayList<>(items);
            // Cancellation is checked before every track. A cancel stops adding but keeps the
            // tracks already added, and they are still stored in items below.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // titles, descriptions and trackTypes must be at least as long as files, or this
                // throws ArrayIndexOutOfBoundsException; extra entries in longer arrays are
                // ignored.
                tracks.add(new AudioItem(AudioItem.TrackType.fromCode(trackTypes[i]), files[i], titles[i],
                        descriptions[i], null, null, null));
            }
            items = tracks;
            // DONE does not replace CANCELLED, so after build the caller can tell a cut-short list
            // by isCancelled.
            setState(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        /** A new Playlist with this builder's fields; a list with tracks starts at its first. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            try {
                for (Field field : fields()) {
                    // References are copied, so the new Playlist shares the builder's strings and
                    // enum values; items is replaced by a copy right after.
                    field.set(playlist, field.get(this));
                }
            } catch (IllegalAccessException e) {
                // Every field that fields() returns is public, so this is not expected to be
                // reached.
                throw new IllegalStateException(e);
            }
            playlist.items = new ArrayList<>(items);
            // Example: a builder left at -1 with three tracks builds at index 0; an empty list
            // keeps -1, and any other index is kept as set.
            if (playlist.currentIndex == -1 && !items.isEmpty()) {
                playlist.currentIndex = 0;
            }
            return playlist;
        }

        public void cancel() {
            // Written without setState, so it replaces any state, DONE included.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        /** No tracks added yet. */
        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        /** Adding tracks. */
        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            // CANCELLED is final: no later state replaces it.
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }

    /**
     * Reads and writes a list's file in app storage (format in Playlist's Javadoc). Reading takes
     * two steps: load reads the file and its timestamp, and readPlaylist the list, so a manager can
     * leave a stale file unread. A manager's main thread may set state to CANCELLED at any time;
     * the loader then ends in that state.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile because the manager writes CANCELLED to it directly from the main
         * thread while the worker thread uses the loader.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Save time of the file in ms since 1970, known after load or save. */
        public long timestamp;
        /**
         * Null in a loader made for reading. save needs a non-null playlist, because
         * field.get(null) throws for instance fields, and that failure ends as an IOException.
         */
        private final Playlist playlist;
        /**
         * Kept from load to readPlaylist, positioned just after the timestamp value.
         */
        private JsonReader reader;

        /** A loader that reads a file. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file and its timestamp. Throws FileNotFoundException when there is no file. */
        public void load(Context context, String fileName) throws IOException {
            // The whole file is read into memory before parsing, so the file is already closed
            // when readPlaylist runs.
            setState(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8)) {
                char[] buffer = new char[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    text.append(buffer, 0, count);
                }
                // The reader works on the in-memory text, so it stays usable after the try block
                // closes the stream.
                reader = new JsonReader(new StringReader(text.toString()));
                reader.beginObject();
                // Only the first member is checked here, so a file that opens with any other
                // member is rejected before its body is read.
                if (!"timestamp".equals(reader.nextName())) {
                    throw new IOException(fileName + " does not begin with its timestamp");
                }
                // A timestamp that is not a number makes nextLong throw, and the catch below turns
                // that into FAILED.
                timestamp = reader.nextLong();
            } catch (IOException | RuntimeException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Reads the list from the file that load opened. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // The playlist must be the member right after timestamp. Without an earlier load,
                // reader is null, and the resulting NullPointerException also ends as FAILED and
                // an IOException.
                if (!"playlist".equals(reader.nextName())) {
                    throw new IOException("No playlist after the timestamp");
                }
                Playlist result = new Playlist();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // Null members are skipped, leaving the field at its default, e.g.
                    // currentIndex -1.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.skipValue();
                    } else if ("items".equals(name)) {
                        reader.beginArray();
                        while (reader.hasNext()) {
                            result.items.add(readItem());
                        }
                        reader.endArray();
                    } else if ("currentIndex".equals(name)) {
                        // No range check: the value is kept even when it lies outside items.
                        result.currentIndex = reader.nextInt();
                    } else if ("shuffleMode".equals(name)) {
                        // valueOf throws IllegalArgumentException for an unknown name, and the
                        // whole read fails.
                        result.shuffleMode = ShuffleMode.valueOf(reader.nextString());
                    } else if ("repeatMode".equals(name)) {
                        result.repeatMode = RepeatMode.valueOf(reader.nextString());
                    } else {
                        // Any other member must name a public String field. An unknown name throws
                        // NoSuchFieldException, and a non-String field throws
                        // IllegalArgumentException; both end as FAILED. Example: "folder":
                        // "Radio192389/radio_playlist_34" sets result.folder.
                        Playlist.class.getField(name).set(result, reader.nextString());
                    }
                }
                reader.endObject();
                // Members after the playlist object are not read.
                setState(LoaderState.DONE);
                return result;
            } catch (IOException | RuntimeException | ReflectiveOperationException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private AudioItem readItem() throws IOException {
            // Each value stays null when its member is absent or null in the file.
            String type = null, uri = null, title = null, description = null, album = null, artist = null, year = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                // Every value is read as a string; JsonReader also returns a number's text this
                // way.
                String value = reader.nextString();
                switch (name) {
                    case "type": type = value; break;
                    case "uri": uri = value; break;
                    case "title": title = value; break;
                    case "description": description = value; break;
                    case "album": album = value; break;
                    case "artist": artist = value; break;
                    case "year": year = value; break;
                    // A member outside these seven fails the whole read, so a file with extra item
                    // members cannot be loaded.
                    default: throw new IOException("Unknown item member " + name);
                }
            }
            reader.endObject();
            return new AudioItem(AudioItem.TrackType.fromCode(type), uri, title, description, album, artist, year);
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8))) {
                // Set before writing, so the file and this field carry the same time, and the
                // caller can read it after save.
                timestamp = System.currentTimeMillis();
                writer.beginObject().name("timestamp").value(timestamp).name("playlist").beginObject();
                for (Field field : fields()) {
                    // Only String fields are written here, and only when not null. playerState is
                    // not among them, so a loaded list has its default state.
                    if (field.getType() == String.class && field.get(playlist) != null) {
                        writer.name(field.getName()).value((String) field.get(playlist));
                    }
                }
                // The index and both modes are written even when they hold their defaults.
                writer.name("currentIndex").value(playlist.currentIndex);
                writer.name("shuffleMode").value(playlist.shuffleMode.name());
                writer.name("repeatMode").value(playlist.repeatMode.name());
                writer.name("items").beginArray();
                for (AudioItem item : playlist.items) {
                    // type, uri, title and description are always written; a null one becomes JSON
                    // null, which readItem skips.
                    writer.beginObject().name("type").value(item.type.code).name("uri").value(item.uri)
                            .name("title").value(item.title).name("description").value(item.description);
                    if (item.album != null) {
                        writer.name("album").value(item.album);
                    }
                    if (item.artist != null) {
                        writer.name("artist").value(item.artist);
                    }
                    if (item.year != null) {
                        writer.name("year").value(item.year);
                    }
                    writer.endObject();
                }
                writer.endArray().endObject().endObject();
            } catch (IOException | RuntimeException | IllegalAccessException e) {
                setState(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // DONE is set only after the writer has been closed, so the content is flushed first.
            setState(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Made, not started. */
        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Reading or writing, or between load and readPlaylist. */
        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }
    }
}
