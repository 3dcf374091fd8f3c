/*
 * Downloads one URI per intent on the worker thread: it opens an HTTP connection, refuses non-2xx
 * codes and listed media types, and streams the body into the target file. Local broadcasts report
 * DOWNLOADING at the start, PROGRESS after each buffer written, then DOWNLOADED, CANCELLED, or
 * ERROR with the exception text.
 */
package com.garsario.tamilmelody.audiosongs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one URI to a local path per intent, reporting its progress to AudioCacheService
 */
public class FileDownloader extends CacheWorker {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The flag is set by onDestroy, so a request handled after the service has stopped is
        // answered without opening a connection.
        if (cancelled) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code outside 200 to 299, such as 404, is raised as an IOException so it ends in
            // the ERROR reply below.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // The media type without its parameters
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // A missing Content-Type reaches here as the text null, and a null list accepts every
            // type.
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown, and TOTAL_BYTES then carries
            // -1.
            long total = connection.getContentLength();
            long progress = 0;
            byte[] buffer = new byte[65536];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int count;
                // The flag is checked after each read, so a stop ends the copy within one 64 KiB
                // buffer.
                while ((count = in.read(buffer)) != -1 && !cancelled) {
                    out.write(buffer, 0, count);
                    progress += count;
                    send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", progress)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // Stopped during the download: drop the partial file
                file.delete();
                send(reply(intent, "CANCELLED"));
            } else {
                send(reply(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // Every IOException, whether from the connection, the status or type checks, or the
            // copy, deletes the target path before replying.
            file.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
