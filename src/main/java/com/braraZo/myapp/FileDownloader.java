/*
 * Streams one URI into a local file on the worker thread. Once the request has both extras, it
 * sends DOWNLOADING, then one PROGRESS after each chunk written, then DOWNLOADED, CANCELLED or
 * ERROR. A status of 400 or above, or a listed content type, ends the job with ERROR before the
 * file is opened. Stopping the service ends the copy loop, and the partial file is deleted.
 */
package com.braraZo.myapp;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI into the file EXTRA_TO_PATH and broadcasts its progress. Every broadcast
 * carries the request's extras back, since the receivers read them from it.
 */
public class FileDownloader extends CacheWorkerService {
    private static final String BROADCAST_PREFIX = "com.braraZo.myapp.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_ACCEPT_HEADER = "com.braraZo.myapp.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.braraZo.myapp.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.braraZo.myapp.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.braraZo.myapp.extra.TOTAL_BYTES";

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A missing or empty extra ends the job with ERROR and no DOWNLOADING broadcast.
        if (uri == null || uri.length() == 0 || path == null || path.length() == 0) {
            broadcastError(intent, "Nothing to download");
            return;
        }
        broadcast(intent, BROADCAST_DOWNLOADING);
        File file = new File(path);
        try {
            URLConnection connection = new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request; a reply such as 404 becomes an ERROR whose
                // message starts with "HTTP 404", followed by the server's reason text.
                if (http.getResponseCode() >= 400) {
                    broadcastError(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                    return;
                }
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Parameters after the semicolon are dropped, so "audio/mpeg; charset=x" is
                // compared as "audio/mpeg", by exact case-sensitive match.
                String mimeType = contentType.split(";")[0].trim();
                if (unacceptable.contains(mimeType)) {
                    broadcastError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged in
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // cancelled is checked before each read, so a stop takes effect after at most one
                // more 16 KB chunk.
                for (int count; !cancelled && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // A new intent for each chunk, so each carries its own counts; e.g. a
                    // 40000-byte body read in full buffers gives PROGRESS with 16384, 32768, then
                    // 40000.
                    Intent progressIntent = newBroadcast(intent, BROADCAST_PROGRESS);
                    progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                    progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcaster.sendBroadcast(progressIntent);
                }
            }
            if (cancelled) {
                // Only an uncancelled copy is complete, so a stopped one leaves no file behind.
                file.delete();
                broadcast(intent, BROADCAST_CANCELLED);
            }
            else
                broadcast(intent, BROADCAST_DOWNLOADED);
        } catch (IOException e) {
            // a partial file is not kept
            file.delete();
            // The message is the exception's class and text.
            broadcastError(intent, e.toString());
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast(request, BROADCAST_ERROR);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }
}
