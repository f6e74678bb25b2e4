/*
 * Each start runs one fetch on a new thread and reports through DownloadCallback: onStatus for an
 * HTTP error (code -3) or an IOException (code -1), then onResult whenever not cancelled, with
 * null data after either failure. The volatile cancelled flag only silences the callbacks; the
 * request and the read still run to the end.
 */
package com.renrilin.blackpinkalbumoffline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fetches the last 128 bytes of a track, where its ID3v1 tag is, on a background thread. Over
 * HTTP it asks for just those bytes; it keeps the last 128 of whatever comes.
 */
class TrackInfoDownloader {
    interface DownloadCallback {
        void onResult(TrackInfoResult result);

        void onStatus(String message, int code);
    }

    private final URL url;
    private final DownloadCallback callback;
    private volatile boolean cancelled;

    TrackInfoDownloader(URL url, DownloadCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    void start() {
        // Each call starts another thread and makes another request.
        new Thread(this::fetch, "TrackInfoDownloader").start();
    }

    /** Nothing is reported after this. */
    void cancel() {
        cancelled = true;
    }

    private void fetch() {
        byte[] tail = null;
        URLConnection connection = null;
        try {
            connection = url.openConnection();
            // Non-HTTP connections get no Range header and count as OK; "bytes=-128" asks an HTTP
            // server for the final 128 bytes.
            int code = HttpURLConnection.HTTP_OK;
            if (connection instanceof HttpURLConnection) {
                connection.setRequestProperty("Range", "bytes=-" + TrackInfo.TAG_SIZE);
                code = ((HttpURLConnection) connection).getResponseCode();
            }
            // Only an HttpURLConnection can have a code of 400 or more here, since other
            // connections keep 200, so the cast holds.
            if (code >= 400) {
                status("HTTP " + code + " " + ((HttpURLConnection) connection).getResponseMessage(), -3);
            } else {
                try (InputStream in = connection.getInputStream()) {
                    tail = readTail(in);
                }
            }
        } catch (IOException e) {
            status(e.toString(), -1);
        } finally {
            if (connection instanceof HttpURLConnection) ((HttpURLConnection) connection).disconnect();
        }
        if (!cancelled) callback.onResult(new TrackInfoResult(tail));
    }

    private void status(String message, int code) {
        if (!cancelled) callback.onStatus(message, code);
    }

    private static byte[] readTail(InputStream in) throws IOException {
        byte[] tail = new byte[0];
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            // Keeps a sliding window of at most 128 bytes: with 100 kept and a 50-byte read, keep
            // is 128 and fromBuffer is 50, so bytes 22 to 99 of the old tail are followed by the
            // new 50. A stream shorter than 128 bytes is returned whole.
            final int keep = Math.min(TrackInfo.TAG_SIZE, tail.length + count);
            final int fromBuffer = Math.min(count, keep);
            final byte[] next = new byte[keep];
            System.arraycopy(tail, tail.length - (keep - fromBuffer), next, 0, keep - fromBuffer);
            System.arraycopy(buffer, count - fromBuffer, next, keep - fromBuffer, fromBuffer);
            tail = next;
        }
        return tail;
    }
}
