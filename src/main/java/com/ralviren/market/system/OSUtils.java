/*
 * Downloads a URL to a file path over a blocking connection, so it must run off the main thread.
 * It creates the parent folders first and reports the percent done to the listener after every
 * chunk written.
 */
package com.ralviren.market.system;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class OSUtils {

    public interface DownloadProgressListener {
        void updateDownloadProgress(int progress);
    }

    public static void downloadFile(String url, String path, DownloadProgressListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + ": HTTP " + conn.getResponseCode());
        }
        new File(path).getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                done += read;
                // Multiplies in long before dividing, so large files do not overflow int. For
                // example, 16384 bytes done of 32768 gives 1638400 / 32768 = 50.
                listener.updateDownloadProgress((int) (done * 100 / conn.getContentLength()));
            }
        }
    }
}
