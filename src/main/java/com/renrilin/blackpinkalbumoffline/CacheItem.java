package com.renrilin.blackpinkalbumoffline;

/**
 * The cache's record of one track: its download status, whether its file is kept, the download
 * progress and the local file's path.
 */
public class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    Status status = Status.READY;
    boolean cached;
    int progress;
    String localPath = "";

    static CacheItem empty() {
        return new CacheItem();
    }
}
