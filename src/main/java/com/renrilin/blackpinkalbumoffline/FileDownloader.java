/*
 * Each download request runs on the IntentService worker thread in arrival order. It skips a
 * target that already exists unless OVERWRITE is set, and checks for cancels. It opens an
 * HttpURLConnection with an optional Accept header and rejects error codes and listed MIME types.
 * It then streams the body into TO_PATH.part and renames that file to TO_PATH. ACTION_CANCEL
 * intents are recorded in onStartCommand on the main thread, so they reach downloads that are
 * queued or running; the worker reads them through a concurrent map. Each outcome is a local
 * broadcast carrying all the request's extras.
 */
package com.renrilin.blackpinkalbumoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent, FROM_URI to TO_PATH, through a temporary file that is renamed
 * when complete. Each step is broadcast locally with the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.renrilin.blackpinkalbumoffline.FileDownloader.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = "com.renrilin.blackpinkalbumoffline.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts, so at most about four per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** Per uri, the time of its latest cancel request; requests made at or before it are cancelled. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Set in onCreate before any intent is handled.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /** A cancel is recorded here at once, ahead of the queued downloads. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel without a TIMESTAMP uses now, so it covers every request stamped up to this
            // moment.
            final long time = intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
            final Long previous = uri != null ? cancels.get(uri) : null;
            // Keeps the latest cancel per uri. For example, with 500 recorded, a late cancel
            // stamped 300 is ignored, and a request stamped 400 stays cancelled.
            if (uri != null && (previous == null || previous < time)) cancels.put(uri, time);
        }
        // Cancel intents are still passed to the IntentService queue, which keeps its start-id
        // bookkeeping; onHandleIntent then ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requested) {
        final Long cancelled = cancels.get(uri);
        // Inclusive: with a cancel at 1000, a request stamped 1000 is cancelled but one stamped
        // 1001 proceeds, so a new request after a cancel can run.
        return cancelled != null && requested <= cancelled;
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        final Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
        // Every outcome carries the request's extras, so receivers can tell which download it
        // concerns.
        intent.putExtras(request);
        if (errorMessage != null) intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancels were already recorded in onStartCommand.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        final String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // A request with no TIMESTAMP is stamped when handled, so it is later than any cancel sent
        // before that.
        final long requested = request.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        final File target = new File(toPath);
        // Checked before cancellation, so a cancelled request whose file already exists still
        // reports DOWNLOADED.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcast("DOWNLOADED", request, null);
            return;
        }
        if (isCancelled(fromUri, requested)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        // Sent before connecting, so receivers see DOWNLOADING during a slow connection too.
        broadcast("DOWNLOADING", request, null);
        // Writing to .part keeps the target absent until it is complete, so the exists check above
        // never treats a partial file as finished.
        final File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // Only codes of 400 and above are errors; any other code goes on to download the body.
            if (code >= 400) {
                broadcast("ERROR", request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcast("ERROR", request, "Unacceptable content type " + type);
                return;
            }
            // -1 when the length is unknown, and sent as TOTAL_BYTES unchanged.
            final long total = connection.getContentLength();
            // The mkdirs result is not checked; a directory that cannot be made shows up as an
            // IOException from FileOutputStream.
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                final byte[] buffer = new byte[16384];
                long done = 0, reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a cancel takes effect within one read of up to
                    // 16384 bytes.
                    if (isCancelled(fromUri, requested)) {
                        // Closed before deleting so the file is released; the later
                        // try-with-resources close of a FileOutputStream does nothing more.
                        out.close();
                        partial.delete();
                        broadcast("CANCELLED", request, null);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    final long now = System.currentTimeMillis();
                    // reported starts at 0, so the first chunk always reports; after that, chunks
                    // within 250 ms of the last report send none.
                    if (now - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = now;
                        final Intent progress = new Intent(BROADCAST + "PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtras(request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            // renameTo reports failure by returning false; throwing here sends it through the
            // catch, which deletes the part file and broadcasts ERROR.
            if (!partial.renameTo(target)) throw new IOException("Unable to rename " + partial + " to " + target);
            broadcast("DOWNLOADED", request, null);
        } catch (IOException e) {
            // Covers connecting, reading, writing and renaming; a malformed URL is also an
            // IOException.
            partial.delete();
            broadcast("ERROR", request, e.toString());
        } finally {
            // Runs on every exit, including the early returns for error codes, rejected types and
            // cancels.
            if (connection != null) connection.disconnect();
        }
    }
}
