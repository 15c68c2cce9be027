/*
 * Immutable description of one track: its type, uri and text tags. Value equality covers all seven
 * fields, and hashCode uses the same fields, so an edited title makes a different item. An item
 * travels in a Parcel as seven strings in a fixed order, with the type written as its enum name
 * and null allowed.
 */
package com.mivorio.dev531981.app502656;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a Playlist. Its uri is a live stream URL, an asset file name relative to the
 * playlist's folder, or a remote file URL, as its type says. The uri is also the track's key in
 * the audio cache. Screens keep an item in their saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track, named in the stations' RadioNNNNNN_track_types arrays by its code:
     * "live" for a live stream, "asset" for a file bundled in the playlist's asset folder, and
     * "remote" for a file on a server.
     */
    public enum TrackType {
        LIVE_STREAM("live"),
        ASSET("asset"),
        REMOTE_FILE("remote");

        /**
         * Matched exactly, including case, by fromCode.
         */
        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        /** Live streams are never downloaded or cached, and never used as a ringtone. */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Throws IllegalArgumentException for a code that names no track type. */
        public static TrackType fromCode(String code) {
            // A linear scan over the three constants; a null code matches none and throws.
            for (TrackType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type code: " + code);
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // A null string marks a missing type. Otherwise the string is the enum name that
            // writeToParcel wrote, not the code.
            String type = in.readString();
            // Java evaluates arguments left to right, so the six reads happen in the order
            // writeToParcel wrote them.
            return new AudioItem(type == null ? null : TrackType.valueOf(type), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public final TrackType type;
    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;

    AudioItem(TrackType type, String uri, String title, String description, String album, String artist, String year) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** An item with no type and no uri, which is the same as no track of any playlist. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null, null, null, null);
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Objects.equals calls a.equals(b) only when a is not null.
        return Objects.equals(a, b);
    }

    /** Same kind, uri, texts and tags; a track at the same uri with another title is another item. */
    public boolean isSameAs(AudioItem other) {
        // equals returns false for null, because instanceof fails on it.
        return equals(other);
    }

    /** Asset tracks open from the APK as playlist folder + "/" + uri. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only remote files can be downloaded and cached; live streams and assets cannot. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** Live streams and remote files: shared and now-playing texts append their uri. */
    public boolean isRemote() {
        return type == TrackType.LIVE_STREAM || type == TrackType.REMOTE_FILE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) o;
        // Enum values are compared with ==, which is correct for them, and two null types also
        // count as equal.
        return type == item.type && Objects.equals(uri, item.uri) && Objects.equals(title, item.title)
                && Objects.equals(description, item.description) && Objects.equals(album, item.album)
                && Objects.equals(artist, item.artist) && Objects.equals(year, item.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(type, uri, title, description, album, artist, year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the enum name so that valueOf can reverse it when reading.
        out.writeString(type == null ? null : type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
