/*
 * Talks to BLEService only through Messenger messages, as a bound client would. Message 1 is sent
 * with the reply-to messenger set, 6 hands over the known devices as parallel arrays, 60 carries a
 * command bundle built by DeviceCmdFactory, and 2 unregisters the client. Each reply comes back as
 * message 61. Its bundle names the command it answers and the device, and says whether the command
 * went through.
 */
package com.wellelio.nutapp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    /**
     * Replies are copied with Message.obtain because the looper recycles each message after it has
     * been handled.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        replies.add(Message.obtain(msg));
        return true;
    }));
    private Messenger service;

    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        msg.replyTo = client;
        service.send(msg);
        // The reply handler runs on the main looper, so idling it delivers every pending message
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Bundle lastReply() {
        Message reply = replies.get(replies.size() - 1);
        // Any last reply with a code other than 61 fails the test.
        assertEquals(61, reply.what);
        return reply.getData();
    }

    @Test
    public void commandsAreAnsweredToTheRegisteredClientWithWhetherAKnownDeviceGotThem() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = new Messenger(Robolectric.buildService(BLEService.class).create().get().onBind(new Intent()));
        send(1, null);
        Bundle devices = new Bundle();
        // The arrays are parallel: index 0 describes tag-1, with product id 7 and update time 100.
        devices.putStringArray("device_id_array", new String[]{"tag-1"});
        devices.putIntArray("device_product_id_array", new int[]{7});
        devices.putLongArray("device_update_time_array", new long[]{100L});
        send(6, devices);

        send(60, DeviceCmdFactory.createCallCmd("tag-1", true));
        // Message 1 and message 6 produced no reply; only this first command did.
        assertEquals(1, replies.size());
        assertEquals(51, DeviceCmdFactory.parseCmdCode(lastReply()));
        assertEquals("tag-1", lastReply().getString("device_id"));
        assertTrue(DeviceCmdFactory.parseBooleanResult(lastReply()));

        // tag-2 was never sent in message 6, so this command is answered false.
        send(60, DeviceCmdFactory.createDeviceAlarmCmd("tag-2", true));
        assertFalse("unknown device", DeviceCmdFactory.parseBooleanResult(lastReply()));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        send(60, DeviceCmdFactory.createCallCmd("tag-1", false));
        assertFalse("Bluetooth off", DeviceCmdFactory.parseBooleanResult(lastReply()));

        send(2, null);
        send(60, DeviceCmdFactory.createCallCmd("tag-1", true));
        // Three commands were answered before message 2. The fourth command, sent after it, gets
        // no reply, so the count stays at 3.
        assertEquals("no answer after unregistering", 3, replies.size());
    }
}
