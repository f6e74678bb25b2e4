/*
 * Checks ID3v1 tag parsing and the download of a track's trailing tag. The helpers build a
 * 128-byte tag and append it to 1000 filler bytes. One test parses that buffer directly. The other
 * serves it from a local TrackServer and expects the downloader to ask for only the last 128
 * bytes. It must hand exactly those bytes to its callback, or on an HTTP error report one status
 * and a failed result.
 */
package com.renrilin.blackpinkalbumoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** An ID3v1 tag: "TAG", 30 title, 30 artist, 30 album, 4 year, 30 comment, 1 genre. */
    static byte[] tag(String title, String artist, String album, String year, String comment, int genre) {
        final byte[] tag = new byte[TrackInfo.TAG_SIZE];
        int offset = 0;
        for (String field : new String[]{"TAG", title, artist, album, year, comment}) {
            // Widths follow the layout: offset 0 is the 3-byte marker, offset 93 (3+30+30+30) is
            // the 4-byte year, and all others are 30, so the comment ends at 127, leaving the
            // genre byte.
            final int length = offset == 0 ? 3 : offset == 93 ? 4 : 30;
            final byte[] text = field.getBytes(StandardCharsets.ISO_8859_1);
            // Longer text is cut to the field width; shorter text leaves the array's zero bytes as
            // padding.
            System.arraycopy(text, 0, tag, offset, Math.min(length, text.length));
            offset += length;
        }
        // The cast keeps the low 8 bits, so genre 255 is stored as byte -1.
        tag[127] = (byte) genre;
        return tag;
    }

    static byte[] track(byte[] tag) {
        final byte[] track = new byte[1000 + tag.length];
        // Non-zero filler before the tag makes the expected downloader output exactly the tail
        // from offset 1000.
        Arrays.fill(track, 0, 1000, (byte) 0x55);
        System.arraycopy(tag, 0, track, 1000, tag.length);
        return track;
    }

    @Test
    public void parseReadsTheTagAtTheEnd() {
        // The trailing spaces and é (one ISO-8859-1 byte) check that the title is decoded as
        // Latin-1 and trimmed.
        final byte[] tagged = track(tag("Song \u00e9  ", "Artist", "Album", "2020", "Note", 17));
        final TrackInfo info = TrackInfo.parse(tagged);
        assertEquals("Song \u00e9", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2020", info.year);
        assertEquals("Note", info.description);
        assertEquals("17", info.genre);

        // Genre byte 255 is expected to give an empty genre, while 17 gave "17".
        assertEquals("", TrackInfo.parse(tag("", "", "", "", "", 255)).genre);
        assertNull(TrackInfo.parse(new byte[300]));
        // Cutting to 1100 bytes puts the last 128 bytes at 972–1099, starting in filler, so no
        // marker is found there.
        assertNull(TrackInfo.parse(Arrays.copyOf(tagged, 1100)));
        assertNull(TrackInfo.parse(null));
    }

    /** Collects what a downloader reports, waiting for its result. */
    private static final class Reported implements TrackInfoDownloader.DownloadCallback {
        final List<String> statuses = new ArrayList<>();
        /**
         * A latch of one, released only by onResult, so await waits for the result while statuses
         * are collected as they come.
         */
        final CountDownLatch done = new CountDownLatch(1);
        TrackInfoResult result;

        @Override
        public void onResult(TrackInfoResult result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void onStatus(String message, int code) {
            // Stored as "code message", so a status can be matched by its leading code.
            statuses.add(code + " " + message);
        }

        Reported await() throws InterruptedException {
            // Fails the test after 10 seconds instead of hanging when no result arrives.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void downloaderKeepsTheLastBytesOrReportsTheHttpError() throws Exception {
        try (TrackServer server = new TrackServer()) {
            final byte[] tagged = track(tag("Song", "Artist", "Album", "2020", "", 1));
            final Reported ok = new Reported();
            new TrackInfoDownloader(new URL(server.serve("/1.mp3", 200, "audio/mpeg", tagged)), ok).start();
            assertArrayEquals(Arrays.copyOfRange(tagged, 1000, 1128), ok.await().result.data);
            // A suffix range for the last 128 bytes; the server ignores it and sends the whole
            // body, so the equality above shows the downloader trimming to the tail itself.
            assertEquals("bytes=-128", server.rangeHeaders.get("/1.mp3"));
            // A successful download reports no status at all.
            assertTrue(ok.statuses.isEmpty());

            final Reported failed = new Reported();
            new TrackInfoDownloader(new URL(server.serve("/2.mp3", 500, "text/plain", new byte[1])), failed).start();
            assertTrue(failed.await().result.isFailed());
            assertEquals(1, failed.statuses.size());
            // An HTTP 500 is expected to be reported once with code -3 and a message that starts
            // with the status.
            assertTrue(failed.statuses.get(0).startsWith("-3 HTTP 500"));
        }
    }
}
