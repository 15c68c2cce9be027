/*
 * Parses only the leading ID3v2 tag of an audio stream into four display strings. read takes the
 * 10-byte header, checks the "ID3" signature and decodes the tag size. It then reads exactly that
 * many more bytes and hands the whole buffer to mp3agic's ID3v2TagFactory. A missing or unreadable
 * tag gives an instance with empty fields.
 */
package com.mivorio.dev531981.app502656;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The tags of a track's file, as {@link AssetInfoTask} and {@link StreamInfoTask} deliver them.
 * Each field is an empty string when the file has no such tag, never null.
 */
public class TrackInfo {
    /**
     * Length of an ID3v2 header, and of its footer when the header's flags announce one.
     */
    private static final int ID3_HEADER_LENGTH = 10;

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads the ID3v2 tag at the start of a file and only as many bytes as it takes. A file that
     * starts without a tag, or whose tag cannot be read, gives empty fields.
     */
    static TrackInfo read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[ID3_HEADER_LENGTH];
        try {
            // A stream shorter than the header counts as untagged, not as an error.
            data.readFully(header);
        } catch (EOFException e) {
            return new TrackInfo(null, null, null, null);
        }
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return new TrackInfo(null, null, null, null);
        }
        // The size is "synchsafe": four bytes of seven bits each, header and footer not counted.
        int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | header[9] & 0x7f;
        // Bit 0x10 of the flags byte announces a footer, which the size leaves out, so its 10
        // bytes are read as well.
        if ((header[5] & 0x10) != 0) {
            size += ID3_HEADER_LENGTH;
        }
        // copyOf keeps the header at the front and pads with zeros to the full length, so the
        // factory sees the tag as it sits in the file.
        byte[] tag = Arrays.copyOf(header, ID3_HEADER_LENGTH + size);
        // Unlike the header read, a stream that ends inside the tag body throws EOFException out
        // of read to the caller.
        data.readFully(tag, ID3_HEADER_LENGTH, size);
        try {
            ID3v2 id3 = ID3v2TagFactory.createTag(tag);
            return new TrackInfo(id3.getTitle(), id3.getArtist(), id3.getAlbum(), id3.getYear());
        } catch (NoSuchTagException | UnsupportedTagException | InvalidDataException e) {
            return new TrackInfo(null, null, null, null);
        }
    }
}
