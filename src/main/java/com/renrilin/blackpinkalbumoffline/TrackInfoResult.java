package com.renrilin.blackpinkalbumoffline;

/**
 * The last bytes of a track as TrackInfoDownloader fetched them, or none when it failed.
 */
class TrackInfoResult {
    final byte[] data;

    TrackInfoResult(byte[] data) {
        this.data = data;
    }

    boolean isFailed() {
        return data == null;
    }
}
