package com.renrilin.blackpinkalbumoffline;

import java.nio.charset.Charset;

/**
 * A track's ID3v1 tag: the last 128 bytes of the file, starting with "TAG".
 */
class TrackInfo {
    static final int TAG_SIZE = 128;
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");

    String title, artist, album, year, genre, description;

    /** The tag at the end of the bytes, or null when there is none. */
    static TrackInfo parse(byte[] bytes) {
        if (bytes == null || bytes.length < TAG_SIZE) return null;
        final int start = bytes.length - TAG_SIZE;
        if (bytes[start] != 'T' || bytes[start + 1] != 'A' || bytes[start + 2] != 'G') return null;
        final TrackInfo info = new TrackInfo();
        info.title = text(bytes, start + 3, 30);
        info.artist = text(bytes, start + 33, 30);
        info.album = text(bytes, start + 63, 30);
        info.year = text(bytes, start + 93, 4);
        info.description = text(bytes, start + 97, 30);
        final int genre = bytes[start + 127] & 0xff;
        info.genre = genre == 255 ? "" : Integer.toString(genre);
        return info;
    }

    private static String text(byte[] bytes, int offset, int length) {
        int end = offset + length;
        while (end > offset && (bytes[end - 1] == 0 || bytes[end - 1] == ' ')) end--;
        return new String(bytes, offset, end - offset, LATIN_1);
    }
}
