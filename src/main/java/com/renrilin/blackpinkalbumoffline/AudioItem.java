package com.renrilin.blackpinkalbumoffline;

import android.net.Uri;

/**
 * One track of a playlist. The file name and path are taken from the url.
 */
public class AudioItem {
    final String url;
    final String title;
    final String description;
    final String type;
    /** The url's last path segment. */
    final String name;
    /** The url's path. */
    final String path;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        final Uri uri = Uri.parse(url);
        final String segment = uri.getLastPathSegment();
        name = segment != null ? segment : "";
        path = uri.getPath() != null ? uri.getPath() : "";
    }
}
