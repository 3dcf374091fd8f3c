package com.garsario.tamilmelody.audiosongs;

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

/**
 * IntentService that downloads one URI to a local path per intent, and reports to
 * AudioCacheService through local broadcasts that carry the request's extras back.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.garsario.tamilmelody.audiosongs.FileDownloader.broadcast.";

    private static final String EXTRA = "com.garsario.tamilmelody.audiosongs.extra.";

    // Set once the service is stopped; a running download then ends as CANCELLED
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A reply that carries the request's extras
     */
    private static Intent reply(Intent request, String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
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
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // The media type without its parameters
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            long total = connection.getContentLength();
            long progress = 0;
            byte[] buffer = new byte[65536];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelled) {
                        break;
                    }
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
                file.delete();
                send(reply(intent, "CANCELLED"));
            } else {
                send(reply(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
