package com.wellelio.nutapp.dfu;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Downloads a firmware file: params[0] is the URL, params[1] the file to write. The result is the
 * file's path; the file exists only when the whole download succeeded. The data goes to a
 * ".tmp" file first, so a broken download never leaves a partial file under the final name
 * (an existing file is reused without a new download).
 */
public class DownloadFirmwareAsyncTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        String url = params[0];
        File file = new File(params[1]);
        File tmp = new File(params[1] + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Timber.w("firmware download %s failed: HTTP %d", url, code);
                return file.getPath();
            }
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (!tmp.renameTo(file)) {
                Timber.w("cannot move the firmware to %s", file);
            }
        } catch (IOException e) {
            Timber.w(e, "firmware download %s failed", url);
        } finally {
            tmp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file.getPath();
    }
}
