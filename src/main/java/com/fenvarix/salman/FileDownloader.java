/*
 * Runs each request on the IntentService worker. It connects, rejects HTTP errors and listed
 * content types, then streams the body to disk while broadcasting progress. onDestroy sets a
 * volatile flag that the copy loop checks before each read, which turns a stop into CANCELLED.
 * Every outcome except DOWNLOADED removes the target file.
 */
package com.fenvarix.salman;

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

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one request at a time off the main thread. It
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, or ERROR (with ERROR_MESSAGE) or CANCELLED
 * (when the service is stopped meanwhile); each broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the main thread in onDestroy and read by the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private Intent event(Intent request, String event) {
        Intent intent = new Intent("com.fenvarix.salman.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtras(request);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra("com.fenvarix.salman.extra.TO_PATH"));
        String event = "ERROR";
        String error = null;
        HttpURLConnection connection = null;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        // Sent before connecting, so listeners learn of the attempt even if the connection fails.
        broadcasts.sendBroadcast(event(request, "DOWNLOADING"));
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.fenvarix.salman.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.fenvarix.salman.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Keeps only the media type: "text/html; charset=utf-8" becomes "text/html", which is
            // then matched against UNACCEPTABLE_MIME_TYPES.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.fenvarix.salman.extra.UNACCEPTABLE_MIME_TYPES");
            // An error response body is never read. The event stays ERROR, with a message of
            // "HTTP", the code and the server's reason phrase.
            if (code >= 400) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = "Unacceptable content type " + type;
            } else {
                // This is -1 when the server sends no length, and is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long progress = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    // stopped is checked before each read, so a read that is already blocked still
                    // finishes and its bytes are written before the loop ends.
                    for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        broadcasts.sendBroadcast(event(request, "PROGRESS")
                                .putExtra("com.fenvarix.salman.extra.PROGRESS_BYTES", progress)
                                .putExtra("com.fenvarix.salman.extra.TOTAL_BYTES", total));
                    }
                }
                // A stop during the copy gives CANCELLED with no error message.
                event = stopped ? "CANCELLED" : "DOWNLOADED";
            }
        } catch (IOException | RuntimeException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Intent done = event(request, event);
        if (error != null) {
            done.putExtra("com.fenvarix.salman.extra.ERROR_MESSAGE", error);
        }
        if (!"DOWNLOADED".equals(event)) {
            file.delete();
        }
        // Sent after the delete, so a listener told of ERROR or CANCELLED never finds the partial
        // file.
        broadcasts.sendBroadcast(done);
    }
}
