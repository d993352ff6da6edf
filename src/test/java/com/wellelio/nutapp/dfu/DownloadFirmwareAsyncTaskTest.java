/*
 * Serves a five-byte array from a JDK HttpServer on a free loopback port, then runs
 * DownloadFirmwareAsyncTask against it with the URL and output path as arguments. A found file
 * must land byte for byte at the output path. A 404 must leave neither that file nor a .tmp file
 * beside it. In both cases onPostExecute is expected to hand back the output path.
 */
package com.wellelio.nutapp.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.wellelio.nutapp.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadFirmwareAsyncTaskTest {
    private static final byte[] FIRMWARE = {0x01, 0x02, 0x7f, (byte) 0xff, 0x00};
    private HttpServer server;
    private final List<String> results = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; download reads the real port back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fw/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/fw/tag_v2.bin");
            // Only /fw/tag_v2.bin exists. Any other path under /fw/ gets a 404, and the length -1
            // tells HttpServer to send no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? FIRMWARE.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(FIRMWARE);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Run as NutTrackerService runs it: the result arrives in onPostExecute. */
    private String download(String name) throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fw/" + name;
        String output = FileUtils.getFirmwareFileDir(RuntimeEnvironment.getApplication()) + "/" + name;
        new DownloadFirmwareAsyncTask() {
            @Override
            protected void onPostExecute(String filename) {
                super.onPostExecute(filename);
                results.add(filename);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, output).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The result is the output path whether or not the download succeeded, as the second call
        // in the test shows.
        assertEquals(output, results.get(results.size() - 1));
        return output;
    }

    @Test
    public void downloadWritesTheFileAndAFailedOneLeavesNone() throws Exception {
        File file = new File(download("tag_v2.bin"));
        assertArrayEquals(FIRMWARE, Files.readAllBytes(file.toPath()));

        File missing = new File(download("tag_v3.bin"));
        assertFalse(missing.exists());
        // A failed download must not leave a partial file under the temporary name either.
        assertFalse(new File(missing.getPath() + ".tmp").exists());
    }
}
