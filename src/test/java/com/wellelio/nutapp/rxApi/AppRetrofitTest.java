/*
 * Runs AppRetrofit's APIs against AppServerStandIn, a local HTTP server started for each test on a
 * free port. Its URL reaches AppRetrofit through the nutapp.server.url system property, and
 * resetRetrofit is called after the property is set. The logged-in user stored in MyUserManager
 * carries the access token the server accepts. The tests cover the response helpers, error
 * delivery through ResultCallback including the logout on a refused token, and round trips for
 * account, product, tag, group, sync and file-upload calls.
 */
package com.wellelio.nutapp.rxApi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberDevice;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.GroupCreateRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberDeviceRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberLocationRequestBody;
import com.wellelio.nutapp.rxApi.model.ModifyUserRequestBody;
import com.wellelio.nutapp.rxApi.model.FoundLocationRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.rxApi.model.UploadSyncMsgReqBody;
import com.wellelio.nutapp.standin.AppServerStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

@RunWith(RobolectricTestRunner.class)
public class AppRetrofitTest {
    private AppServerStandIn server;
    private User user;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which getUrl then reports. At first only
        // token-a, for user-a, is known to it.
        server = new AppServerStandIn(0);
        server.addUser("token-a", "user-a", "Alice");
        server.start();
        System.setProperty("nutapp.server.url", server.getUrl());
        AppRetrofit.resetRetrofit();
        user = new User();
        user.uuid = "user-a";
        user.accessToken = "token-a";
        // The API calls below are made as the user set here.
        MyUserManager.getInstance().setUser(user);
    }

    @After
    public void stopServer() {
        // The shared user is cleared along with the property, so the next test starts logged out.
        server.stop();
        System.clearProperty("nutapp.server.url");
        MyUserManager.getInstance().clearUser();
    }

    @Test
    public void answersSucceedOnRetZeroAndParseAsAWholeJsonObject() throws Exception {
        // Success means a JSON object whose ret is 0. Any other code, a missing ret, non-JSON text
        // and null all count as failure.
        assertTrue(AppRetrofit.isApiReturnSuccess("{\"ret\":0,\"nut\":{}}"));
        assertFalse(AppRetrofit.isApiReturnSuccess("{\"ret\":401}"));
        assertFalse(AppRetrofit.isApiReturnSuccess("{\"nut\":{}}"));
        assertFalse(AppRetrofit.isApiReturnSuccess("<html>"));
        assertFalse(AppRetrofit.isApiReturnSuccess(null));
        JSONObject json = AppRetrofit.parseResponseToJson("{\"ret\":0,\"nutsOwn\":[]}");
        assertEquals(0, json.getJSONArray("nutsOwn").length());
        // Text that is not JSON parses to null instead of throwing.
        assertNull(AppRetrofit.parseResponseToJson("not json"));
        // createSingleRequestBody turns one key and value into a one-entry map.
        assertEquals(Collections.singletonMap("tagId", "t-1"), AppRetrofit.createSingleRequestBody("tagId", "t-1"));
    }

    @Test
    public void failedCallsReachOnErrorWithTheHttpCodeAndARefusedTokenLogsOut() throws Exception {
        // Deleting a tag the server does not have answers 304.
        assertEquals(304, awaitError(AppRetrofit.getNutApi().deleteNut(
                AppRetrofit.createSingleRequestBody("tagId", "unknown")), true).errorCode);

        // The server knows only token-a, so requests carrying this token are refused with 401.
        user.accessToken = "expired";
        MyUserManager.getInstance().setUser(user);
        assertEquals(401, awaitError(AppRetrofit.getAccountApi().modifyUser(
                ModifyUserRequestBody.createModifyUserRequestBody(user)), false).errorCode);
        // With handleTokenExpired false, the 401 only reaches onError and no service is started.
        assertNull(shadowOf(NutTrackerApplication.getInstance()).getNextStartedService());
        // The same refusal with handleTokenExpired true starts NutTrackerService with the logout
        // action, checked on the next lines.
        awaitError(AppRetrofit.getAccountApi().modifyUser(ModifyUserRequestBody.createModifyUserRequestBody(user)), true);
        Intent logout = shadowOf(NutTrackerApplication.getInstance()).getNextStartedService();
        assertEquals("com.wellelio.action.logout", logout.getAction());
        assertEquals("com.wellelio.nutapp.service.NutTrackerService", logout.getComponent().getClassName());

        server.stop();
        // With the server stopped there is no HTTP status, and the error code is -1.
        assertEquals(-1, awaitError(AppRetrofit.getGroupMemberApi().uploadLocation(Collections.emptyList()), true).errorCode);
    }

    @Test
    public void accountSettingsAndProductsRoundTrip() throws Exception {
        // Both fields are sent through modifyUser and must come back unchanged from getUser.
        user.smartAlert = true;
        user.avatarUrl = "http://files.example/a.png";
        assertTrue(AppRetrofit.isApiReturnSuccess(AppRetrofit.getAccountApi()
                .modifyUser(ModifyUserRequestBody.createModifyUserRequestBody(user)).execute().body()));
        // getUser is given the token inside a Basic authorization value.
        String answer = AppRetrofit.getAuthLoginApi().getUser("Basic token-a").blockingFirst();
        User stored = GsonHelper.getClassFromJsonString(AppRetrofit.parseResponseToJson(answer).optString("user"), User.class);
        assertTrue(stored.smartAlert);
        assertEquals("http://files.example/a.png", stored.avatarUrl);

        // putFile stores the bytes on the server and returns the URL they are served from, which
        // then becomes the product's downloadUrl.
        String firmwareUrl = server.putFile("firmware/tag-7.bin", new byte[]{7, 7});
        server.putProduct("{\"productId\":7,\"firmware\":{\"firmwareVersion\":\"12\",\"downloadUrl\":\"" + firmwareUrl + "\"}}");
        JSONObject products = AppRetrofit.parseResponseToJson(AppRetrofit.getAccountApi()
                .getDevices(AppRetrofit.createSingleRequestBody("lastVersion", "0")).blockingFirst());
        assertEquals(1, products.getInt("lastVersion"));
        List<Product> items = GsonHelper.getProductListFromJsonString(products.getJSONObject("data").optString("items"));
        assertEquals(7, items.get(0).productId);
        // Fetching the downloadUrl proves the firmware bytes are served where the product points.
        try (InputStream in = new URL(items.get(0).firmware.downloadUrl).openStream()) {
            assertArrayEquals(new byte[]{7, 7}, in.readAllBytes());
        }
    }

    @Test
    public void boundNutIsListedSharedAndFoundThroughSyncMessages() throws Exception {
        Nut nut = new Nut();
        nut.bleDeviceId = "AA:01";
        nut.tagId = "user-a_t1";
        nut.name = "Keys";
        // Sets strStatus from the local status, giving the NORMAL string the server lists
        // afterwards.
        nut.convertToServerStatus();
        // bindNut answers with the stored tag. The uuid in that answer is the key used by the
        // listing and sharing calls that follow.
        String bound = AppRetrofit.getNutApi().bindNut("v2", "bind", new UpdateNutRequestBody(nut)).blockingFirst();
        String uuid = GsonHelper.getClassFromJsonString(AppRetrofit.parseResponseToJson(bound).optString("nut"), Nut.class).uuid;

        List<Nut> own = GsonHelper.getNutListFromJsonString(AppRetrofit.parseResponseToJson(
                AppRetrofit.getNutApi().getNuts().blockingFirst()).optString("nutsOwn"));
        assertEquals(1, own.size());
        assertEquals(uuid, own.get(0).uuid);
        assertEquals("Keys", own.get(0).name);
        assertEquals("NORMAL", own.get(0).strStatus);

        server.addUser("token-b", "user-b", "Bob");
        // shareNut links the tag to Bob's token, so getSharedUsers lists Bob as the first share
        // record.
        server.shareNut(uuid, "token-b");
        String shares = AppRetrofit.getAccountApi().getSharedUsers(
                AppRetrofit.createSingleRequestBody("articleUUID", uuid)).execute().body();
        assertEquals("Bob", GsonHelper.getSharedUsersListFromJsonString(
                AppRetrofit.parseResponseToJson(shares).optString("shareRecords")).get(0).name);

        Position position = new Position();
        position.latitude = 31.2;
        position.longitude = 121.5;
        position.createTime = 1700000000L;
        // The found message names two comma-joined device ids and one position. Fetching AA:01
        // afterwards gives a single record carrying that position's time and latitude.
        assertTrue(AppRetrofit.isApiReturnSuccess(AppRetrofit.getSyncServiceApi().uploadSyncMsg(Collections.singletonList(
                UploadSyncMsgReqBody.createFoundReqBody("user-a", "BB:02,AA:01", position))).execute().body()));
        String found = AppRetrofit.getNutApi().fetchFoundNut(new FoundLocationRequestBody("AA:01", 50)).execute().body();
        List<LocationRecord> records = GsonHelper.getLocationRecordsFromJsonString(
                AppRetrofit.parseResponseToJson(found).getJSONObject("data").optString("payload"));
        assertEquals(1, records.size());
        assertEquals(1700000000L, records.get(0).createTime);
        assertEquals(31.2, records.get(0).latitude, 0);
    }

    @Test
    public void createdGroupListsItsMemberWithDeviceAndLocation() throws Exception {
        String created = AppRetrofit.getGroupMemberApi().createGroup(new GroupCreateRequestBody("Family", "")).blockingFirst();
        assertTrue(AppRetrofit.isApiReturnSuccess(created));
        List<Group> groups = GsonHelper.getGroupListFromJsonString(AppRetrofit.parseResponseToJson(
                AppRetrofit.getGroupMemberApi().getGroupList().blockingFirst()).optString("data"));
        // The group just created is the first one in the list.
        assertEquals("Family", groups.get(0).name);

        // Binds phone-1 as this user's device, then uploads one location for it, so the member
        // list can show both.
        MemberDevice device = new MemberDevice();
        device.deviceCode = "phone-1";
        assertTrue(AppRetrofit.isApiReturnSuccess(AppRetrofit.getGroupMemberApi()
                .bindAndUpdateDevice(new MemberDeviceRequestBody(device)).execute().body()));
        Position position = new Position();
        position.latitude = 48.1;
        position.createTime = 1700000100L;
        assertTrue(AppRetrofit.isApiReturnSuccess(AppRetrofit.getGroupMemberApi().uploadLocation(
                Collections.singletonList(new MemberLocationRequestBody("phone-1", position))).execute().body()));

        // The first member returned is this user, who created the group.
        Member myself = GsonHelper.getMemberListFromJsonString(AppRetrofit.parseResponseToJson(AppRetrofit.getGroupMemberApi()
                .getMemberList(groups.get(0).groupCode).blockingFirst()).optString("data")).get(0);
        assertTrue(myself.isMyself());
        assertEquals("phone-1", myself.getDeviceCode());
        assertEquals(48.1, myself.deviceLocation.latitude, 0);
        // The location uploaded above must come back as the first record, matched by its
        // createTime.
        String page = AppRetrofit.getGroupMemberApi().fetchLocation(myself.getDeviceCode(), myself.userCode, 1, 1).execute().body();
        MemberLocation location = GsonHelper.getClassFromJsonString(AppRetrofit.parseResponseToJson(page)
                .getJSONObject("data").getJSONArray("records").get(0).toString(), MemberLocation.class);
        assertEquals(1700000100L, location.createTime);
    }

    @Test
    public void ossUploadWithTheSecurityTokenLandsInTheServer() throws Exception {
        // The answer carries temporary OSS credentials, an endpoint, a bucket and an access domain
        // for the requested nut-app AVATAR upload.
        JSONObject data = AppRetrofit.parseResponseToJson(AppRetrofit.getUploadFileApi()
                .getSecurityToken("nut-app", "AVATAR").execute().body()).getJSONObject("data");
        OSSFederationToken token = new OSSFederationToken(data.optString("accessKeyId"),
                data.optString("accessKeySecret"), data.optString("token"), data.optString("expireTime"));
        // OSSClient signs with the STS token and uploads to the endpoint taken from the answer,
        // here the local server.
        OSSClient client = new OSSClient(NutTrackerApplication.getInstance(), data.optString("endPoint"),
                new OSSStsTokenCredentialProvider(token), new ClientConfiguration());
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The key joins the two values passed to getSecurityToken around the user id, followed by
        // the file name.
        String key = "nut-app/user-a/AVATAR/" + file.getName();
        client.putObject(new PutObjectRequest(data.optString("bucket"), key, file.getAbsolutePath()));
        // Reading the object back through the access domain checks that the exact bytes were
        // stored.
        try (InputStream in = new URL(data.optString("bucketAccessDomain") + "/" + key).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
    }

    /**
     * Enqueues the call with a ResultCallback and waits up to 10 seconds for either onResult or
     * onError. It returns the ApiError, or null if the call succeeded. handleTokenExpired is
     * passed straight through the callback and decides whether a refused token starts the logout.
     */
    private static ApiError awaitError(Call<String> call, boolean handleTokenExpired) throws InterruptedException {
        // A one-element array lets the callback, which may run on another thread, hand back the
        // error. countDown happens after the write, and await returns before the read, so the read
        // sees it.
        ApiError[] error = new ApiError[1];
        CountDownLatch done = new CountDownLatch(1);
        call.enqueue(new ResultCallback() {
            @Override
            public boolean handleTokenExpired() {
                return handleTokenExpired;
            }

            @Override
            public void onResult(String response) {
                done.countDown();
            }

            @Override
            public void onError(ApiError apiError) {
                error[0] = apiError;
                done.countDown();
            }
        });
        // A timeout fails the test instead of returning a null that would look like success.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return error[0];
    }
}
