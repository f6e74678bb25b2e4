package com.renrilin.blackpinkalbumoffline;

/**
 * What a bound client can ask of the audio cache: the map file in use, the items' state, and
 * downloading or deleting a track's local file.
 */
public interface CacheController {
    void selectCache(String filename);

    void mergeCache(String filename);

    void setStatus(String key, CacheItem.Status status);

    void setItemCached(String key, boolean cached);

    void updateProgress(String key, int progress);

    boolean downloadFile(String from_uri);

    void cancelDownload(String from_uri);

    boolean deleteCache(String from_uri);

    CacheItem getCacheItem(String from_uri);

    boolean hasItem(String from_uri);

    boolean hasLocalFile(String from_uri);

    String getLocalPath(String from_uri);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
