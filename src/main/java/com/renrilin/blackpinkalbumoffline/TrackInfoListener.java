package com.renrilin.blackpinkalbumoffline;

/**
 * Receives a track's tag, or null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
