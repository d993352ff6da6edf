package com.wellelio.nutapp.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.rxApi.model.UploadSyncMsgReqBody;
import com.wellelio.nutapp.ui.common.DialogBoxForPushActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Each server-facing job of NutTrackerService from its real entry, against the server stand-in;
 * results are read from the local database, the notifications, the started activities and the
 * server itself (through the app's own APIs).
 */
@RunWith(RobolectricTestRunner.class)
public class NutTrackerServiceSyncTest extends ServiceTestBase {
    /**
     * Payload that imageFile writes as a local picture or avatar. Two tests expect these exact
     * bytes back from the server after the service uploads them.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    @Test
    public void loginFetchesNutsAndLogoutWipesEverything() throws Exception {
        // The signed-in user owns AA:11 on the server. AA:12 is bound by Bob and shared with
        // token-1, the token the signed-in user's profile is read with later.
        String own = bindOnServer(user, "AA:11");
        User bob = otherUser("token-2", "user-2", "Bob");
        String shared = bindOnServer(bob, "AA:12");
        server.shareNut(shared, "token-1");

        start("com.wellelio.action.login");
        // Login fetches both lists asynchronously, so the test waits until both uuids exist
        // locally. The owned tag must come back with isMine set and the shared one without it.
        await(() -> db.queryNutByUUID(own) != null && db.queryNutByUUID(shared) != null);
        assertTrue(db.queryNutByDeviceId("AA:11").isMine);
        assertFalse(db.queryNutByDeviceId("AA:12").isMine);

        // A group and a member row are inserted straight into the database, so logout has more to
        // clear than tags.
        Group group = new Group();
        group.groupCode = "g-1";
        db.insertGroup(group);
        Member member = new Member();
        member.memberCode = "g-1-user-1";
        member.userCode = "user-1";
        db.insertMembers(List.of(member));

        start("com.wellelio.action.logout");
        // Logout sends exactly one code 3 message toward BLE. It also empties tags, groups and
        // members and leaves no current user.
        assertEquals(1, sentToBle(3).size());
        assertTrue(db.loadNuts().isEmpty());
        assertTrue(db.getAppDatabase().groupDao().loadAll().isEmpty());
        assertEquals(0, db.getMemberDao().getRowCount());
        assertNull(MyUserManager.getInstance().getUser());
    }

    @Test
    public void startupSyncLoadsProductsStoresServerNutsAndDownloadsNewerFirmware() throws Exception {
        // These three bytes are served as the firmware file. The saved file must match them
        // exactly.
        byte[] firmware = {7, 7, 7};
        // Versions 1-3 (firmware-less here) are the bundled list's; version 4 gives product 1 firmware 13.
        for (int id : new int[]{1, 2, 5}) {
            server.putProduct("{\"productId\":" + id + "}");
        }
        // Tag AA:21 below is product 1 with firmware 12, so this firmware 13 entry is the one the
        // startup sync is expected to download.
        server.putProduct("{\"productId\":1,\"firmware\":{\"firmwareVersion\":\"13\",\"downloadUrl\":\""
                + server.putFile("firmware/tag-1-13.bin", firmware) + "\"}}");
        Nut mine = storeNut("AA:21", 1);
        mine.productId = 1;
        mine.firmware = "12";
        db.updateNutToDB(mine);
        // This tag exists only on the server, so the sync must create its local row.
        String serverOnly = bindOnServer(user, "AA:22");
        // a tag kept here before any position was recorded
        String unplaced = bindOnServer(user, "AA:23");
        // The same device is already stored locally with no position record, and the sync must
        // still end with a row under its server uuid.
        Nut kept = storeNut("AA:23", 1);
        kept.positionRecord = null;
        db.updateNutToDB(kept);
        // The product cache starts empty, so every product asserted later was loaded by the
        // startup job itself.
        assertTrue(ProductDataHelper.getInstance().isEmpty());

        start(new Intent(app, NutTrackerService.class).setAction("com.wellelio.action.start.service")
                .putExtra("is_active", false));
        // Two separate outcomes are awaited: both server tags stored locally, and a local path set
        // on product 1's firmware once the download finishes.
        await(() -> db.queryNutByUUID(serverOnly) != null && db.queryNutByUUID(unplaced) != null);
        await(() -> ProductDataHelper.getInstance().getProductById(1).firmware.localPath != null);
        Product product = ProductDataHelper.getInstance().getProductById(1);
        assertEquals("13", product.firmware.firmwareVersion);
        assertArrayEquals(firmware, Files.readAllBytes(new File(product.firmware.localPath).toPath()));
        // Only products newer than the bundled lastVersion came from the server.
        assertEquals("3", ProductDataHelper.getInstance().getProductById(5).firmware.firmwareVersion);
        // The stored product version becomes 4, the version of the last product put on the server.
        assertEquals(4, PrefUtils.getProductVersion(app));
    }

    @Test
    public void syncNutBindsWithImageAndDeletes() throws Exception {
        // AA:31 is local only and marked for binding. Its picUrl is a local file path that the
        // sync has to upload.
        Nut bind = storeNut("AA:31", 1);
        bind.syncServerState = Nut.SYNC_STATE_BIND;
        bind.picUrl = imageFile("item.png");
        db.updateNutToDB(bind);
        // AA:32 is bound on the server and stored locally with the same uuid and tagId, then
        // marked for deletion.
        String gone = bindOnServer(user, "AA:32");
        Nut delete = storeNut("AA:32", 0);
        delete.uuid = gone;
        delete.tagId = "user-1_AA:32";
        delete.syncServerState = Nut.SYNC_STATE_DELETE;
        db.updateNutToDB(delete);

        // One local broadcast runs both jobs. Deletion removes the local row entirely, while
        // binding ends with the state set to success.
        local(new Intent("com.wellelio.action.sync.nut"));
        await(() -> db.queryNutByDeviceId("AA:32") == null);
        await(() -> db.queryNutByDeviceId("AA:31").syncServerState == Nut.SYNC_STATE_SUCCESS);
        Nut synced = db.queryNutByDeviceId("AA:31");
        // The server-assigned tagId starts with the owner's uuid, the same form bindOnServer
        // builds. The tagId and uuid must then agree on both sides.
        assertTrue(synced.tagId.startsWith("user-1_"));
        JSONObject onServer = serverNut("AA:31");
        assertEquals(synced.tagId, onServer.getString("tagId"));
        assertEquals(onServer.getString("uuid"), synced.uuid);
        // The local path is replaced by a URL on the server whose content is the uploaded image.
        assertTrue(synced.picUrl.startsWith(server.getUrl()));
        assertArrayEquals(IMAGE, download(synced.picUrl));
        assertNull(serverNut("AA:32"));
    }

    @Test
    public void syncUserSendsProfileAndUploadsAvatar() throws Exception {
        // Silence settings (start 3600) and a local avatar path are put on the current user before
        // the sync.
        user.silenceTimeOpen = true;
        user.silenceTimeStart = 3600;
        user.avatarUrl = imageFile("me.png");
        MyUserManager.getInstance().setUser(user);

        local(new Intent("com.wellelio.action.sync.user"));
        // The avatar counts as uploaded once its value turns into an http URL. The profile read
        // back with token-1 must then carry the silence settings.
        await(() -> MyUserManager.getInstance().getUser().avatarUrl.startsWith("http"));
        assertArrayEquals(IMAGE, download(MyUserManager.getInstance().getUser().avatarUrl));
        JSONObject profile = new JSONObject(AppRetrofit.getAuthLoginApi().getUser("Basic token-1").blockingFirst())
                .getJSONObject("user");
        assertTrue(profile.getBoolean("silenceTimeOpen"));
        assertEquals(3600, profile.getInt("silenceTimeStart"));
    }

    @Test
    public void shareAcceptedAddsSharedUsersAndCancelledShareDeletesReceivedNut() throws Exception {
        // AA:51 belongs to the signed-in user and is shared with Carol first, then with Bob.
        String uuid = bindOnServer(user, "AA:51");
        Nut nut = storeNut("AA:51", 1);
        nut.uuid = uuid;
        db.updateNutToDB(nut);
        otherUser("token-3", "user-3", "Carol");
        otherUser("token-2", "user-2", "Bob");
        server.shareNut(uuid, "token-3");
        server.shareNut(uuid, "token-2");

        // The accept_share push opens a type 2 dialog and sets the tag's mode to 1 before anything
        // is awaited. The shared-user list fills in later.
        push("{\"event\":\"accept_share\",\"articleUUID\":\"" + uuid + "\",\"userName\":\"Bob\"}");
        assertPushDialog(2);
        assertEquals(1, db.queryNutByUUID(uuid).mode);
        // Bob from the push first, then both receivers from the server's share records.
        await(() -> db.queryNutByUUID(uuid).sharedUsers.size() == 2);
        // The list holds both receivers, with Carol, whose share was made first, at index 0.
        assertEquals("Carol", db.queryNutByUUID(uuid).sharedUsers.get(0).name);

        // This tag was received from someone else (isMine false) under uuid their-nut. A
        // cancel_share push for that uuid removes the row at once and opens a type 3 dialog.
        Nut received = storeNut("AA:52", 1);
        received.isMine = false;
        received.uuid = "their-nut";
        db.updateNutToDB(received);
        push("{\"event\":\"cancel_share\",\"articleUUID\":\"their-nut\"}");
        assertNull(db.queryNutByDeviceId("AA:52"));
        assertPushDialog(3);
    }

    @Test
    public void foundPushFetchesRecordsAndPostsFoundNotice() throws Exception {
        String uuid = bindOnServer(user, "AA:61");
        // The tag is stored as lost and shares its uuid with the server binding, so the found push
        // can be matched to it.
        Nut nut = storeNut("AA:61", Nut.STATUS_LOST);
        nut.uuid = uuid;
        db.updateNutToDB(nut);
        // Bob's phone saw the tag and synced it, as the app does in syncAppBusMsgToServer.
        User bob = otherUser("token-2", "user-2", "Bob");
        // Bob is the current user only for the upload, so the found record is sent as Bob's. The
        // signed-in user is restored before the push arrives.
        MyUserManager.getInstance().setUser(bob);
        AppRetrofit.getSyncServiceApi().uploadSyncMsg(List.of(
                UploadSyncMsgReqBody.createFoundReqBody("user-2", "AA:61", position(48.85, 2.35)))).execute();
        MyUserManager.getInstance().setUser(user);

        // The found push makes the service fetch the records, then post a notice under the tag's
        // id and set isNewFoundLocation on it.
        push("{\"event\":\"found\",\"articleUUID\":\"" + uuid + "\"}");
        await(() -> notification(nut.id) != null);
        assertEquals(app.getString(R.string.nut_state_other_found, nut.name), text(notification(nut.id)));
        assertTrue(db.queryNutByDeviceId("AA:61").isNewFoundLocation);
    }

    @Test
    public void createGroupThenSyncMembersBindsThisPhoneAndUploadsItsLocation() throws Exception {
        // The create-group request stores the group locally and on the server. The server's group
        // list must start with the same code.
        local(new Intent("com.wellelio.action.request.create.group"));
        await(() -> !db.getAppDatabase().groupDao().loadAll().isEmpty());
        String groupCode = db.getAppDatabase().groupDao().loadAll().get(0).groupCode;
        JSONArray groups = new JSONObject(AppRetrofit.getGroupMemberApi().getGroupList().blockingFirst()).getJSONArray("data");
        assertEquals(groupCode, groups.getJSONObject(0).getString("groupCode"));
        otherUser("token-2", "user-2", "Bob");
        // Bob joins on the server, and a latest position is set so the member sync has a location
        // to upload for this phone.
        server.joinGroup(groupCode, "token-2");
        NutTrackerApplication.getInstance().setLatestPosition(position(52.52, 13.40));

        local(new Intent("com.wellelio.action.sync.member"));
        String deviceId = GeneralUtil.getDeviceId(app);
        // The test waits until this phone's own member row carries both device status and
        // location, and until Bob's row has arrived.
        await(() -> {
            Member myself = db.retrieveMyselfMember();
            return myself != null && myself.deviceStatus != null && myself.deviceLocation != null
                    && db.getMemberDao().queryByUserCode("user-2") != null;
        });
        Member myself = db.retrieveMyselfMember();
        // The device status is keyed by this phone's device id, and the location is the position
        // set above.
        assertEquals(deviceId, myself.deviceStatus.deviceCode);
        assertEquals(52.52, myself.deviceLocation.latitude, 1e-6);
    }

    @Test
    public void beepPushedThroughTheBrokerRingsTheTag() throws Exception {
        startBroker();
        storeNut("AA:81", 1);
        // The app is taken to background and then foreground before anything is published.
        start("com.wellelio.action.app.background");
        start("com.wellelio.action.app.foreground");
        // Retained, so it reaches the app whether it subscribes before or after the publish.
        MqttClient pusher = new MqttClient(System.getProperty("nutapp.mqtt.url"), "stand-in-pusher", new MemoryPersistence());
        pusher.connect();
        // The message is published with QoS 1 on the topic of the signed-in user, user-1.
        pusher.publish("nutapp/user/user-1", "{\"event\":\"beep\",\"deviceId\":\"AA:81\"}".getBytes(StandardCharsets.UTF_8), 1, true);
        pusher.disconnect();
        pusher.close();
        // Success is any code 60 message to BLE with command code 51 for AA:81. Polling covers the
        // delay of broker delivery.
        await(() -> sentToBle(60).stream().anyMatch(msg -> DeviceCmdFactory.parseCmdCode(msg.getData()) == 51
                && "AA:81".equals(msg.getData().getString("device_id"))));
    }

    @Test
    public void notificationPushOpensItsWebPage() {
        // The notice is looked up right after the push. If several notices are titled News, the
        // loop keeps the last one.
        push("{\"event\":\"notification\",\"title\":\"News\",\"text\":\"New tags\",\"url\":\"https://example.org/n\"}");
        Notification posted = null;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if ("News".equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                posted = n;
            }
        }
        assertNotNull(posted);
        assertEquals("New tags", text(posted));
        // The intent saved in the content PendingIntent must open JumpWebViewActivity with the
        // page in its URL extra.
        Intent target = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(JumpWebViewActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("https://example.org/n", target.getStringExtra("URL"));
    }

    @Test
    public void latestLocationIsUploadedAsMyMemberLocation() throws Exception {
        Position position = position(40.71, -74.0);
        // The upload is asynchronous, so the test polls the server for this device's records.
        local(new Intent("com.wellelio.action.sync.latest.location").putExtra("latest_location", position));
        String deviceId = GeneralUtil.getDeviceId(app);
        // A one-element array lets the lambda keep the last fetched records for the checks after
        // the wait.
        JSONArray[] records = new JSONArray[1];
        await(() -> {
            try {
                // Any failure, such as the data field missing before the upload lands, counts as
                // not yet done, and the fetch is tried again.
                records[0] = new JSONObject(AppRetrofit.getGroupMemberApi().fetchLocation(deviceId, "user-1", 1, 1)
                        .execute().body()).getJSONObject("data").getJSONArray("records");
                return records[0].length() == 1;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(40.71, records[0].getJSONObject(0).getDouble("latitude"), 1e-6);
        // The service also keeps the position as the application's latest position.
        assertEquals(position.latitude, NutTrackerApplication.getInstance().getLatestPosition().latitude, 1e-6);
    }

    // ---- helpers ----

    /** Binds a tag on the server as owner does through the app's API; gives its server uuid. */
    private String bindOnServer(User owner, String deviceId) throws Exception {
        Nut nut = new Nut();
        nut.bleDeviceId = deviceId;
        nut.name = "Bag " + deviceId;
        nut.productId = 2;
        nut.tagId = owner.uuid + "_" + deviceId;
        nut.convertToServerStatus();
        // The tagId has the form ownerUuid_deviceId. The user is switched so the bind carries the
        // owner's identity, and finally switches back to the test's user even when the bind
        // throws.
        MyUserManager.getInstance().setUser(owner);
        try {
            String answer = AppRetrofit.getNutApi().bindNut("v2", "bind", new UpdateNutRequestBody(nut)).blockingFirst();
            return new JSONObject(answer).getJSONObject("nut").getString("uuid");
        } finally {
            MyUserManager.getInstance().setUser(user);
        }
    }

    private User otherUser(String token, String uuid, String name) {
        // Registers the user on the server and returns a local User holding only uuid and token.
        // The name lives only on the server.
        server.addUser(token, uuid, name);
        User other = new User();
        other.uuid = uuid;
        other.accessToken = token;
        return other;
    }

    /** The user's own tag as the server lists it, or null. */
    private JSONObject serverNut(String deviceId) throws Exception {
        // Only the nutsOwn list is searched, so shared tags never match. optString gives entries
        // without bleDeviceId a value that never equals a real id.
        JSONArray own = new JSONObject(AppRetrofit.getNutApi().getNuts().blockingFirst()).getJSONArray("nutsOwn");
        for (int i = 0; i < own.length(); i++) {
            if (deviceId.equals(own.getJSONObject(i).optString("bleDeviceId"))) {
                return own.getJSONObject(i);
            }
        }
        return null;
    }

    private String imageFile(String name) throws Exception {
        // Writes IMAGE into the app cache and returns the absolute path, which tests use as a
        // local picUrl or avatarUrl.
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), IMAGE);
        return file.getAbsolutePath();
    }

    private static byte[] download(String url) throws Exception {
        // Reads the whole body from the URL, and try-with-resources closes the stream even on
        // failure.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static Position position(double latitude, double longitude) {
        Position position = new Position();
        position.latitude = latitude;
        position.longitude = longitude;
        // Accuracy is fixed at 10. createTime is in seconds, so the current milliseconds are
        // divided by 1000.
        position.horizontalAccuracy = 10;
        position.createTime = System.currentTimeMillis() / 1000;
        return position;
    }

    private void push(String message) {
        // Wraps a push payload as the message extra of a local broadcast, the path these tests use
        // for every push.
        local(new Intent("com.wellelio.action.push.message").putExtra("message", message));
    }

    private void assertPushDialog(int type) {
        // Takes the next started activity and expects the push dialog of the given type. The
        // fallback of 0 for a missing extra never equals the types 2 and 3 used here.
        Intent dialog = nextActivity();
        assertEquals(DialogBoxForPushActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals(type, dialog.getIntExtra("type", 0));
    }
}
