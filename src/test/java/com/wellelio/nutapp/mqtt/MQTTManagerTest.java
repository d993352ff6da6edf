/*
 * Starts a mosquitto broker as a child process on a free local port and points MQTTManager at it
 * through the nutapp.mqtt.url system property. A plain Paho client acts as the server and
 * publishes to the user's topic. The test checks that each message reaches the listeners exactly
 * once, even though a listener is added on every status change seen while connected. The manager
 * is then disconnected and connected again with a new status callback, and the message count shows
 * whether earlier listeners or callbacks still fire.
 */
package com.wellelio.nutapp.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs against a real broker: Debian's mosquitto, started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class MQTTManagerTest {
    private Process broker;
    private String url;

    @Before
    public void startBroker() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a port that was free a moment earlier; the
        // broker is then started on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Falls back to finding mosquitto on PATH when it is not at the fixed path.
        String mosquitto = new File("/usr/sbin/mosquitto").canExecute() ? "/usr/sbin/mosquitto" : "mosquitto";
        // The broker's output is discarded so it cannot stall writing to a pipe nobody reads.
        broker = new ProcessBuilder(mosquitto, "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        url = "tcp://127.0.0.1:" + port;
        System.setProperty("nutapp.mqtt.url", url);
        // Polls for up to 10 seconds until a TCP connect succeeds, rethrowing the last failure
        // once the deadline has passed. This way the manager never tries to connect before the
        // broker is listening.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stopBroker() {
        // The property is cleared so later tests do not pick up this broker's URL.
        System.clearProperty("nutapp.mqtt.url");
        broker.destroy();
    }

    /**
     * Idles the main looper between checks so callbacks posted to it can run. It fails the test if
     * the condition is still false after 10 seconds.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void messageOnTheUsersTopicReachesTheListenerOncePerReconnect() throws Exception {
        MQTTManager manager = new MQTTManager(RuntimeEnvironment.getApplication(), "user-1");
        List<Connection.ConnectionStatus> statuses = new ArrayList<>();
        List<String> received = new ArrayList<>();
        // Like NutTrackerService: a listener is added on every status change seen while connected.
        manager.connectServer(evt -> {
            statuses.add((Connection.ConnectionStatus) evt.getNewValue());
            if (manager.isConnected()) {
                manager.addReceivedMsgListener(msg -> received.add(new String(msg.getMessage().getPayload(), StandardCharsets.UTF_8)));
            }
        });
        await(manager::isConnected);

        MqttClient server = new MqttClient(url, "server", new MemoryPersistence());
        server.connect();
        // QoS 1 on nutapp/user/user-1, the topic for the user id the manager was built with.
        server.publish("nutapp/user/user-1", "{\"type\":1}".getBytes(StandardCharsets.UTF_8), 1, false);
        await(() -> received.size() == 1);
        assertEquals("{\"type\":1}", received.get(0));

        manager.disconnectServer();
        await(() -> statuses.contains(Connection.ConnectionStatus.DISCONNECTED));
        manager.connectServer(evt -> {
            if (manager.isConnected()) {
                manager.addReceivedMsgListener(msg -> received.add(new String(msg.getMessage().getPayload(), StandardCharsets.UTF_8)));
            }
        });
        await(manager::isConnected);
        server.publish("nutapp/user/user-1", "{\"type\":2}".getBytes(StandardCharsets.UTF_8), 1, false);
        await(() -> received.size() >= 2);
        // Waits a little longer and idles once more, so a second delivery of either message would
        // show up before the exact list is compared.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("{\"type\":1}", "{\"type\":2}"), received);
        // Only the first callback records statuses, and its list ends at DISCONNECTED. So after
        // the second connectServer call, the first callback no longer receives status changes.
        assertEquals(List.of(Connection.ConnectionStatus.CONNECTING, Connection.ConnectionStatus.CONNECTED,
                Connection.ConnectionStatus.DISCONNECTING, Connection.ConnectionStatus.DISCONNECTED), statuses);

        server.disconnect();
        server.close();
        manager.closeServer();
    }
}
