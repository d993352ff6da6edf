/*
 * Runs as a long-lived background service that binds to BLEService and exchanges Messenger
 * messages with it. It sends commands and cached device lists to BLEService, and handleMessage
 * turns the replies into database updates, alert sounds, notifications and dialogs. System
 * broadcasts, local broadcasts and onStartCommand actions drive the rest: foreground and
 * background switches, location requests, left-behind checks, safe region and silence time
 * handling, push and MQTT messages, and server sync of devices, user, groups and members. Shared
 * state lives in fields such as isBackgroundRunning and mRegionNutStatus, and in lazily created
 * managers reached through getters. The Messenger must exist before the binding completes, because
 * onServiceConnected sends messages whose replyTo is mMessenger.
 */
package com.wellelio.nutapp.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import cn.bingerz.flipble.central.CentralManager;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.login.LoginManager;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.appwidget.WidgetGridLargeService;
import com.wellelio.nutapp.appwidget.WidgetGridService;
import com.wellelio.nutapp.ble.BLEService;
import com.wellelio.nutapp.ble.DeviceCmdFactory;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.BatteryListDBCallback;
import com.wellelio.nutapp.db.FoundDeviceListDBCallback;
import com.wellelio.nutapp.db.GroupListDBCallback;
import com.wellelio.nutapp.db.NutListDBCallback;
import com.wellelio.nutapp.db.SilentSceneListDBCallback;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberDevice;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.NutConfig;
import com.wellelio.nutapp.db.entity.PositionRecord;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;
import com.wellelio.nutapp.dfu.DownloadFirmwareAsyncTask;
import com.wellelio.nutapp.entity.CommonPushMsg;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.Product;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.location.DeviceLocationCallback;
import com.wellelio.nutapp.location.DeviceLocationManager;
import com.wellelio.nutapp.location.GeoFenceClientManager;
import com.wellelio.nutapp.location.RecognitionClientManager;
import com.wellelio.nutapp.location.geofence.AddOnCompleteListener;
import com.wellelio.nutapp.location.geofence.GeoFenceClientApi;
import com.wellelio.nutapp.location.recognition.OnResultListener;
import com.wellelio.nutapp.location.recognition.RecognitionClientApi;
import com.wellelio.nutapp.mqtt.Connection;
import com.wellelio.nutapp.mqtt.IReceivedMessageListener;
import com.wellelio.nutapp.mqtt.MQTTManager;
import com.wellelio.nutapp.mqtt.ReceivedMessage;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.OSSPutCallback;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.FoundLocationRequestBody;
import com.wellelio.nutapp.rxApi.model.GroupCreateRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberDeviceRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberLocationRequestBody;
import com.wellelio.nutapp.rxApi.model.ModifyUserRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;
import com.wellelio.nutapp.rxApi.model.UploadSyncMsgReqBody;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.common.DialogBoxForPushActivity;
import com.wellelio.nutapp.ui.common.DialogContainerActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.CompatibilityUtils;
import com.wellelio.nutapp.util.FileUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.work.ScanRestartWorker;
import com.wellelio.nutapp.work.WatchdogWorker;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 后台Service 负责设备提醒、位置、推送与数据同步等处理
 */
public class NutTrackerService extends Service implements DeviceLocationCallback {

    /**
     * Maps a device id to true when the device disconnected while a safe region or silence time
     * was active, so its alert was held back. False marks a device that reconnected during that
     * period. handleWifiRegionChange replays the alert for every true entry once neither condition
     * holds, then empties the map.
     */
    private Map<String, Boolean> mRegionNutStatus = new HashMap<>();   //记录在安全时间/安全区域时距离/连接状态
    /**
     * Keyed by device id, it holds only the most recent location record this service stored, which
     * isDuplicateLocationRecord compares against. It lives in memory only, so after a restart the
     * first record of each device is never treated as a duplicate.
     */
    private Map<String, LocationRecord> mLatestLocationRecord = new HashMap<>(); //记录当前设备最近一条连接/丢失的位置记录
    /**
     * Set only after startForeground succeeds and cleared by stopForegroundService.
     * showForegroundServiceText uses it to choose between promoting the service and just reposting
     * the notification under the same id.
     */
    private boolean isForegroundService = false;
    /**
     * Records whether the app last reported going to the background. onStartCommand compares
     * against it, so repeated background or foreground intents run the transition only once. It
     * also feeds the low-power location request and the running status sent with stats.
     */
    private boolean isBackgroundRunning = false;
    /**
     * Refreshed only when a power mode broadcast arrives, so it stays false from service start
     * until the first such change.
     */
    private boolean isPhonePowerSaveMode = false;
    /**
     * Last combined value of safe region or silence time, kept so monitorSilentStateChanged reacts
     * only to transitions and not to every check.
     */
    private boolean isInSilentState = false;       //处于安全时间/安全区域状态
    /**
     * Width of the battery buckets used when compacting history. Levels are floored to a multiple
     * of 5, so 85 through 89 all share bucket 85.
     */
    private static final int BATTERY_PERCENT_LENGTH = 5;

    /**
     * Handles the app's own LocalBroadcastManager actions, all of which must be registered in
     * registerLocalBroadcast. Each branch maps one action string to a handler in this service,
     * running on the main thread.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            // A rescan request restarts BLE scanning through message 8 and pushes the watchdog
            // work back by another full delay. It also re-evaluates the silent state and checks
            // whether a disconnected device needs a location fix.
            if ("com.wellelio.action.background.rescan".equals(event)) {
                // 发送重启扫描广播
                sendMsgToService(8);
                // 重启动检测
                enqueueWatchdogWorker();
                // 监测安全状态变更
                monitorSilentStateChanged();
                // 请求并监听定位数据是否变化
                checkMonitorSignificantLocation();
            } else if ("com.wellelio.action.cancel.scheduled.alert.disconnect".equals(event)) {
                // Also reached when the screen is unlocked, through ACTION_USER_PRESENT below. For
                // a logged-in user it stops any sounding alert and the repeating disconnect alert.
                if (MyUserManager.getInstance().isLogin()) {
                    stopAlertSound();
                    cancelRepeatPhoneAlert();
                }
            } else if ("com.wellelio.action.play.alert.completion".equals(event)) {
                logBleLog("PlayAlert Completion");
            } else if ("com.wellelio.action.stop.play.sound".equals(event)) {
                stopAlertSound();
            } else if ("com.wellelio.action.region.change".equals(event)) {
                // A safe region change can end a silent period, and ending it replays any
                // disconnect alerts that were held back.
                handleWifiRegionChange();
            } else if ("com.wellelio.action.silence.time.change".equals(event)) {
                // Silence time and alert period edits change whether connected devices should keep
                // their own disconnect alarm armed. False here means not forced silent, so each
                // connected device gets its alarm setting from its own configuration.
                updateDisconnectDeviceAlertAll(false);
            } else if ("com.wellelio.action.alert.period.change".equals(event)) {
                updateDisconnectDeviceAlertAll(false);
            } else if ("com.wellelio.action.push.message".equals(event)) {
                // The extra is the raw JSON push string, handled the same way as MQTT payloads.
                String message = intent.getStringExtra("message");
                parsePushMsg(message);
            } else if ("com.wellelio.action.sync.nut".equals(event)) {
                syncNutInfoToServer();
            } else if ("com.wellelio.action.sync.user".equals(event)) {
                syncUserInfoToServer();
            } else if ("com.wellelio.action.request.create.group".equals(event)) {
                requestCreateGroupList();
            } else if ("com.wellelio.action.sync.group".equals(event)) {
                fetchGroupListFromServer();
            } else if ("com.wellelio.action.sync.member".equals(event)) {
                loadGroupListToSyncMemberList();
            } else if ("com.wellelio.action.sync.member.location".equals(event)) {
                // fetchMemberLocation ignores a null member, so a missing extra does nothing.
                Member member = intent.getParcelableExtra("member");
                fetchMemberLocation(member);
            } else if ("com.wellelio.action.sync.latest.location".equals(event)) {
                // A position reported from elsewhere in the app both updates the service's latest
                // position and is uploaded as this user's own member location.
                Position position = intent.getParcelableExtra("latest_location");
                handleUpdateLatestPosition(position);
                uploadMyselfMemberLocation(false, position);
            } else if ("com.wellelio.action.request.current.location".equals(event)) {
                // Low accuracy is what handleDeviceLocation asks for when locating other users'
                // devices. Own devices ask for full accuracy.
                boolean requestLowAccuracy = intent.getBooleanExtra("request_low_accuracy", false);
                if (requestLowAccuracy) {
                    requestLowAccuracyLocation();
                } else {
                    requestCurrentLocation();
                }
            } else if ("com.wellelio.action.notification.status".equals(event)) {
                // Rebuilds the ongoing notification from the current device list.
                // sendUpdateOngoingNotificationMsg posts this action.
                updateOngoingNotification();
            } else if ("com.wellelio.action.geofence.broadcast".equals(event)) {
                Bundle extras = intent.getExtras();
                // Status 1 is logged as enter and 2 as exit; any other value shows nothing. The
                // notification id is the current timestamp cast to int, so each event gets its own
                // notification instead of replacing the previous one.
                String geofenceId = extras.getString("key_geofence_id", "");
                int geofenceStatus = extras.getInt("key_geofence_status");
                switch (geofenceStatus) {
                    case 1:
                        logLocationLog("GeoFence Enter");
                        showDefaultNotify((int) CalendarUtils.getTimestamp(), "地理围栏通知", "进入地理围栏:" + geofenceId);
                        break;
                    case 2:
                        logLocationLog("GeoFence Exit");
                        showDefaultNotify((int) CalendarUtils.getTimestamp(), "地理围栏通知", "退出地理围栏:" + geofenceId);
                        break;
                }
            } else if ("com.wellelio.action.recognition.broadcast".equals(event)) {
                Bundle extras = intent.getExtras();
                // Recognition results are only logged and shown as a plain notification; no state
                // in this service changes.
                String recognitionStatus = extras.getString("key_recognition_status");
                logLocationLog("Recognition " + recognitionStatus);
                showDefaultNotify((int) CalendarUtils.getTimestamp(), "活动识别通知", "活动识别:" + recognitionStatus);
            }
        }
    };

    /**
     * 系统广播接收器
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every system event is ignored while no user is logged in, including headset and
            // Bluetooth changes. The headset flag can therefore be stale right after login.
            if (!MyUserManager.getInstance().isLogin()) {
                return;
            }

            String event = intent.getAction();
            // Both power broadcasts lead to a single refresh of isPhonePowerSaveMode.
            if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(event)
                    || PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(event)) {
                handlePowerModeChanged();
            } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(event)) {
                handleAudioModeChanged();
            } else if (Intent.ACTION_HEADSET_PLUG.equals(event)) {
                // Only state 1 and state 0 change the flag. A missing extra or any other value
                // leaves AlertManager.isHeadSetPlug as it was.
                if (intent.hasExtra("state")){
                    int state = intent.getIntExtra("state", 0);
                    if (state == 1){
                        AlertManager.isHeadSetPlug = true;
                    } else if (state == 0){
                        AlertManager.isHeadSetPlug = false;
                    }
                }
            } else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(event)){
                // -1 is the fallback when the extra is missing, and it matches neither branch
                // below.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (state == BluetoothAdapter.STATE_OFF){
                    // The fixed notification id 1000 lets the ON branch cancel exactly this
                    // notice.
                    showDefaultNotify(1000, getString(R.string.app_name), getString(R.string.notification_bluetooth_off));
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("bluetooth_service_extra_state", false);
                    // Message 4 carries the adapter state to BLEService and is followed by a
                    // request to re-check every device's connection.
                    sendMsgToService(4, bundle);
                    sendRefreshConnectStateMsg();
                } else if (state == BluetoothAdapter.STATE_ON) {
                    cancelDefaultNotify(1000);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("bluetooth_service_extra_state", true);
                    sendMsgToService(4, bundle);
                    sendRefreshConnectStateMsg();
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(event)) {
                // The SSID is passed through the LiveData rather than handled here, so the region
                // logic runs in the observer on the main thread.
                String ssid = GeneralUtil.getCurrentSSID(context);
                updateConnectedWifiSSID(ssid);
            } else if (Intent.ACTION_USER_PRESENT.equals(event)) {
                // Unlocking the phone reuses the local cancel action, which stops the alert sound
                // and the repeating alert.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.wellelio.action.cancel.scheduled.alert.disconnect"));
            }
        }
    };

    /**
     * Appends a line to the app status log file; args fill the placeholders in content.
     */
    private void logAppLog(String content, Object... args) {
        FileUtils.storeAppStatusRecord(this, content, args);
    }

    /**
     * Appends a line to the BLE service log file, used for connection and alert decisions
     * throughout handleMessage.
     */
    private void logBleLog(String content, Object... args) {
        FileUtils.storeBLEServiceRecord(this, content, args);
    }

    /**
     * Appends a line to the location log file, used for geofence, recognition and significant
     * location events.
     */
    private void logLocationLog(String content, Object... args) {
        FileUtils.storeLocationRecord(this, content, args);
    }

    /**
     * 更新节电模式状态
     */
    private void handlePowerModeChanged() {
        // isDeviceIdleMode is only read behind the version check. The idle state is logged but not
        // stored. The catch keeps a failing system call from breaking the broadcast receiver.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            try {
                isPhonePowerSaveMode = powerManager.isPowerSaveMode();
                boolean isDeviceIdleMode = false;
                if (GeneralUtil.isGreaterOrEqual6_0()) {
                    isDeviceIdleMode = powerManager.isDeviceIdleMode();
                }
                logAppLog("PowerManager Idle:%s Save:%s", isDeviceIdleMode, isPhonePowerSaveMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 监控音频模式
     */
    private void handleAudioModeChanged() {
        // Silent and vibrate modes switch every connected device's own alarm off. Normal mode
        // restores it according to each device's setting. Other ringer values change nothing.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            try {
                int mode = audioManager.getRingerMode();
                switch (mode) {
                    case AudioManager.RINGER_MODE_SILENT:
                    case AudioManager.RINGER_MODE_VIBRATE:
                        updateDisconnectDeviceAlertAll(true);
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        updateDisconnectDeviceAlertAll(false);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 监测安全状态变更
     */
    private void monitorSilentStateChanged() {
        // Silent means inside a safe region or inside a silence time. Alarm settings are re-sent
        // only when this combined value flips. For example, joining a safe Wi-Fi network while
        // silence time is already active leaves the value true and triggers nothing.
        boolean isSafeZone = MyUserManager.getInstance().isInSafeRegion(this);
        boolean isSafeTime = MyUserManager.getInstance().isInSilenceTime();
        boolean silentState = isSafeZone || isSafeTime;
        if (isInSilentState != silentState) {
            isInSilentState = silentState;
            updateDisconnectDeviceAlertAll(false);
            logBleLog("Monitor SilentState Changed %s", silentState);
        }
    }

    /**
     * 检查WiFi权限状态
     */
    private void checkWiFiRegionPermissionStatus() {
        // When safe region is on and the version check holds, a stored Wi-Fi name equal to the
        // placeholder the platform returns for an unreadable SSID makes the service ask the UI to
        // request the permission. When safe region is off, nothing is sent.
        boolean isOpenSafeZone = false;
        User user = MyUserManager.getInstance().getUser();
        if (user != null && user.isSafeRegionOpen()) {
            isOpenSafeZone = true;
        }
        String wiFiName = PrefUtils.getUserLatestWiFiName(this);
        if (isOpenSafeZone && GeneralUtil.isGreaterOrEqual12() && "<unknown ssid>".equals(wiFiName)) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.wifi_region.permission"));
        }
    }

    private void updateConnectedWifiSSID(String wiFiName) {
        // postValue can be called from any thread. If several values are posted before the main
        // thread runs, only the last one reaches the observer.
        mConnectedWifiSSIDChanged.postValue(wiFiName);
    }

    /**
     * Carries the current SSID to the observer registered in subscribeWifiSSIDChanged.
     * observeForever has no lifecycle owner, so the observer lasts as long as the service.
     */
    private final MutableLiveData<String> mConnectedWifiSSIDChanged = new MutableLiveData<>();

    private void subscribeWifiSSIDChanged() {
        // An empty name still runs the region check, but it does not overwrite the saved name. The
        // location check follows because a Wi-Fi change can mean the phone has moved.
        mConnectedWifiSSIDChanged.observeForever(wiFiName -> {
            logBleLog("WifiChange:%s", wiFiName);
            if (!TextUtils.isEmpty(wiFiName)) {
                PrefUtils.saveUserLatestWiFiName(this, wiFiName);
            }
            handleWifiRegionChange();
            // WIFI 状态变化时需要定位
            checkMonitorSignificantLocation();
        });
    }

    /**
     * 安全wifi/时间变更 处理安全区域
     */
    private void handleWifiRegionChange() {
        // Both flags are read before monitorSilentStateChanged runs, so they reflect the same
        // moment. Held-back alerts are replayed only when both flags are false.
        boolean isSafeZone = MyUserManager.getInstance().isInSafeRegion(this);
        boolean isSafeTime = MyUserManager.getInstance().isInSilenceTime();
        monitorSilentStateChanged();
        if (!isSafeZone && !isSafeTime) {
            if (mRegionNutStatus != null) {
                for (String deviceId : mRegionNutStatus.keySet()) {
                    // Entries set to false (devices that reconnected during the silent period) are
                    // skipped here and removed with the rest by the clear below.
                    boolean status = mRegionNutStatus.get(deviceId);
                    if (status) {
                        Nut nut = getDatabaseManager().queryNutByDeviceId(deviceId);
                        User user = MyUserManager.getInstance().getUser();
                        if (user != null && nut != null) {
                            // A device under temporary silence gets no replayed alert, but its
                            // entry is still dropped by the clear.
                            if (nut.isTempSilentOpen()) {
                                continue;
                            }
                            logBleLog("WifiRegionAlert Time(%s):%s", nut.remindTime, nut.getMacAddress());
                            boolean playSilent = MyUserManager.getInstance().isPhoneAlertSilentOpen();
                            // Type 1 is the vibrate-only path of playPhoneAlert. It uses the
                            // device's ringtone index and remind time, plus the user's silent-play
                            // setting.
                            playPhoneAlert(1, nut.disconnectRingtone, nut.remindTime, playSilent);
                            // State 7 shows the disconnect-in-region text when safe region is on;
                            // otherwise the plain disconnect text (2) is used. Both types honour
                            // the device's repeat setting in showNutStateMessage.
                            int disconnectState = 2;
                            if (user.isSafeRegionOpen()) {
                                disconnectState = 7;
                            }
                            showNutStateMessage(disconnectState, nut.id, nut);
                        }
                    }
                }
                // Example: device A disconnected at home on safe Wi-Fi (true) and device B
                // reconnected there (false). After leaving, A alerts once, and both entries are
                // cleared.
                mRegionNutStatus.clear();
            }
        }
    }

    /**
     * 处理无界面后台情况
     *
     * @param intent 监听需提供界面名称
     */
    private void handleAppGoBackground(Intent intent) {
        Timber.i("Nut is running background");
        // The extra names the last screen shown. An empty value skips the abort step, but the rest
        // of the background transition still runs.
        String activity = intent.getStringExtra("last_activity");
        if (!TextUtils.isEmpty(activity)) {
            if ("ScanFindActivity".equals(activity)
                    || "ScanDeviceActivity".equals(activity)) {
                // Scan screens abort a bind with false and pair or bind screens with true. The
                // command goes to BLEService as a device command, message 60.
                Bundle abortBindCmd = DeviceCmdFactory.createAbortBindCmd("", false);
                sendMsgToService(60, abortBindCmd);
            } else if ("PairFindActivity".equals(activity)
                    || "BindDeviceActivity".equals(activity)) {
                Bundle abortBindCmd = DeviceCmdFactory.createAbortBindCmd("", true);
                sendMsgToService(60, abortBindCmd);
            }
        }
        // In order: pending device changes are synced, BLEService is told it now runs in
        // background, MQTT is disconnected, and then per-device settings are pushed.
        syncNutInfoToServer();
        sendBLEServiceBackgroundRunningMsg(true);
        connectMQTTServer(false);
        updateAllDeviceWhenGoBackground();
    }

    /**
     * 处于前端状态
     */
    private void handleAppGoForeground() {
        Timber.i("Nut is running foreground");
        // Coming to the foreground reconnects MQTT and stops any sounding or repeating alert
        // before the BLE state is refreshed.
        connectMQTTServer(true);
        stopAlertSound();
        cancelRepeatPhoneAlert();
        sendBLEServiceBackgroundRunningMsg(false);
        sendRefreshConnectStateMsg();
        updateAllDeviceWhenGoForeground();
        // Clearing the found-device table means filterFoundDevice treats every device found
        // afterwards as new, so each one is located again.
        getDatabaseManager().deleteAllFoundDevices();
        // The Wi-Fi permission case is checked every time the app comes forward, so the UI can
        // prompt while visible.
        checkWiFiRegionPermissionStatus();
    }

    private void updateAllDeviceWhenGoBackground() {
        // Loads the devices asynchronously. Other users' devices (not mine) get message 7 with
        // their id, and each connected device has its own alarm re-armed according to its
        // settings.
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                if (nuts != null && !nuts.isEmpty()) {
                    for (Nut nut : nuts) {
                        if (!nut.isMine) {
                            Bundle bundle = new Bundle();
                            bundle.putString("device_id", nut.bleDeviceId);
                            sendMsgToService(7, bundle);
                        }
                        if (nut.isConnectedStatus()) {
                            setDisconnectDeviceAlert(nut.bleDeviceId, nut.isDeviceAlertEnable(NutTrackerService.this));
                        }
                    }
                }
            }

            @Override
            public void onDataNotAvailable() {
                // nothing to do
            }
        });
    }

    private void updateAllDeviceWhenGoForeground() {
        // Unlike the background path, this sends the whole list to BLEService first. Connected
        // devices then compact their battery history and re-arm their alarm, and every device,
        // connected or not, gets a fresh battery estimate.
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                if (nuts != null && !nuts.isEmpty()) {
                    // notify bluetooth service of current list of nuts
                    sendUpdateCacheControllerMsg(nuts);
                    for (int i = 0; i < nuts.size(); i++) {
                        Nut nut = nuts.get(i);
                        if (nut.isConnectedStatus()) {
                            compactBatteryRecords(nut);
                            setDisconnectDeviceAlert(nut.bleDeviceId, nut.isDeviceAlertEnable(NutTrackerService.this));
                        }
                        calculateEstimateBattery(nut);
                    }
                }
            }

            @Override
            public void onDataNotAvailable() {
                // nothing to do
            }
        });
    }

    /**
     * 发送通知以更改BluetoothService的后台工作状态
     */
    private void sendBLEServiceBackgroundRunningMsg(boolean isBackground) {
        // Message 5 tells BLEService whether the app is in the background, using the same state
        // key as the Bluetooth message.
        Bundle bundle = new Bundle();
        bundle.putBoolean("bluetooth_service_extra_state", isBackground);
        sendMsgToService(5, bundle);
    }

    /**
     * 更新设备状态(设备ID集合)
     */
    private void sendUpdateCacheControllerMsg(List<Nut> nuts) {
        // The three arrays are parallel, so index i describes the same device in each. Example:
        // nuts a and b give deviceIds [a, b], productIds [pa, pb] and times [ta, tb], sent
        // together as message 6. An empty list sends nothing.
        if (nuts == null || nuts.isEmpty()) return;
        Bundle bundle = new Bundle();
        String[] deviceIds = new String[nuts.size()];
        int[] productIds = new int[nuts.size()];
        long[] lastUpdateTime = new long[nuts.size()];
        for (int i = 0; i < nuts.size(); i++) {
            deviceIds[i] = nuts.get(i).bleDeviceId;
            productIds[i] = nuts.get(i).productId;
            lastUpdateTime[i] = nuts.get(i).updateTime;
        }
        bundle.putStringArray("device_id_array", deviceIds);
        bundle.putIntArray("device_product_id_array", productIds);
        bundle.putLongArray("device_update_time_array", lastUpdateTime);
        sendMsgToService(6, bundle);
    }

    /**
     * 发送通知，要求BluetoothService检测所有设备
     */
    private void sendRefreshConnectStateMsg() {
        // Message 9 asks BLEService to refresh the connection state of every device.
        sendMsgToService(9);
    }

    /**
     * 通知BluetoothService更新智能提醒状态 (0x0A)
     */
    private void sendUpdateSmartAlertStateMsg() {
        // Message 10 carries the user's smart alert switch, sent after binding so BLEService
        // starts with the current value.
        Bundle bundle = new Bundle();
        boolean isSmartAlertOpen = MyUserManager.getInstance().isSmartAlertOpen();
        bundle.putBoolean("bluetooth_service_extra_state", isSmartAlertOpen);
        sendMsgToService(10, bundle);
    }

    /**
     * Messenger to BLEService. It is set in onServiceConnected and cleared on disconnect or after
     * a failed send; while null, every message is dropped.
     */
    private Messenger mService;
    /**
     * This service's own Messenger, passed as replyTo so BLEService answers into IncomingHandler
     * and from there into handleMessage.
     */
    private Messenger mMessenger;

    /**
     * 向BLEService 发送通知
     *
     * @param msgId 消息类型
     */
    public void sendMsgToService(int msgId) {
        // Shorthand for a message that carries no data bundle.
        sendMsgToService(msgId, null);
    }

    /**
     * 向BLEService 发送通知
     *
     * @param msgId  消息类型
     * @param bundle data数据
     */
    public void sendMsgToService(int msgId, Bundle bundle) {
        // Messages are dropped silently while the service is not bound. A RemoteException drops
        // the Messenger, so later sends are skipped until onServiceConnected sets it again.
        try {
            Message msg = Message.obtain(null, msgId);
            if (msg != null) {
                if (bundle != null) {
                    msg.setData(bundle);
                }
                msg.replyTo = mMessenger;
                if (mService != null) {
                    mService.send(msg);
                }
            }
        } catch (RemoteException e) {
            mService = null;
        }
    }

    public void handleMessage(Message msg) {
        // Message 36 carries a list of device ids rather than a single device_id, so it is handled
        // before the per-device lookup that follows.
        Bundle bundle = msg.getData();
        if (bundle != null && msg.what == 36) {
            boolean mine = bundle.getBoolean("bluetooth_service_extra_result");
            ArrayList<String> deviceIds = bundle.getStringArrayList("bluetooth_service_extra_value");
            prepareDeviceLocation(mine, deviceIds);
            return;
        }

        // Every other message needs a device_id that resolves to a stored nut. Unknown or missing
        // ids end here, with no stats and no alert.
        String deviceId = (bundle == null) ? null : bundle.getString("device_id");
        Nut nut = getDatabaseManager().queryNutByDeviceId(deviceId);
        if (nut == null) {
            return;
        }

        switch (msg.what) {
            case 20:
                if (bundle != null) {
                    boolean connected = bundle.getBoolean("bluetooth_service_extra_result", false);
                    int value = connected ? Nut.STATUS_CONNECTED : Nut.STATUS_DISCONNECTED;
                    // The connected flag only maps to connected or disconnected. A stored
                    // STATUS_LOST is never overwritten here; the reconnect branch (23) is what
                    // lowers it. The notification refresh is sent either way.
                    if (nut.nutStatus != value) {
                        if (nut.nutStatus != Nut.STATUS_LOST) {
                            nut.nutStatus = value;
                            getDatabaseManager().updateNutToDB(nut);
                        }
                    }
                    sendUpdateOngoingNotificationMsg();
                }
                break;
            case 34:
                if (bundle != null) {
                    // -1 is the fallback when the value is missing.
                    int batteryLevel = bundle.getInt("bluetooth_service_extra_value", -1);
                    Timber.i("device %s battery is %s", nut.name, batteryLevel);
                    // For 14 days after creation (1,209,600 seconds), any reading below 90,
                    // including the -1 fallback, is stored as 100. Example: a device created 3
                    // days ago that reports 70 records 100, while one created 20 days ago records
                    // 70.
                    if (batteryLevel < 90 && CalendarUtils.getTimestamp() - nut.createTime <= 14 * 24 * 60 * 60) {
                        batteryLevel = 100;
                    }
                    // Only values from 1 to 100 become history records. The estimate is
                    // recalculated either way.
                    if (batteryLevel > 0 && batteryLevel <= 100) {
                        BatteryRecord record = new BatteryRecord();
                        record.createTime = CalendarUtils.getTimestamp();
                        record.deviceId = nut.bleDeviceId;
                        record.batteryLevel = batteryLevel;
                        getDatabaseManager().insertBatteryRecord(record);
                    }
                    calculateEstimateBattery(nut);
                }
                break;
            case 35:
                if (bundle != null) {
                    // Cases 35, 31, 32 and 33 share one pattern: a non-empty string from
                    // BLEService replaces the stored field only when it differs, which avoids a
                    // database write for every repeated report.
                    String rfConfigs = bundle.getString("bluetooth_service_extra_value");
                    if (rfConfigs != null && !rfConfigs.equals("")) {
                        if (nut.rfConfigs == null || !nut.rfConfigs.equals(rfConfigs)) {
                            nut.rfConfigs = rfConfigs;
                            getDatabaseManager().updateNutToDB(nut);
                        }
                    }
                }
                break;
            case 31:
                if (bundle != null) {
                    String hardwareVersion = bundle.getString("bluetooth_service_extra_value");
                    if (hardwareVersion != null && !hardwareVersion.equals("")) {
                        if (nut.hardware == null || !nut.hardware.equals(hardwareVersion)) {
                            nut.hardware = hardwareVersion;
                            getDatabaseManager().updateNutToDB(nut);
                        }
                    }
                }
                break;
            case 32:
                if (bundle != null) {
                    String firmwareVersion = bundle.getString("bluetooth_service_extra_value");
                    if (firmwareVersion != null && !firmwareVersion.equals("")) {
                        if (nut.firmware == null || !nut.firmware.equals(firmwareVersion)) {
                            nut.firmware = firmwareVersion;
                            getDatabaseManager().updateNutToDB(nut);
                        }
                    }
                }
                break;
            case 33:
                if (bundle != null) {
                    String softwareVersion = bundle.getString("bluetooth_service_extra_value");
                    if (softwareVersion != null && !softwareVersion.equals("")) {
                        if (nut.manufactureName == null || !nut.manufactureName.equals(softwareVersion)) {
                            nut.manufactureName = softwareVersion;
                            getDatabaseManager().updateNutToDB(nut);
                        }
                    }
                }
                break;
            case 30:
                if (bundle != null) {
                    int state = bundle.getInt("bluetooth_service_extra_value");
                    // Unlike the connected flag above, this copies the raw state, including
                    // STATUS_LOST.
                    if (nut.nutStatus != state) {
                        nut.nutStatus = state;
                        getDatabaseManager().updateNutToDB(nut);
                    }
                }
                break;
            case 61:
                if (bundle != null) {
                    int cmdCode = DeviceCmdFactory.parseCmdCode(bundle);
                    // The widget is redrawn only when the call command reports success; other
                    // command results are ignored here.
                    if (cmdCode == DeviceCmdFactory.CMD_CALL) {
                        boolean result = DeviceCmdFactory.parseBooleanResult(bundle);
                        if (result) {
                            updateAppWidgetView();
                        }
                    }
                }
                break;
            case 50:
                // Only devices with find-phone enabled ring the phone. Playback uses the alarm
                // stream, and the volume is maxed only if playback actually started.
                if (nut.isFindPhoneAlertOpen()) {
                    //调用播放界面取消提醒
                    stopAlertSound();
                    AlertManager alertManager = getAlertManager();
                    if (alertManager != null) {
                        if (alertManager.playFindPhoneAlert(AlertManager.STREAM_TYPE_ALARM)) {
                            alertManager.setStreamMaxVolume();
                        }
                        alertManager.startMonitorVolume();
                    }
                    // After the ring, a stats event is logged and a type 6 message is shown, as a
                    // notification in background or a dialog in foreground.
                    statsFindDeviceEvent(nut);
                    showNutStateMessage(6, nut.id, nut);
                }
                break;
            case 23:
                // Any reconnect first stops the current alert and the repeating disconnect alert,
                // even for devices that are not in alert mode.
                stopAlertSound();
                cancelRepeatPhoneAlert();
                //该设备需要提醒
                if (nut.isAlertMode()) {
                    boolean isSafeZone = MyUserManager.getInstance().isInSafeRegion(this);
                    boolean isSafeTime = MyUserManager.getInstance().isInSilenceTime();
                    logBleLog("ConnectInSilent<R:%s,T:%s>", isSafeZone, isSafeTime);
                    // Stays value_no unless the reconnect alert branch runs, and is then sent as
                    // the stats flag.
                    String reconnectAlert = "value_no";
                    // The branch order is the priority: silent region or time, then temporary
                    // silence, then STATUS_LOST, then the reconnect alert. Each reconnect produces
                    // at most one sound or message.
                    if (isSafeZone || isSafeTime) {
                        logBleLog("Reconnect(Silent):%s", nut.getMacAddress());
                        // False records that the device came back during the silent period, so
                        // handleWifiRegionChange will not replay an alert for it.
                        mRegionNutStatus.put(nut.bleDeviceId, false);
                    } else if (nut.isTempSilentOpen()) {
                        logBleLog("Reconnect(Temp):%s", nut.getMacAddress());
                    } else if (nut.nutStatus == Nut.STATUS_LOST) {
                        logBleLog("Reconnect(Found):%s", nut.getMacAddress());
                        // STATUS_LOST is cleared here, the only place in this handler that lowers
                        // it.
                        nut.nutStatus = Nut.STATUS_CONNECTED;
                        getDatabaseManager().updateNutToDB(nut);
                        playReconnectSound();
                        showNutStateMessage(4, nut.id, nut);
                        statsDeviceFoundEvent(nut);
                    } else if (nut.isReconnectAlertOpen()) {
                        logBleLog("Reconnect(Alert):%s", nut.getMacAddress());
                        playReconnectSound();
                        showNutStateMessage(1, nut.id, nut);
                        reconnectAlert = "value_yes";
                    } else {
                        // None of the alert branches apply, so any disconnect notification still
                        // showing for this device is removed.
                        cancelAlertNotify(nut.id);
                    }

                    // Stays 0 when the scan time is missing, and statsDeviceConnectEvent then
                    // skips the duration event.
                    long deviceScannedTime = 0;
                    if (bundle != null) {
                        deviceScannedTime = bundle.getLong("device_scanned_time", 0);
                    }
                    statsDeviceConnectEvent("value_yes", nut, reconnectAlert, deviceScannedTime);
                }
                break;
            case 24:
                // Example: errorCode 71 is reported as value_timeout, 5 becomes
                // value_connect_error(5), and a missing bundle gives value_connect_error(-1).
                int errorCode = -1;
                if (bundle != null) {
                    errorCode = bundle.getInt("bluetooth_service_extra_value");
                }
                String connectResult = errorCode == 71 ? "value_timeout"
                        : String.format(Locale.getDefault(), "%s(%d)", "value_connect_error", errorCode);
                statsDeviceConnectEvent(connectResult, nut, "value_no", 0L);
                break;
            case 25:
                // Only a true result re-arms the device alarm with its current setting; a false or
                // missing result changes nothing.
                if (bundle != null && bundle.getBoolean("bluetooth_service_extra_result", false)) {
                    setDisconnectDeviceAlert(nut.bleDeviceId, nut.isDeviceAlertEnable(this));
                }
                break;
            case 26:
                // With Bluetooth off, every device drops at once. Those disconnects raise no alert
                // and log no stats.
                if (!isBluetoothEnabled()) {
                    logBleLog("Disconnect(BTDisable):%s", nut.getMacAddress());
                    // 若蓝牙状态异常则直接返回
                    return;
                }
                if (nut.isAlertMode()) {
                    boolean isSafeZone = MyUserManager.getInstance().isInSafeRegion(this);
                    boolean isSafeTime = MyUserManager.getInstance().isInSilenceTime();
                    logBleLog("DisconnectInSilent<R:%s,T:%s>", isSafeZone, isSafeTime);
                    // Starts as value_yes and is set to value_no in every branch that plays
                    // nothing.
                    String disconnectAlert = "value_yes";
                    if (isSafeZone || isSafeTime) {
                        logBleLog("Disconnect(Silent):%s", nut.getMacAddress());
                        // 离开安全区域/时间后再提醒
                        mRegionNutStatus.put(nut.bleDeviceId, true);
                        disconnectAlert = "value_no";
                    } else if (nut.isTempSilentOpen()) {
                        //临时静音不提示
                        logBleLog("Disconnect(Temp):%s", nut.getMacAddress());
                        disconnectAlert = "value_no";
                    } else if (nut.isPhoneAlertOpen() && nut.nutStatus != 7) {
                        // A stored status value of 7 skips the phone alert and falls through to
                        // the cancel branch.
                        logBleLog("Disconnect(Alert):%s", nut.getMacAddress());
                        // flag is the alert level from BLEService. When the silent-play setting is
                        // on, it is forced to 0 so the sound path plays on the alarm stream.
                        int flag = (bundle != null) ? bundle.getInt("bluetooth_service_extra_value") : 0;
                        boolean playSilent = MyUserManager.getInstance().isPhoneAlertSilentOpen();
                        if (playSilent) {
                            flag = 0;
                        }
                        logBleLog("AlertLevel(%s)Time(%s):%s", flag, nut.remindTime, nut.getMacAddress());
                        playPhoneAlert(flag, nut.disconnectRingtone, nut.remindTime, playSilent);
                        // A non-zero level uses type 9, which is shown with the smart alert title;
                        // level 0 uses the plain disconnect type 2. Example: flag 1 without silent
                        // play gives type 9, but with silent play the flag becomes 0 and the type
                        // is 2.
                        int disconnectState = (flag != 0) ? 9 : 2;
                        showNutStateMessage(disconnectState, nut.id, nut);
                    } else {
                        cancelAlertNotify(nut.id);
                        disconnectAlert = "value_no";
                    }

                    // Stays 0 when the connect time is missing, and the disconnect duration event
                    // is then skipped.
                    long deviceConnectedTime = 0;
                    if (bundle != null) {
                        deviceConnectedTime = bundle.getLong("device_connected_time", 0);
                    }
                    statsDeviceDisconnectEvent(nut, disconnectAlert, deviceConnectedTime);
                }
                break;
        }
    }

    /**
     * Created lazily for the logged-in user and dropped by closeMQTTServer, so the next access
     * builds a manager for the current user's uuid.
     */
    private MQTTManager mqttManager;

    private MQTTManager getMQTTManager() {
        // Returns null while nobody is logged in, so every caller checks before use.
        if (mqttManager == null) {
            if (MyUserManager.getInstance().isLogin()) {
                String uuid = MyUserManager.getInstance().getUser().uuid;
                mqttManager = new MQTTManager(this, uuid);
                Timber.d("MQTTManager Init");
            }
        }
        return mqttManager;
    }

    private class ChangeListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Every connection status change runs subscribeMQTTMessage again, which acts only when
            // the manager reports connected.
            if (evt.getPropertyName().equals("connectionStatus")) {
                Connection.ConnectionStatus status =
                        (Connection.ConnectionStatus) evt.getNewValue();
                Timber.d("MQTT Connect Server Status: %s", status.name());
                subscribeMQTTMessage();
            }
        }
    }

    private void connectMQTTServer(boolean isOpen) {
        // In foreground it connects if not already connected. In background it disconnects but
        // keeps the manager for reuse.
        MQTTManager mqttManager = getMQTTManager();
        if (mqttManager != null) {
            Timber.d("MQTTManager %s server ", isOpen ? "connect" : "disconnect");
            if (isOpen) {
                if (!mqttManager.isConnected()) {
                    mqttManager.connectServer(new ChangeListener());
                }
            } else {
                if (mqttManager.isConnected()) {
                    mqttManager.disconnectServer();
                }
            }
        }
    }

    private void closeMQTTServer(boolean isNet) {
        // Closing drops the instance. isNet true, as on logout, also clears the stored token.
        if (mqttManager != null) {
            Timber.d("MQTTManager close server ");
            mqttManager.closeServer();
            if (isNet) {
                mqttManager.cleanToken(this);
            }
            mqttManager = null;
        }
    }

    private boolean subscribeMQTTMessage() {
        MQTTManager mqttManager = getMQTTManager();
        // Adds a listener whose payloads go through parsePushMsg, the same path as push
        // broadcasts. Returns false when there is no manager or it is not connected.
        if (mqttManager != null && mqttManager.isConnected()) {

            mqttManager.addReceivedMsgListener(new IReceivedMessageListener() {
                @Override
                public void onMessageReceived(ReceivedMessage receivedMessage) {
                    if (receivedMessage != null && receivedMessage.getMessage() != null) {
                        String message = new String(receivedMessage.getMessage().getPayload());

                        parsePushMsg(message);
                    }
                }
            });
            return true;
        }
        return false;
    }

    private boolean publishMQTTFound(String payload) {
        // Publishes to the manager's found topic only when the payload is non-empty and the
        // connection is live. Returns whether a publish was issued.
        boolean result = false;
        MQTTManager mqttManager = getMQTTManager();
        if (!TextUtils.isEmpty(payload) && mqttManager != null && mqttManager.isConnected()) {
            String topic = mqttManager.getPubFoundTopic();
            mqttManager.publish(topic, payload);
            result = true;
        }
        return result;
    }

    /**
     * 将nut本地数据发送到 BLEService
     */
    private void observeNutsToBLEService() {
        // Pushes the stored device list to BLEService. An empty or missing list sends nothing.
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                if (nuts != null && !nuts.isEmpty()) {
                    //notify bluetooth service of current list of nuts
                    sendUpdateCacheControllerMsg(nuts);
                }
            }

            @Override
            public void onDataNotAvailable() {
                // nothing to do
            }
        });
    }

    /**
     * 修改所有设备断开后提醒
     */
    private void updateDisconnectDeviceAlertAll(boolean silence) {
        // silence true forces every connected device's alarm off. False re-arms each one according
        // to isDeviceAlertEnable. Disconnected devices are left alone.
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                if (nuts != null && !nuts.isEmpty()) {
                    for (Nut nut : nuts) {
                        if (nut.isConnectedStatus()) {
                            boolean disconnectAlerting = false;
                            if (!silence && nut.isDeviceAlertEnable(NutTrackerService.this)) {
                                disconnectAlerting = true;
                            }
                            setDisconnectDeviceAlert(nut.bleDeviceId, disconnectAlerting);
                        }
                    }
                }
            }

            @Override
            public void onDataNotAvailable() {
                // nothing to do
            }
        });
    }

    /**
     * 发送查找绑定设备提醒
     *
     * @param setting true则发送提醒
     */
    private void setFindDeviceAlert(String deviceId, boolean setting) {
        // Builds a call command for the device and sends it as message 60. setting false stops the
        // ringing.
        Bundle bundle = DeviceCmdFactory.createCallCmd(deviceId, setting);
        sendMsgToService(60, bundle);
    }

    /**
     * 发送离开设备警报
     *
     * @param setting true则发送警报
     */
    private void setDisconnectDeviceAlert(String deviceId, boolean setting) {
        // Uses the same command channel as setFindDeviceAlert, but for the device's own disconnect
        // alarm.
        Bundle bundle = DeviceCmdFactory.createDeviceAlarmCmd(deviceId, setting);
        sendMsgToService(60, bundle);
    }

    /**
     * 处理来自Widget 寻找设备的Action
     */
    private void handleWidgetActionFindDevice(String deviceId) {
        // Acts as a toggle: a device that is ringing is told to stop, and an idle one is told to
        // ring. Without a status row, nothing is sent.
        if (!TextUtils.isEmpty(deviceId)) {
            DeviceStatus deviceStatus = getDatabaseManager().retrieveDeviceStatus(deviceId);
            if (deviceStatus != null) {
                boolean target = !deviceStatus.isFindingDeviceAlert();
                setFindDeviceAlert(deviceId, target);
            }
        }
    }

    //    -------------------------------------------------------------------
    //                                 member
    //    -------------------------------------------------------------------

    private void loadGroupListToSyncMemberList() {
        // Fetches members for every stored group. With no stored groups, it fetches the group list
        // instead, and parseGroupList then stores groups or a group code.
        getDatabaseManager().loadLocalGroups(new GroupListDBCallback() {
            @Override
            public void onGroupListLoaded(List<Group> groups) {
                if (groups != null && !groups.isEmpty()) {
                    for (Group item : groups) {
                        fetchMemberFromServer(item.groupCode);
                    }
                } else {
                    fetchGroupListFromServer();
                }
            }

            @Override
            public void onDataNotAvailable() {
                fetchGroupListFromServer();
            }
        });
    }


    private String getBatteryRecordDate(long time) {
        // createTime is in seconds, hence the factor of 1000. The formatted day is the grouping
        // key for battery compaction.
        return FormatUtils.sDateFormat.format(new Date(time * 1000));
    }

    private int getBatteryPercentRounding(int percent) {
        // Integer division floors the value: 87 / 5 * 5 = 85, and 4 gives 0.
        return percent / BATTERY_PERCENT_LENGTH * BATTERY_PERCENT_LENGTH;
    }

    private void removeTodayBatteryRecord(List<BatteryRecord> recordList) {
        // Days are counted as whole 86,400-unit periods of the timestamp. Records in the same
        // period as now are taken out of the list, so they are kept out of compaction.
        int currentDay = (int) (CalendarUtils.getTimestamp()/(24*60*60));
        Iterator<BatteryRecord> iter = recordList.iterator();
        while(iter.hasNext()){
            BatteryRecord entity = iter.next();
            int createDay = (int) (entity.createTime/(24*60*60));
            if(createDay == currentDay){
                iter.remove();
            }
        }
    }

    /**
     * Walks the list, keeping the last record that was kept. With records ordered newest first,
     * any record less than 240 seconds older than the last kept one is removed from the list and
     * returned for deletion. Example: times 1000, 900, 700, 500 keep 1000, drop 900 (100 s apart),
     * keep 700 (300 s), and drop 500 (200 s).
     */
    private List<BatteryRecord> cleanRedundantBatteryRecord(List<BatteryRecord> recordList) {
        List<BatteryRecord> deleteList = new ArrayList<>();
        BatteryRecord lastRecord = null;
        Iterator<BatteryRecord> iter = recordList.iterator();
        while(iter.hasNext()){
            BatteryRecord entity = iter.next();
            if(lastRecord == null){
                lastRecord = entity;
            }else{
                if(lastRecord.createTime - entity.createTime < 4 * 60) {
                    deleteList.add(entity);
                    iter.remove();
                }else{
                    lastRecord = entity;
                }
            }
        }
        return deleteList;
    }

    private Map<String, Map<Integer, Integer>> statsBatteryClassified(List<BatteryRecord> recordList) {
        // Builds a map of date to (bucket to count). Example: levels 82, 84, 86 and 83 on one day
        // give {80: 3, 85: 1}.
        Map<String, Map<Integer, Integer>> statsMap = new HashMap<>();
        for (BatteryRecord entity : recordList) {
            String date = getBatteryRecordDate(entity.createTime);
            int percentRounding = getBatteryPercentRounding(entity.batteryLevel);
            Map<Integer, Integer> statsItem = statsMap.get(date);
            if (statsItem == null || statsItem.isEmpty()) {
                statsItem = new HashMap<>();
                statsItem.put(percentRounding, 1);
            } else {
                Integer percent = statsItem.get(percentRounding);
                if (percent != null) {
                    statsItem.put(percentRounding, ++percent);
                } else {
                    statsItem.put(percentRounding, 1);
                }
            }
            statsMap.put(date, statsItem);
        }
        return statsMap;
    }

    private Map<String, Map<Integer, Integer>> filterBatteryStatsPeak(Map<String, Map<Integer, Integer>> flatMap) {
        // Reduces each day's map to its single most frequent bucket, so {80: 3, 85: 1} becomes
        // {80: 3}. The sort is stable, so when counts tie, the winner is whichever bucket the map
        // iterated first.
        if (flatMap != null && !flatMap.isEmpty()) {
            for (String date : flatMap.keySet()) {
                Map<Integer, Integer> item = flatMap.get(date);
                if (item != null) {
                    Set<Map.Entry<Integer, Integer>> entrySet = item.entrySet();
                    List<Map.Entry<Integer, Integer>> sortedList = new ArrayList<>(entrySet);
                    Collections.sort(sortedList, new Comparator<Map.Entry<Integer, Integer>>() {
                        @Override
                        public int compare(Map.Entry<Integer, Integer> lhs, Map.Entry<Integer, Integer> rhs) {
                            return (rhs.getValue()).compareTo(lhs.getValue());
                        }
                    });
                    // The inner map is cleared and refilled in place, so the input map itself is
                    // modified and then returned.
                    item.clear();
                    item.put(sortedList.get(0).getKey(), sortedList.get(0).getValue());
                }
                flatMap.put(date, item);
            }
        }
        return flatMap;
    }

    private Map<String, List<BatteryRecord>> filterBatteryRecord(List<BatteryRecord> recordList, Map<String, Map<Integer, Integer>> flatMap) {
        // Keeps records whose level lies from the winning bucket up to 4 above it. Example: with
        // bucket 80, the levels 82, 84 and 83 are kept and 86 is dropped.
        Map<String, List<BatteryRecord>> filterMap = new HashMap<>();
        for (BatteryRecord entity : recordList) {
            String date = getBatteryRecordDate(entity.createTime);
            Map<Integer, Integer> flatItem = flatMap.get(date);
            if (flatItem != null) {
                Map.Entry<Integer, Integer> flatPercentEntry = flatItem.entrySet().iterator().next();
                Integer flatPercent = flatPercentEntry.getKey();
                if (flatPercent != null) {
                    int percent = entity.batteryLevel;
                    int intervalPercent = percent - flatPercent;
                    if (intervalPercent >= 0 && intervalPercent < BATTERY_PERCENT_LENGTH) {
                        List<BatteryRecord> recordItem = filterMap.get(date);
                        if (recordItem == null) {
                            recordItem = new ArrayList<>();
                        }
                        recordItem.add(entity);
                        filterMap.put(date, recordItem);
                    }
                }
            }
        }
        return filterMap;
    }

    /**
     * Produces one record per day. A single record is kept as is. Otherwise the first record is
     * reused with the rounded mean level and its id set to 0. Example: 82, 84 and 83 average 83.0,
     * giving 83; 82 and 85 give 83.5, which rounds to 84.
     */
    private List<BatteryRecord> batteryAverageList(Map<String, List<BatteryRecord>> filterMap) {
        List<BatteryRecord> averageList = new ArrayList<>();
        for (String date : filterMap.keySet()) {
            List<BatteryRecord> item = filterMap.get(date);
            if (item != null && !item.isEmpty()) {
                if (item.size() == 1) {
                    averageList.add(item.get(0));
                } else {
                    double total = 0;
                    for (BatteryRecord entity : item) {
                        total += entity.batteryLevel;
                    }
                    int average = (int) Math.round(total / item.size());
                    BatteryRecord record = item.get(0);
                    record.setId(0);
                    record.batteryLevel = average;
                    averageList.add(record);
                }
            }
        }
        return averageList;
    }

    /**
     * Logs each averaged record at error level so the compaction result can be inspected.
     */
    private void printAverageList(List<BatteryRecord> averageList) {
        if (averageList != null && !averageList.isEmpty()) {
            for (BatteryRecord item : averageList) {
                Timber.e("Print Id %d, createTime: %d, level: %s", item.getId(), item.createTime, item.batteryLevel);
            }
        }
    }


    private void compactBatteryRecords(final Nut nut) {
        // Loads up to 500 history records for the device; the callback runs the whole compaction
        // in order.
        getDatabaseManager().loadLocalBatteryRecords(nut.bleDeviceId, 500, new BatteryListDBCallback() {
            @Override
            public void onBatteryListLoaded(List<BatteryRecord> recordList) {
                /**
                 * 评估策略如下：
                 * 1. 清理连续4分钟以内重复数据
                 * 2. 统计每天数据在5%百分比范围内的数量，取数量最多的百分比
                 * 3. 取百分比在范围内的值，按天求平均值作为其值
                 */

                // 1.Clean the data that is 4 minutes different
                List<BatteryRecord> deleteList = cleanRedundantBatteryRecord(recordList);
                // Near-duplicates are deleted from the database right away, before the remaining
                // list is reduced further.
                getDatabaseManager().deleteBatteryRecords(deleteList);
                // 1.1 Remove today's battery records
                removeTodayBatteryRecord(recordList);
                // 2. Data statistics
                Map<String, Map<Integer, Integer>> flatMap = statsBatteryClassified(recordList);
                Map<String, Map<Integer, Integer>> statsMap = filterBatteryStatsPeak(flatMap);
                Map<String, List<BatteryRecord>> filterMap = filterBatteryRecord(recordList, statsMap);
                // 3. Preserve the value of the value range
                List<BatteryRecord> averageList = batteryAverageList(filterMap);
                printAverageList(averageList);
                // Today's records were removed from the list first, so this delete leaves them in
                // place. Only older days are replaced, each by a single averaged record.
                getDatabaseManager().deleteBatteryRecords(recordList);
                getDatabaseManager().insertBatteryRecords(averageList);
            }

            @Override
            public void onDataNotAvailable() {
                // With no history at all, an invalid stored level is reset to 100.
                if (!nut.isValidPower()) {
                    nut.batteryLevel = 100;
                    getDatabaseManager().updateNutToDB(nut);
                }
            }
        });
    }

    /**
     * 根据最近的电量记录用卡尔曼滤波估算电量
     */
    private void calculateEstimateBattery(Nut nut) {
        //根据数据库中电池信息列表更新电量信息
        if (nut != null) {
            // Captured before the asynchronous load so the callback can tell whether the estimate
            // changed the stored level.
            final int previous = nut.batteryLevel;
            // Uses at most the 50 newest records. Index 0 is the newest, which the loops below
            // rely on.
            getDatabaseManager().loadLocalBatteryRecords(nut.bleDeviceId, 50, new BatteryListDBCallback() {
                @Override
                public void onBatteryListLoaded(List<BatteryRecord> recordList) {
                    float lastEstimate = 0;
                    float lastVariance = 0;
                    float newValue = 0;
                    int lowPowerCount = 0;

                    // With fewer than 2 records, lastEstimate stays 0 and the stored level is
                    // kept.
                    if (recordList != null && !recordList.isEmpty() && recordList.size() >= 2) {
                        // 在最新列表里，10%以下计数
                        if (recordList.size() >= 20) {
                            // The low-level count is taken only when at least 20 records exist,
                            // and then only over the newest 20.
                            for (int i = 0; i < 20; i++) {
                                if (recordList.get(i).batteryLevel <= 10) {
                                    lowPowerCount++;
                                }
                            }
                        }

                        // 从旧到新列表
                        for (int i = recordList.size() - 1; i >= 0; i--) {
                            newValue = recordList.get(i).batteryLevel;
                            // Each step feeds the previous estimate and variance together with the
                            // next reading. A result of the wrong shape keeps the previous pair,
                            // and the next reading continues from it.
                            float[] calcArray = GeneralUtil.kalmanCalcEstimate(lastEstimate, newValue, lastVariance);
                            if (calcArray != null && calcArray.length == 2) {
                                lastEstimate = calcArray[0];
                                lastVariance = calcArray[1];
                            }
                        }

                        // 估算值低于60但最近三条记录均为100时，视为电量已满
                        if (lastEstimate < 60 && recordList.size() > 3) {
                            // Example: an estimate of 45, at least 4 records, and newest readings
                            // 100, 100, 100 give 100. A single 100 among lower readings does not.
                            int firstBatteryLevel = recordList.get(0).batteryLevel;
                            int secondBatteryLevel = recordList.get(1).batteryLevel;
                            int thirdBatteryLevel = recordList.get(2).batteryLevel;
                            if (firstBatteryLevel == 100 && firstBatteryLevel == secondBatteryLevel && firstBatteryLevel == thirdBatteryLevel) {
                                lastEstimate = 100;
                            }
                        }
                    }

                    // 新值赋予电量信息
                    if (lastEstimate > 0) {
                        // The cast truncates, so 73.8 is stored as 73. A zero estimate leaves the
                        // old level.
                        nut.batteryLevel = (int) lastEstimate;
                    }

                    // Nothing is written and no alert is raised when the level is not valid.
                    if (nut.isValidPower()) {
                        // 变化则数据库更新
                        if (nut.batteryLevel != previous) {
                            getDatabaseManager().updateNutToDB(nut);
                        }

                        //检测低电量警告
                        DeviceStatus deviceStatus = getDatabaseManager().retrieveDeviceStatus(nut.bleDeviceId);
                        boolean lowBatteryAlertSent = deviceStatus != null && deviceStatus.isPostedAlertLowBattery();
                        // A low battery alert needs a critically low level, all 20 newest readings
                        // at or below 10, and no alert posted yet. With fewer than 20 records,
                        // lowPowerCount stays 0 and no alert is shown.
                        if (nut.isCriticallyLowPower() && 20 == lowPowerCount && !lowBatteryAlertSent) {
                            showNutStateMessage(5, nut.id, nut);
                            if (deviceStatus != null) {
                                // Stamping the alert time is what marks the alert as posted, so
                                // the next estimate does not alert again.
                                deviceStatus.lowBatteryAlertTime = CalendarUtils.getTimestampInMillis();
                                getDatabaseManager().insertDeviceStatus(deviceStatus);
                            }
                        }
                    }
                }

                @Override
                public void onDataNotAvailable() {
                    if (!nut.isValidPower()) {
                        nut.batteryLevel = 100;
                        getDatabaseManager().updateNutToDB(nut);
                    }
                }
            });
        }
    }

    /**
     * 筛选新发现的设备
     */
    private void filterFoundDevice(Map<String, FoundDevice> map, List<String> newList, Position latestPosition) {
        // currentTime and updateTime are both in seconds, so 900 means 15 minutes.
        long currentTime = CalendarUtils.getTimestamp();
        List<String> resultList = new ArrayList<>();
        // Example: a device never seen before is reported. One seen 10 minutes ago is skipped. One
        // seen 20 minutes ago is reported if it was more than 50 m from the current position, or
        // always when no position is known.
        for (String newDeviceId : newList) {
            FoundDevice oldFound = null;
            if (map.containsKey(newDeviceId)) {
                oldFound = map.get(newDeviceId);
            }
            if (oldFound != null) {
                if (currentTime - oldFound.updateTime >= 900) {
                    // expire 15 minutes update
                    if (latestPosition != null) {
                        double distance = GeneralUtil.geoDistance(oldFound.latitude, oldFound.longitude, latestPosition.latitude, latestPosition.longitude);
                        if (distance > 50.0) {
                            // more than 50 meters away
                            resultList.add(newDeviceId);
                        }
                    } else {
                        resultList.add(newDeviceId);
                    }
                }
            } else {
                resultList.add(newDeviceId);
            }
        }

        // Only the filtered ids go on to location handling, as other users' devices.
        if (!resultList.isEmpty()) {
            // handle position for filtered list
            handleDeviceLocation(false, resultList);
        }
    }

    /**
     * 筛选新发现设备并请求位置
     *
     * @param newFoundDeviceIds 新发现设备
     */
    private void handleNewFoundDevice(final List<String> newFoundDeviceIds) {
        // Devices found over BLE that belong to other users are located only while lost-and-found
        // is enabled. Ids already known are filtered against the found-device table before any fix
        // is requested.
        if (newFoundDeviceIds == null || newFoundDeviceIds.isEmpty()) return;

        if (TargetUtils.isDisableLostAndFoundFeature()) {
            return;
        }

        getDatabaseManager().loadLocalFoundDevices(new FoundDeviceListDBCallback() {
            @Override
            public void onFoundDeviceListLoaded(List<FoundDevice> oldFoundList) {
                if (oldFoundList != null && !oldFoundList.isEmpty()) {
                    Map<String, FoundDevice> overrideMap = new HashMap<>();
                    for (FoundDevice item : oldFoundList) {
                        overrideMap.put(item.deviceId, item);
                    }
                    // The app's latest position is the reference for the 50 m movement test, and
                    // it may be null.
                    Position latestPosition = NutTrackerApplication.getInstance().getLatestPosition();
                    filterFoundDevice(overrideMap, newFoundDeviceIds, latestPosition);
                } else {
                    // handle position for new list
                    handleDeviceLocation(false, newFoundDeviceIds);
                }
            }

            @Override
            public void onDataNotAvailable() {
                // handle position for new list
                handleDeviceLocation(false, newFoundDeviceIds);
            }
        });
    }


    private void insertFoundDeviceByLocationRecord(final List<LocationRecord> locationRecords) {
        // Writes found-device rows from location records. Existing rows get the new time,
        // coordinates and accuracy; unknown ids get new rows.
        if (locationRecords == null || locationRecords.isEmpty()) return;

        getDatabaseManager().loadLocalFoundDevices(new FoundDeviceListDBCallback() {
            @Override
            public void onFoundDeviceListLoaded(List<FoundDevice> oldFoundList) {
                if (oldFoundList != null && !oldFoundList.isEmpty()) {
                    List<FoundDevice> needInsertList = new ArrayList<>();

                    Map<String, FoundDevice> oldFoundMap = new HashMap<>();
                    for (FoundDevice item : oldFoundList) {
                        oldFoundMap.put(item.deviceId, item);
                    }

                    for (LocationRecord newRecord : locationRecords) {
                        if (oldFoundMap.containsKey(newRecord.deviceId)) {
                            FoundDevice oldFound = oldFoundMap.get(newRecord.deviceId);
                            if (oldFound != null) {
                                oldFound.updateTime = newRecord.createTime;
                                oldFound.latitude = newRecord.latitude;
                                oldFound.longitude = newRecord.longitude;
                                oldFound.horizontalAccuracy = newRecord.horizontalAccuracy;
                                oldFound.altitude = newRecord.altitude;
                                oldFound.verticalAccuracy = newRecord.verticalAccuracy;
                                needInsertList.add(oldFound);
                            }
                        } else {
                            //only insert item when the deviceId is non-existent
                            needInsertList.add(new FoundDevice(newRecord));
                        }
                    }

                    // Only rows matched by the records are written; other stored found devices
                    // stay unchanged.
                    getDatabaseManager().insertFoundDevices(needInsertList);
                } else {
                    List<FoundDevice> newFoundList = new ArrayList<>();
                    for (LocationRecord item : locationRecords) {
                        newFoundList.add(new FoundDevice(item));
                    }
                    getDatabaseManager().insertFoundDevices(newFoundList);
                }
            }

            @Override
            public void onDataNotAvailable() {
                List<FoundDevice> newFoundList = new ArrayList<>();
                for (LocationRecord item : locationRecords) {
                    newFoundList.add(new FoundDevice(item));
                }
                getDatabaseManager().insertFoundDevices(newFoundList);
            }
        });
    }

    private DeviceLocationManager deviceLocationManager;

    private DeviceLocationManager getDeviceLocationManager() {
        // Initialized once. The location callback is set on every access, so results always come
        // back to this service.
        if (deviceLocationManager == null) {
            try {
                deviceLocationManager = DeviceLocationManager.getInstance();
                deviceLocationManager.init(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deviceLocationManager.setLocationCallback(this);
        return deviceLocationManager;
    }

    /**
     * Request current location
     */
    private void requestCurrentLocation() {
        DeviceLocationManager manager = getDeviceLocationManager();
        if (manager != null) {
            // Low-power mode is requested only when the phone is in power save mode and the app is
            // in the background.
            manager.requestDefaultLocation(isPhonePowerSaveMode && isBackgroundRunning);
        }
    }

    /**
     * Request low accuracy location
     */
    private void requestLowAccuracyLocation() {
        DeviceLocationManager manager = getDeviceLocationManager();
        if (manager != null) {
            manager.requestLowAccuracyLocation();
        }
    }

    private void sendRequestLocationMsg(boolean lowAccuracy) {
        // Goes through the local broadcast, so mLocalBroadcastReceiver handles the request and
        // picks the accuracy from the extra.
        Intent intent = new Intent("com.wellelio.action.request.current.location");
        intent.putExtra("request_low_accuracy", lowAccuracy);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Check need monitor significant location
     */
    private void checkMonitorSignificantLocation() {
        // Loops over disconnected devices and requests a single full-accuracy fix as soon as any
        // device qualifies, then returns. Connected devices are skipped.
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                if (nuts != null && !nuts.isEmpty()) {
                    for (int i = 0; i < nuts.size(); i++) {
                        Nut nut = nuts.get(i);
                        if (nut.isConnectedStatus()) {
                            continue;
                        } else {
                            // Disconnect status And need to be monitored significant position
                            if (TargetUtils.isEnableTrackerFeature() && nut.isAlertMode() && nut.isPhoneLeftBehindOpen()
                                    || TargetUtils.isEnableFinderFeature()) {
                                // The condition groups as (tracker feature and alert mode and
                                // left-behind on) or finder feature. A device qualifies only while
                                // its left-behind alert is not yet posted.
                                DeviceStatus deviceStatus = getDatabaseManager().retrieveDeviceStatus(nut.bleDeviceId);
                                if (deviceStatus != null && !deviceStatus.isPostedAlertLeftBehind()) {
                                    logLocationLog("Need Monitor Significant");
                                    sendRequestLocationMsg(false);
                                    return;
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onDataNotAvailable() {
                // nothing to do
            }
        });
    }

    private void prepareDeviceLocation(boolean mine, List<String> deviceIds) {
        // Own devices go straight to location handling. Other users' devices pass the found-device
        // filter first.
        if (deviceIds == null || deviceIds.isEmpty()) return;
        if (mine) {
            handleDeviceLocation(mine, deviceIds);
        } else {
            handleNewFoundDevice(deviceIds);
        }
    }

    private void handleDeviceLocation(boolean mine, List<String> deviceIds) {
        // Device ids are registered with the location manager, which receives the fix. Own devices
        // ask for full accuracy and others' devices for low accuracy.
        DeviceLocationManager manager = getDeviceLocationManager();
        if (manager != null) {
            manager.addDeviceIds(deviceIds, mine);
            if (!deviceIds.isEmpty()) {
                sendRequestLocationMsg(!mine);
            }
        }
    }

    /**
     * 每一次经纬度发生变化，需要立即更新 latest position
     */
    private void handleUpdateLatestPosition(Position position) {
        // The first valid position is simply stored. Later positions are stored only when
        // needUpdateLatestPosition accepts them, and a significant change also updates devices and
        // triggers member sync.
        if (!NutTrackerApplication.getInstance().isValidLatestPosition()) {
            NutTrackerApplication.getInstance().setLatestPosition(position);
        } else {
            if (NutTrackerApplication.getInstance().needUpdateLatestPosition(position)) {
                boolean occurSignificantChange = NutTrackerApplication.getInstance().isSignificantLatestPosition(position);
                if (occurSignificantChange) {
                    logLocationLog("Handle Significant Location");
                    updateDeviceSignificantLocation(position);
                }
                // Sync runs for every accepted position. The member and connected-device parts run
                // only for significant changes.
                syncAppBusMsgToServer(position, occurSignificantChange);
                NutTrackerApplication.getInstance().setLatestPosition(position);
            }
        }
    }

    /**
     * 位置请求回调 分发给设备
     *
     * @param location 当前定位地点
     */
    @Override
    public void onLocationResult(Location location) {
        handleLocationCallback(location);
    }

    private void handleLocationCallback(Location location) {
        // Source 1 marks positions that came from this service's location callback.
        Position position = new Position(location);
        position.source = 1;
        handleUpdateLatestPosition(position);
        // Update Disconnect Location
        updateDisconnectedNutLocation(position);
    }

    /**
     * 发生显著位置变化时 更新已连接设备的位置，并对断开的设备发出遗落提醒
     */
    private void updateDeviceSignificantLocation(Position position) {
        // Connected devices take the new position as their latest location. Disconnected
        // qualifying devices whose left-behind alert is not yet posted are stamped and named
        // together in one notification.
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
                    @Override
                    public void onNutListLoaded(List<Nut> nutList) {
                        if (nutList != null && !nutList.isEmpty()) {
                            String alertNames = "";
                            for (int i = 0; i < nutList.size(); i++) {
                                Nut nut = nutList.get(i);
                                if (nut.isConnectedStatus()) {
                                    if (nut.positionRecord == null) {
                                        nut.positionRecord = new PositionRecord();
                                    }
                                    // 更新连接较新经纬度
                                    nut.setSyncStateUpdate();
                                    // The device is marked for sync, so the next
                                    // syncNutInfoToServer uploads the new position.
                                    nut.updateTime = position.createTime;
                                    nut.positionRecord.createTime = position.createTime;
                                    nut.positionRecord.latitude = position.latitude;
                                    nut.positionRecord.longitude = position.longitude;
                                    Timber.d("Update %s Latest Connected Location: %s", nut.name, position);
                                    getDatabaseManager().updateNutToDB(nut);
                                    saveNutLocationRecord(nut.bleDeviceId, position, true);
                                } else {
                                    if (TargetUtils.isEnableTrackerFeature() && nut.isAlertMode() && nut.isPhoneLeftBehindOpen()
                                            || TargetUtils.isEnableFinderFeature()) {
                                        DeviceStatus deviceStatus = getDatabaseManager().retrieveDeviceStatus(nut.bleDeviceId);
                                        if (deviceStatus != null && !deviceStatus.isPostedAlertLeftBehind()) {
                                            // Stamping marks the alert as posted, so a later
                                            // significant change does not name this device again.
                                            deviceStatus.leftBehindAlertTime = CalendarUtils.getTimestampInMillis();
                                            getDatabaseManager().insertDeviceStatus(deviceStatus);

                                            if (TextUtils.isEmpty(alertNames)) {
                                                alertNames = nut.name;
                                            } else {
                                                // Example: devices named Keys and Bag give the text
                                                // built from Keys,Bag.
                                                alertNames = alertNames + "," + nut.name;
                                            }
                                        }
                                    }
                                }
                            }

                            if (!TextUtils.isEmpty(alertNames)) {
                                String title = getString(R.string.notification_nut_title);
                                String content = getString(R.string.nut_state_left_behind, alertNames);
                                // The string resource id also serves as the notification id, so a
                                // new left-behind notice replaces the previous one.
                                showDefaultNotify(R.string.nut_state_left_behind, title, content);
                            }
                        }
                    }

                    @Override
                    public void onDataNotAvailable() {
                        // nothing to do
                    }
                }
        );
    }

    /**
     * 更新断开设备的位置 用于离开地点显示功能
     */
    private void updateDisconnectedNutLocation(Position position) {
        // Applies only to the device ids that the location manager holds as owner devices.
        if (position != null && position.isValid()) {
            List<String> deviceIds = getDeviceLocationManager().getOwnerDeviceIds();
            if (deviceIds != null && !deviceIds.isEmpty()) {
                for (String deviceId : deviceIds) {
                    Nut nut = getDatabaseManager().queryNutByDeviceId(deviceId);
                    if (nut != null) {
                        if (nut.positionRecord == null) {
                            nut.positionRecord = new PositionRecord();
                        }

                        // A move of more than 50 m replaces the stored coordinates and marks the
                        // device for sync. A smaller move only refreshes the record time. In both
                        // cases the device is written and a disconnected location record is
                        // attempted.
                        if (GeneralUtil.geoDistance(position.latitude, position.longitude,
                                nut.positionRecord.latitude, nut.positionRecord.longitude) > 50) {
                            nut.setSyncStateUpdate();
                            nut.updateTime = position.createTime;
                            nut.positionRecord.createTime = position.createTime;
                            nut.positionRecord.latitude = position.latitude;
                            nut.positionRecord.longitude = position.longitude;
                            Timber.d("Update %s Latest Disconnected Location: %s", nut.name, position);
                        } else {
                            nut.positionRecord.createTime = position.createTime;
                        }
                        getDatabaseManager().updateNutToDB(nut);
                        saveNutLocationRecord(deviceId, position, false);
                    }
                }
            }
        }
    }

    private void updateDeviceStatusLocation(String deviceId, Position position) {
        if (!TextUtils.isEmpty(deviceId)) {
            DeviceStatus deviceStatus = getDatabaseManager().retrieveDeviceStatus(deviceId);
            if (deviceStatus != null){
                // The current values move into the latest fields before the new ones are written,
                // keeping one previous point. latLngTime is stored in milliseconds, while
                // position.createTime is in seconds.
                deviceStatus.latestLatLngTime = deviceStatus.latLngTime;
                deviceStatus.latestLatitude = deviceStatus.latitude;
                deviceStatus.latestLongitude = deviceStatus.longitude;
                deviceStatus.latitude = position.latitude;
                deviceStatus.longitude = position.longitude;
                deviceStatus.latLngTime = position.createTime * 1000;
                getDatabaseManager().insertDeviceStatus(deviceStatus);
            }
        }
    }

    private void saveNutLocationRecord(String deviceId, Position position, boolean isNutLatLng) {
        if (!TextUtils.isEmpty(deviceId) && position != null) {
            // Connected and disconnected devices get their own record type; duplicates are
            // only judged within the same type.
            LocationRecord locationRecord = new LocationRecord(isNutLatLng ? LocationRecord.TYPE_CONNECTED : LocationRecord.TYPE_DISCONNECTED, deviceId, position);
            // Connected and disconnected records are stored with separate types; the record is
            // skipped when one of the same type for the device was stored within 15 seconds.
            if (!isDuplicateLocationRecord(locationRecord)) {
                getDatabaseManager().insertLocationRecord(locationRecord);
                putLatestLocationRecord(locationRecord);
            }

            // Disconnected records also feed smart region data when smart alert is on, and they
            // update the device status location.
            if (!isNutLatLng) {
                if (MyUserManager.getInstance().isSmartAlertOpen()) {
                    saveSmartRegionGPS(0, position.latitude, position.longitude);
                }
                updateDeviceStatusLocation(deviceId, position);
            }
        }
    }

    private void putLatestLocationRecord(LocationRecord record) {
        if (record != null) {
            // The map is recreated if it has become null.
            if (mLatestLocationRecord == null) {
                mLatestLocationRecord = new HashMap<>();
            }
            mLatestLocationRecord.put(record.deviceId, record);
        }
    }

    /**
     * 判断是否为重复位置记录
     *
     * @param record 新的位置记录
     * @return true 重复记录
     */
    private boolean isDuplicateLocationRecord(LocationRecord record) {
        // Example: a connected record at 100 s followed by another connected record at 112 s is a
        // duplicate, while one at 116 s is not. A disconnected record at 105 s is never a
        // duplicate of a connected one.
        boolean duplicate = false;
        if (record != null && !TextUtils.isEmpty(record.deviceId)) {
            if (mLatestLocationRecord != null && !mLatestLocationRecord.isEmpty()
                    && mLatestLocationRecord.containsKey(record.deviceId)) {
                LocationRecord oldRecord = mLatestLocationRecord.get(record.deviceId);
                if (oldRecord != null && oldRecord.type == record.type) {
                    if (record.createTime - oldRecord.createTime <= 15) {
                        duplicate = true;
                    }
                }
            }
        }
        return duplicate;
    }

    private void saveSmartRegionGPS(int type, double latitude, double longitude) {
        // Stores the coordinates with the given type and an empty name.
        getDatabaseManager().getSmartRegionGPSDao().insert(new SmartRegionGPS(type, "", latitude, longitude));
    }

    private void sendUpdateFoundLocationMsg(Position position) {
        // Builds records for found devices at the given position and uploads them. On success they
        // also enter the local found-device table, and both outcomes are logged to stats with the
        // record count.
        if (!MyUserManager.getInstance().isLogin()) {
            return;
        }
        final List<LocationRecord> locationRecords = getDeviceLocationManager().createFoundLocationRecordList(position);
        if (!locationRecords.isEmpty()) {
            Timber.d("Update found device count %d", locationRecords.size());
            AppRetrofit.getNutApi().uploadFoundNut(locationRecords).enqueue(new ResultCallback() {
                @Override
                public boolean handleTokenExpired() {
                    return false;
                }

                @Override
                public void onResult(String response) {
                    if (AppRetrofit.isApiReturnSuccess(response)) {
                        insertFoundDeviceByLocationRecord(locationRecords);
                        statsUploadFoundDeviceEvent("value_yes", locationRecords.size(), null);
                    } else {
                        // For an API failure, the stats message carries the server's ret code as
                        // read by the stats API.
                        String errorMsg = String.format(Locale.getDefault(), "UploadFound:Error(%d)", NutTrackerApplication.getInstance().getStatsApi().getResponseRet(response));
                        statsUploadFoundDeviceEvent("value_no", locationRecords.size(), errorMsg);
                    }
                }

                @Override
                public void onError(ApiError error) {
                    String errorMsg = String.format(Locale.getDefault(), "UploadFound:Error(%d)", error.errorCode);
                    statsUploadFoundDeviceEvent("value_no", locationRecords.size(), errorMsg);
                }
            });
        }
    }

    /**
     * 静默区域对应的地理围栏客户端
     */
    private GeoFenceClientApi geoFenceClient;

    private GeoFenceClientApi getGeoFenceClient() {
        // The client is assigned before observeSilentSceneToGeoFence runs, so the nested
        // getGeoFenceClient calls made while loading regions reuse it instead of creating another.
        // A failure during setup leaves the caught exception logged and the field as assigned.
        if (geoFenceClient == null) {
            try {
                geoFenceClient = GeoFenceClientManager.createClient(this);
                geoFenceClient.initClient(getApplicationContext(), 3);
                geoFenceClient.addOnCompleteListener(new AddOnCompleteListener() {
                    @Override
                    public void onCompleted(List<String> geofenceIdList, int errorCode) {
                        // An errorCode of 0 is treated as success; anything else is logged as a
                        // failure.
                        if (errorCode == 0) {
                            Timber.d("添加围栏成功!!");
                            logLocationLog("Add GeoFence Success!!");
                        } else {
                            Timber.d("添加围栏失败!!");
                            logLocationLog("Add GeoFence Failure!!");
                        }
                    }
                });
                observeSilentSceneToGeoFence();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return geoFenceClient;
    }

    private void addGPSRegion(String id, double latitude, double longitude, float width) {
        GeoFenceClientApi client = getGeoFenceClient();
        if (client != null) {
            client.addGeoFence(id, latitude, longitude, width);
        }
    }

    private void createGPSRegionAll() {
        GeoFenceClientApi client = getGeoFenceClient();
        if (client != null) {
            client.createGeoFence();
        }
    }

    private void removeGPSRegionAll() {
        GeoFenceClientApi client = getGeoFenceClient();
        if (client != null) {
            client.removeGeoFence();
        }
    }

    private void observeSilentSceneToGeoFence() {
        // An empty or missing scene list leaves the existing fences untouched. Otherwise all
        // fences are removed, one is added for each enabled scene with a valid region (id is the
        // scene uuid, width is the radius), and the set is created in one step.
        getDatabaseManager().loadSilentScenes(new SilentSceneListDBCallback() {
            @Override
            public void onListLoaded(List<SilentScene> silentSceneList) {
                if (silentSceneList != null && !silentSceneList.isEmpty()) {
                    removeGPSRegionAll();
                    for (SilentScene scene : silentSceneList) {
                        SilentGPSRegion region = scene.silentGPSRegion;
                        if (scene.isEnabled() && region != null && region.isValid()) {
                            logLocationLog("Add GeoFence:%s", region.name);
                            addGPSRegion(scene.uuid, region.latitude, region.longitude, region.radius);
                        }
                    }
                    createGPSRegionAll();
                }
            }

            @Override
            public void onDataNotAvailable() {
                // nothing to do
            }
        });
    }

    private RecognitionClientApi recognitionClient;

    private RecognitionClientApi getRecognitionClient() {
        // Created and initialized once. If that throws, the field may stay null and callers skip
        // the call.
        if (recognitionClient == null) {
            try {
                recognitionClient = RecognitionClientManager.createClient(this);
                recognitionClient.initApi(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return recognitionClient;
    }

    private void createActivityRecognition() {
        // Recognition is requested through the client, and the result listener only logs success
        // or failure.
        RecognitionClientApi client = getRecognitionClient();
        if (client != null) {
            client.createRecognition(new OnResultListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        Timber.d("创建活动识别服务成功!!");
                        logLocationLog("Create Recognition Success!!");
                    } else {
                        Timber.d("创建活动识别服务失败!!");
                        logLocationLog("Create Recognition Failure!!");
                    }
                }
            });
        }
    }

    private void removeActivityRecognition() {
        RecognitionClientApi client = getRecognitionClient();
        if (client != null) {
            client.removeRecognition(new OnResultListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        Timber.d("删除活动识别服务成功!!");
                        logLocationLog("Remove Recognition Success!!");
                    } else {
                        Timber.d("删除活动识别服务失败!!");
                        logLocationLog("Remove Recognition Failure!!");
                    }
                }
            });
        }
    }

    //    -------------------------------------------------------------------
    //                                 play sound
    //    -------------------------------------------------------------------

    private AlertManager alertManager;

    private AlertManager getAlertManager() {
        // Created lazily. If the constructor throws, every alert method here does nothing.
        if (alertManager == null) {
            try {
                alertManager = new AlertManager(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return alertManager;
    }

    private void playReconnectSound() {
        AlertManager alertManager = getAlertManager();
        if (alertManager != null) {
            alertManager.playReconnectAlert();
        }
    }

    /**
     * 按提醒等级播放手机提醒
     * @param type 提醒等级(0:声音及振动 1:仅振动)
     */
    private void playPhoneAlert(int type, int audioRes, int time, boolean playSilent) {
        AlertManager alertManager = getAlertManager();
        if (alertManager == null) {
            return;
        }

        // Example: with sound off, type 0 becomes type 1, so only vibration runs, and only if
        // vibration is on. With both off, nothing plays.
        boolean audioOpen = MyUserManager.getInstance().isPhoneAlertSoundOpen();
        boolean vibrateOpen = MyUserManager.getInstance().isPhoneAlertVibrationOpen();

        if (!audioOpen && type == 0) {
            type = 1;
        }

        // The length comes from calculateRepeatCount and depends on whether the ringtone is the
        // default one.
        int length = calculateRepeatCount(audioRes, time);
        int streamType = AlertManager.DEFAULT_STREAM_TYPE;
        if (playSilent) {
            streamType = AlertManager.STREAM_TYPE_ALARM;
        }

        if (type == 0) {
            int resId = 0;
            // An out-of-range index or a 0 entry falls back to the default alert.
            if (Config.SOUND.length > audioRes && audioRes >= 0) {
                resId = Config.SOUND[audioRes];
            }
            boolean success = false;
            if (resId == 0) {
                success = alertManager.playDefaultAlert(length, streamType);
            } else {
                success = alertManager.playAlertWithId(length, resId, streamType);
            }
            // Volume is maxed only when playback started and silent play chose the alarm stream.
            if (success && playSilent) {
                alertManager.setStreamMaxVolume();
            }
            if (vibrateOpen) {
                alertManager.startVibrator();
            }
            // Volume monitoring starts only on the sound path; the vibrate-only path never starts
            // it.
            alertManager.startMonitorVolume();
        } else if (type == 1) {
            if (vibrateOpen) {
                alertManager.startVibrator();
            }
        }
    }

    private void stopAlertSound() {
        AlertManager alertManager = getAlertManager();
        if (alertManager != null) {
            alertManager.stopAlert();
            logBleLog("PlayAlert Stop");
        }
    }

    /**
     * A remindTime of 0 or less means 5 seconds. The default ringtone (audioRes 0) gets the
     * seconds value itself, and any other ringtone gets the number of 5-second plays, rounded up.
     * Example: 12 s gives 3, 10 s gives 2, and 0 with a custom ringtone gives 1.
     */
    public int calculateRepeatCount(int audioRes, int remindTime) {
        int ringtoneTimeInSecond = remindTime > 0 ? remindTime : 5;
        if (audioRes != 0) {
            // 非默认铃声按每5秒一次换算重复次数
            int playedTime = (ringtoneTimeInSecond % 5 == 0) ? ringtoneTimeInSecond / 5 : ringtoneTimeInSecond / 5 + 1;
            ringtoneTimeInSecond = playedTime;
        }
        return ringtoneTimeInSecond;
    }


    private void sendUpdateOngoingNotificationMsg() {
        // Goes through the local broadcast rather than calling updateOngoingNotification directly.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.wellelio.action.notification.status"));
    }

    private void updateOngoingNotification() {
        // The foreground notification stays only while some device is in alert mode; otherwise the
        // service leaves the foreground. The text lists disconnected device names separated by
        // spaces, or shows the running-normal text when all are connected. Example: Keys connected
        // and Bag disconnected give the disconnect text built from Bag.
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                String status;
                if (nuts != null && !nuts.isEmpty()) {
                    StringBuilder builder = new StringBuilder();
                    boolean needSetForegroundService = false;
                    for (int i = 0; i < nuts.size(); i++) {
                        if (nuts.get(i).isAlertMode()) {
                            needSetForegroundService = true;
                        }
                        if (!nuts.get(i).isConnectedStatus()) {
                            //  是否断开
                            if (builder.length() > 0) {
                                builder.append(" ");
                            }
                            builder.append(nuts.get(i).name);
                        }
                    }
                    if (builder.length() > 0) {
                        status = getString(R.string.notification_ongoing_disconnect, builder.toString());
                    } else {
                        status = getString(R.string.notification_ongoing_running_normal);
                    }

                    if (needSetForegroundService) {
                        updateForegroundServiceText(status);
                    } else {
                        stopForegroundService();
                    }
                } else {
                    stopForegroundService();
                }
            }

            @Override
            public void onDataNotAvailable() {
                // nothing to do
            }
        });
    }


    //    -------------------------------------------------------------------
    //                                 OnGoing Notification
    //    -------------------------------------------------------------------


    private void updateForegroundText(String appName, String content) {
        // Reposts the notification under the same id that startForeground used, replacing its
        // text.
        OngoingNotificationManager notificationManager = new OngoingNotificationManager(this);
        Notification notification = notificationManager.createForegroundService(appName, content);
        if (notification != null) {

            notificationManager.showNotification(20180409, notification);
        }

    }

    private void setForegroundService(String appName, String content) {
        OngoingNotificationManager notificationManager = new OngoingNotificationManager(this);
        Notification notification = notificationManager.createForegroundService(appName, content);
        if (notification != null) {
            try {
                // startForeground can throw. The flag is set only on success, so the next call
                // tries to promote the service again.
                startForeground(20180409, notification);
                isForegroundService = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showForegroundServiceText(String content) {
        // Promotes the service the first time, and afterwards only updates the text.
        if (isForegroundService) {
            updateForegroundText(getString(R.string.app_name), content);
        } else {
            setForegroundService(getString(R.string.app_name), content);
        }
    }

    private void stopForegroundService() {
        // true also removes the notification.
        stopForeground(true);
        isForegroundService = false;
    }

    /**
     * Coalesces text updates; its observer runs startForeground on the main thread.
     */
    private final MutableLiveData<String> mForegroundServiceTextChanged = new MutableLiveData<>();

    private void updateForegroundServiceText(String content) {
        mForegroundServiceTextChanged.postValue(content);
    }

    private void subscribeForegroundServiceTextChanged() {
        // Empty text is ignored. Each update also refreshes the widgets so they show the same
        // state.
        mForegroundServiceTextChanged.observeForever(content -> {
            if (!TextUtils.isEmpty(content)) {
                showForegroundServiceText(content);
                updateAppWidgetView();
            }
        });
    }

    //    -------------------------------------------------------------------
    //                    Service interface and constructor
    //    -------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // The service is not bindable; all input comes through start intents, broadcasts and the
        // BLEService Messenger.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which is possible on a sticky restart, runs nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.wellelio.action.app.background".equals(action)) {
                // Guarded by isBackgroundRunning, so repeated background intents run the
                // transition only once. The background rescan work is scheduled then.
                if (!isBackgroundRunning) {
                    handleAppGoBackground(intent);
                    isBackgroundRunning = true;
                    setBackgroundScanWorker();
                }
            } else if ("com.wellelio.action.app.foreground".equals(action)) {
                // Foreground only acts when coming from the background, and it cancels the rescan
                // work.
                if (isBackgroundRunning) {
                    handleAppGoForeground();
                    isBackgroundRunning = false;
                    cancelBgRescanWorker();
                }

            } else if ("com.wellelio.action.login".equals(action)) {
                // After login, devices are fetched, and groups are fetched too when the member
                // feature is shown.
                fetchNutListFromServerWhenLoginFinish();
                if (TargetUtils.isShowMemberFeature(this)) {
                    fetchGroupListFromServer();
                }
            } else if ("com.wellelio.action.appwidget.DEVICE_WIDGET_UPDATE".equals(action)) {
                // The ids from the intent are stored and used for later widget updates.
                appWidgetIds = intent.getIntArrayExtra("app_widget_ids");
                updateAppWidgetView();
            } else if ("com.wellelio.action.appwidget.DEVICE_WIDGET_FIND_DEVICE".equals(action)) {
                String deviceId = intent.getStringExtra("device_id");
                boolean operateFind = intent.getBooleanExtra("action_find_device", false);
                if (operateFind) {
                    handleWidgetActionFindDevice(deviceId);
                }
            } else if ("com.wellelio.action.logout".equals(action)) {
                // Logout runs in this order: BLEService gets message 3; the social login session
                // and local user are cleared; the API client is reset; local nuts, groups and
                // members are deleted; the product version is reset to 0 so products reload; push
                // is stopped with an empty token; MQTT is closed with token cleanup; alerts and
                // work are cancelled; and the service stops.
                sendMsgToService(3);
                try {
                    LoginManager.getInstance().logOut();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MyUserManager.getInstance().clearUser();
                AppRetrofit.resetRetrofit();
                getDatabaseManager().deleteAllNuts();

                // remove groups and members
                getDatabaseManager().deleteAllGroups();
                getDatabaseManager().deleteAllMembers();

                PrefUtils.saveProductVersion(this, 0);
                if (NutTrackerApplication.getInstance() != null) {
                    NutTrackerApplication.getInstance().stopPushClient();
                    NutTrackerApplication.getInstance().updatePushToken("");
                }
                closeMQTTServer(true);
                cancelRepeatPhoneAlert();
                cancelAllWorker();
                stopNutTrackerService();
            } else if ("com.wellelio.action.start.service".equals(action)) {
                // When is_active is true, the foreground transition runs before the server fetch.
                if (intent.getBooleanExtra("is_active", false)) {
                    handleAppGoForeground();
                }
                fetchDataFromServer();
            } else if ("com.wellelio.action.worker.watchdog".equals(action)) {
                //若守护进程唤醒则检测后台状态
                if (!isBackgroundRunning) {
                    handleAppGoBackground(intent);
                    isBackgroundRunning = true;
                    setBackgroundScanWorker();
                }
                // When isGreaterOrEqual8_0 holds, the service also enters the foreground with the
                // protecting text.
                if (GeneralUtil.isGreaterOrEqual8_0()) {
                    showForegroundServiceText(getString(R.string.notification_protecting_item));
                }
            } else if ("com.wellelio.action.geofence.refresh".equals(action)) {
                // refresh remove all region and create New GeoFence
                observeSilentSceneToGeoFence();
            } else if ("com.wellelio.action.recognition.enable".equals(action)) {
                createActivityRecognition();
            } else if ("com.wellelio.action.recognition.disable".equals(action)) {
                removeActivityRecognition();
            }
        }
        // keep the Service running, let the system restart it after it is killed
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        // Order matters here. Receivers are registered first, then the Messenger is created; it
        // must exist before bindService because onServiceConnected sends messages with replyTo set
        // to it. The protecting text is posted right away, so the service enters the foreground
        // once the observer runs.
        super.onCreate();
        registerBroadcast();
        registerLocalBroadcast();
        mMessenger = new Messenger(new IncomingHandler(this));
        bindService(new Intent(this, BLEService.class), mConnection, Context.BIND_AUTO_CREATE);
        subscribeDatabaseCreated();
        observeSilentSceneToGeoFence();
        subscribeForegroundServiceTextChanged();
        updateForegroundServiceText(getString(R.string.notification_protecting_item));
        subscribeWifiSSIDChanged();
    }

    private void registerBroadcast() {
        // System broadcasts handled by mBroadcastReceiver. Each action added here needs a branch
        // there, and the reverse also holds.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void registerLocalBroadcast() {
        // Every action handled in mLocalBroadcastReceiver must be listed here, or its branch never
        // runs.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.wellelio.action.play.alert.completion");
        intentFilter.addAction("com.wellelio.action.stop.play.sound");
        intentFilter.addAction("com.wellelio.action.background.rescan");
        intentFilter.addAction("com.wellelio.action.cancel.scheduled.alert.disconnect");
        intentFilter.addAction("com.wellelio.action.region.change");
        intentFilter.addAction("com.wellelio.action.silence.time.change");
        intentFilter.addAction("com.wellelio.action.alert.period.change");
        intentFilter.addAction("com.wellelio.action.push.message");
        intentFilter.addAction("com.wellelio.action.sync.nut");
        intentFilter.addAction("com.wellelio.action.sync.user");
        intentFilter.addAction("com.wellelio.action.request.create.group");
        intentFilter.addAction("com.wellelio.action.sync.group");
        intentFilter.addAction("com.wellelio.action.sync.member");
        intentFilter.addAction("com.wellelio.action.sync.member.location");
        intentFilter.addAction("com.wellelio.action.sync.latest.location");
        intentFilter.addAction("com.wellelio.action.request.current.location");

        intentFilter.addAction("com.wellelio.action.notification.status");
        intentFilter.addAction("com.wellelio.action.geofence.broadcast");
        intentFilter.addAction("com.wellelio.action.recognition.broadcast");

        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no new work arrives while the service is torn down.
        unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
        cancelAllWorker();
        unbindBLEService();
        stopForegroundService();
        closeMQTTServer(false);
        // Running tasks finish; the repeat alert and its pending cancel stop with the service.
        if (executorService != null) {
            executorService.shutdown();
            executorService = null;
        }
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
            scheduledExecutorService = null;
        }
        super.onDestroy();
    }

    private void unbindBLEService() {
        // Message 2 goes to BLEService before unbinding. The finally block unbinds even if the
        // send fails.
        if (mService != null) {
            try {
                Message msg = Message.obtain(null, 2);
                if (msg != null) {
                    msg.replyTo = mMessenger;
                    if (mService != null) {
                        mService.send(msg);
                    }
                }
            } catch (RemoteException e) {
                // There is nothing special we need to do if the service
                // has crashed.
                mService = null;
            } finally {
                unbindService(mConnection);
            }
        } else {
            // Still bound after a failed send or a disconnect: the binding made in onCreate goes too.
            unbindService(mConnection);
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the service sends message 1, then message 8, then the stored device list
            // and the smart alert state, in that order.
            mService = new Messenger(service);
            // We want to monitor the service for as long as we are connected to it.
            sendMsgToService(1);
            sendMsgToService(8);
            observeNutsToBLEService();
            sendUpdateSmartAlertStateMsg();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only clears the Messenger. Sends are dropped until the system reconnects the
            // binding.
            mService = null;
        }
    };

    private void stopNutTrackerService() {
        // Leaves the foreground before stopping, so the notification goes away with the service.
        stopForegroundService();
        stopSelf();
    }

    //    -------------------------------------------------------------------
    //                                database
    //    -------------------------------------------------------------------

    private DatabaseManager databaseManager;

    private DatabaseManager getDatabaseManager() {
        // Built on the application context. A failure leaves the field null.
        if (databaseManager == null) {
            try {
                databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return databaseManager;
    }

    private void subscribeDatabaseCreated() {
        // Once the database reports that it has been created, the ongoing notification is rebuilt
        // from its contents.
        AppDatabase database = getDatabaseManager().getAppDatabase();
        if (database != null) {
            database.getDatabaseCreated().observeForever(isCreated -> {
                if (isCreated) {
                    sendUpdateOngoingNotificationMsg();
                }
            });
        }
    }

    private CentralManager centralManager;

    private CentralManager getCentralManager() {
        // Initialized once, with the application context.
        if (centralManager == null) {
            centralManager = CentralManager.getInstance();
            centralManager.init(NutTrackerApplication.getInstance());
        }
        return centralManager;
    }

    private boolean isBluetoothEnabled() {
        return getCentralManager().isBluetoothEnable();
    }

    //    -------------------------------------------------------------------
    //                                   message
    //    -------------------------------------------------------------------

    private static class IncomingHandler extends Handler {
        /**
         * Holds the service weakly, so queued messages do not keep a destroyed service alive.
         * Messages that arrive after that are dropped.
         */
        private final WeakReference<NutTrackerService> mReference;

        public IncomingHandler(NutTrackerService service) {
            mReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            NutTrackerService service = mReference.get();
            if (service != null) {
                service.handleMessage(msg);
            }
        }
    }

    //    -------------------------------------------------------------------
    //                                   widget
    //    -------------------------------------------------------------------

    private AppWidgetManager appWidgetManager;
    private int[] appWidgetIds;
    private RemoteViews appWidgetRemoteViews;
    private RemoteViews appWidgetLargeRemoteViews;

    private AppWidgetManager getAppWidgetManager() {
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(this);
        }
        return appWidgetManager;
    }

    /**
     * Both layouts are created on first use and reused for every widget of that size. Settings
     * applied for one widget stay on the shared views when the next widget of that size is
     * updated.
     */
    private RemoteViews getAppWidgetRemoteViews(boolean large) {
        if (appWidgetRemoteViews == null) {
            appWidgetRemoteViews = new RemoteViews(getPackageName(), R.layout.widget_device_list);
        }

        if (appWidgetLargeRemoteViews == null) {
            appWidgetLargeRemoteViews = new RemoteViews(getPackageName(), R.layout.widget_device_list_large);
        }
        return large ? appWidgetLargeRemoteViews : appWidgetRemoteViews;
    }

    /**
     * 更新 APPWidget
     */
    private void updateAppWidgetView() {
        // Falls back to ids saved in preferences when no update intent has provided any.
        if (appWidgetIds == null || appWidgetIds.length <= 0) {
            appWidgetIds = PrefUtils.getDeviceAppWidgetIds(this);
        }

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            for (int id : appWidgetIds) {
                AppWidgetProviderInfo deviceWidget = getAppWidgetManager().getAppWidgetInfo(id);
                boolean large = false;
                // A provider whose short class name contains Large uses the large layout; any
                // other, or no info, uses the normal one.
                if (deviceWidget != null && deviceWidget.provider != null) {
                    String provider = deviceWidget.provider.getShortClassName();
                    if (provider != null && provider.contains("Large")) {
                        large = true;
                    }
                }

                // -------- add device click index ---------
                Intent addDeviceIntent = new Intent(this, MainActivity.class);
                addDeviceIntent.setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_ADD_DEVICE");
                addDeviceIntent.putExtra("app_widget_ids", appWidgetIds);
                // Request code 0 with FLAG_UPDATE_CURRENT means one shared PendingIntent, whose
                // extras are replaced by the latest ids.
                PendingIntent addDeviceClick = PendingIntent.getActivity(this, 0, addDeviceIntent, CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
                getAppWidgetRemoteViews(large).setOnClickPendingIntent(R.id.ll_widget_add_device, addDeviceClick);
                showWidgetDeviceGridInfo(large, id);

                try {
                    getAppWidgetManager().updateAppWidget(id, getAppWidgetRemoteViews(large));
                } catch (Exception e) {
                    // nothing to do to avoid app crash
                }

            }
        }
        // Asks each grid adapter to reload so the device states refresh.
        getAppWidgetManager().notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_grid);
    }

    private void showWidgetDeviceGridInfo(boolean large, int appWidgetId) {
        // The remote adapter serves the device grid. When the grid is empty, the add-device view
        // is shown in its place.
        Intent serviceIntent = new Intent(this, large ? WidgetGridLargeService.class : WidgetGridService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds);
        getAppWidgetRemoteViews(large).setRemoteAdapter(R.id.widget_grid, serviceIntent);
        getAppWidgetRemoteViews(large).setEmptyView(R.id.widget_grid, R.id.ll_widget_add_device);

        // Taps on grid items start this service with the find-device action. onStartCommand reads
        // device_id and action_find_device from the intent that arrives.
        Intent serviceTemplateIntent = new Intent(this, NutTrackerService.class);
        serviceTemplateIntent.setAction("com.wellelio.action.appwidget.DEVICE_WIDGET_FIND_DEVICE");
        PendingIntent pendingTemplateIntent = PendingIntent.getService(this, 0, serviceTemplateIntent, CompatibilityUtils.pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
        getAppWidgetRemoteViews(large).setPendingIntentTemplate(R.id.widget_grid, pendingTemplateIntent);

        try {
            getAppWidgetManager().updateAppWidget(appWidgetId, getAppWidgetRemoteViews(large));
        } catch (Exception e) {
            // nothing to do
        }
    }

    private void statsUploadFoundDeviceEvent(String result, int count, String errorMsg) {
        // The event parameters describe location, network and running state at upload time, and
        // count is passed as the event value.
        String locationStatus = GeneralUtil.isLocationEnabled(this) ? "value_on" : "value_off";
        String networkStatus = GeneralUtil.isConnected(this) ? "value_on" : "value_off";
        String runningStatus = isBackgroundRunning ? "value_background" : "value_foreground";
        Map<String, String> map = new HashMap<>();
        map.put("key_result", result);
        map.put("key_location_status", locationStatus);
        map.put("key_network_status", networkStatus);
        map.put("key_running_status", runningStatus);
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getCurrentHour());
        if (!TextUtils.isEmpty(errorMsg)) {
            map.put("key_error_msg", errorMsg);
        }
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_upload_found_device", map, count);
    }

    private void statsFindDeviceEvent(Nut nut) {
        Map<String, String> map = new HashMap<>();
        // The event carries the product id and category, or Null when they are absent.
        map.put("key_device_id", nut != null ? ("" + nut.productId) : "Null");
        map.put("key_device_type", (nut != null && nut.category != null) ? nut.category : "Null");
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getCurrentHour());
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_find_phone", map);
    }

    private void statsDeviceFoundEvent(Nut nut) {
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? ("" + nut.productId) : "Null");
        map.put("key_device_type", (nut != null && nut.category != null) ? nut.category : "Null");
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getCurrentHour());
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_declare_found", map);
    }

    private void statsDeviceConnectEvent(String result, Nut nut, String reconnectAlert, long deviceScannedTime) {
        // The duration event is logged only when the scan time lies within the last 60,000 ms. A
        // scan time of 0 gives a much larger interval, so it is skipped.
        long connectedTimestamp = CalendarUtils.getTimestampInMillis();
        Map<String, String> map = new HashMap<>();
        map.put("key_result", result);
        map.put("key_device_id", nut != null ? ("" + nut.productId) : "Null");
        map.put("key_device_type", (nut != null && nut.category != null) ? nut.category : "Null");
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getCurrentHour());
        map.put("key_connect_alert", reconnectAlert);
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_connect", map);
        long interval = connectedTimestamp - deviceScannedTime;
        if (interval > 0 && interval <= 60 * 1000) {
            NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_connect_duration",
                    map, deviceScannedTime, connectedTimestamp);
        }
    }

    private void statsDeviceDisconnectEvent(Nut nut, String disconnectAlert, long deviceConnectedTime) {
        // Duration is logged only for a known connect time within the last 7 days (604,800,000
        // ms).
        long disconnectTimestamp = CalendarUtils.getTimestampInMillis();
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? ("" + nut.productId) : "Null");
        map.put("key_device_type", (nut != null && nut.category != null) ? nut.category : "Null");
        map.put("key_hour_period", NutTrackerApplication.getInstance().getStatsApi().getCurrentHour());
        map.put("key_disconnect_alert", disconnectAlert);
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_disconnect", map);

        long interval = disconnectTimestamp - deviceConnectedTime;
        if (deviceConnectedTime > 0 && interval > 0 && interval <= 7 * 24 * 60 * 60 * 1000) {
            NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_disconnect_duration",
                    map, deviceConnectedTime, disconnectTimestamp);
        }
    }

    private void showNutStateMessage(int type, int id, Nut nut) {
        // Maps the type to its text: 1 reconnect, 4 lost and reconnected, 5 low battery, 6 call
        // phone, 2 and 9 disconnect, 7 disconnect in region, 8 found by others. Types 5 and 8 use
        // a plain notification. Types 2, 9 and 7 repeat when the device's repeat remind is 1.
        String content = "";
        // true: 使用普通通知
        boolean background = false;
        boolean repeat = false;
        switch (type) {
            case 1:
                content = getString(R.string.nut_state_reconnect, nut.name);
                break;
            case 4:
                content = getString(R.string.nut_state_lost_reconnect, nut.name);
                break;
            case 5:
                content = getString(R.string.nut_state_low_battery, nut.name);
                background = true;
                break;
            case 6:
                content = getString(R.string.nut_state_call_phone, nut.name);
                break;
            case 2:
            case 9:
                repeat = nut.disconnectRepeatRemind == 1;
                content = getString(R.string.nut_state_disconnect, nut.name);
                break;
            case 8:
                content = getString(R.string.nut_state_other_found, nut.name);
                background = true;
                break;
            case 7:
                repeat = nut.disconnectRepeatRemind == 1;
                content = getString(R.string.dmsg_disconn_in_region, nut.name);
                break;
        }
        // In the background a notification is shown; in the foreground a dialog. An unknown type
        // has empty content and shows no notification, though the dialog path still opens.
        if (NutTrackerApplication.isBackground()) {
            String title = getString(R.string.notification_nut_title);
            if (type == 9) {
                title = getString(R.string.notification_smart_alert_title);
            }
            if (!TextUtils.isEmpty(content)) {
                if (background) {
                    showDefaultNotify(id, title, content);
                } else if (repeat) {
                    showAlertDismissedNotify(id, title, content);
                    // For a repeating alert, the notification is shown in its dismissable form and
                    // the repeating phone alert starts.
                    setRepeatPhoneAlert(nut);
                } else {
                    showAlertNotify(id, title, content);
                }
            }
        } else {
            gotoShowDialog(type, nut);
        }
    }

    //    --------------------------------------------------------------------------------------
    //                                     Notification
    //    -------------------------------------------------------------------------------------

    private NutNotificationManager defaultNotification;
    private AlertNotificationManager alertNotification;

    /**
     * Created lazily. A failed constructor leaves it null, and the show and cancel helpers then do
     * nothing.
     */
    private AlertNotificationManager getAlertNotification() {
        if (alertNotification == null) {
            try {
                alertNotification = new AlertNotificationManager(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return alertNotification;
    }

    private void showAlertNotify(int id, String title, String content) {
        AlertNotificationManager manager = getAlertNotification();
        if (manager != null) {
            manager.showAlert(id, title, content);
        }
    }

    private void showAlertDismissedNotify(int id, String title, String content) {
        AlertNotificationManager manager = getAlertNotification();
        if (manager != null) {
            manager.showDismissedNotification(id, title, content);
        }
    }

    private void cancelAlertNotify(int id) {
        AlertNotificationManager manager = getAlertNotification();
        if (manager != null) {
            manager.cancelNotification(id);
        }
    }

    private NutNotificationManager getDefaultNotification() {
        if (defaultNotification == null) {
            try {
                defaultNotification = new NutNotificationManager(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defaultNotification;
    }

    /**
     * Plain notification with the given id; the same id can be passed to cancelDefaultNotify
     * later.
     */
    private void showDefaultNotify(int id, String title, String content) {
        NutNotificationManager manager = getDefaultNotification();
        if (manager != null) {
            manager.showDefault(id, title, content);
        }
    }

    private void cancelDefaultNotify(int id) {
        NutNotificationManager manager = getDefaultNotification();
        if (manager != null) {
            manager.cancelNotification(id);
        }
    }

    //    --------------------------------------------------------------------------------------
    //                                        Dialog
    //    -------------------------------------------------------------------------------------

    private void gotoShowDialog(int type, Nut nut) {
        // No dialog is shown while the firmware update screen is on top.
        if ("DfuActivity".equals(NutTrackerApplication.getInstance().getTopActivity())) {
            return;
        }
        Intent intent = new Intent(this, DialogContainerActivity.class);
        // NEW_TASK is required to start an activity from a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("nut", nut);
        intent.putExtra("type", type);
        ActivityCompat.startActivity(this, intent, null);
    }

    //    --------------------------------------------------------------------------------------
    //                                          Thread
    //    -------------------------------------------------------------------------------------
    private ExecutorService executorService;

    private ExecutorService getExecutorService() {
        if (executorService == null) {
            // Three threads shared by member, sync and database tasks submitted through
            // submitTaskRunner.
            executorService = Executors.newFixedThreadPool(3);
        }
        return executorService;
    }

    private void submitTaskRunner(Runnable r) {
        getExecutorService().submit(r);
    }


    private ScheduledExecutorService scheduledExecutorService;

    private ScheduledExecutorService getSchedExecService() {
        if (scheduledExecutorService == null) {
            // A single thread runs both the repeating alert and the task that cancels it.
            scheduledExecutorService = Executors.newScheduledThreadPool(1);
        }
        return scheduledExecutorService;
    }

    private ScheduledFuture scheduledPhoneAlert;
    private ScheduledFuture scheduledAlertCancel;

    private void setRepeatPhoneAlert(Nut nut) {
        // Any running repeat is cancelled first, so only one device repeats at a time.
        cancelRepeatPhoneAlert();
        PhoneAlertRunnable phoneAlertRunnable = new PhoneAlertRunnable(nut);
        // 每隔60秒重复一次手机提醒
        scheduledPhoneAlert = getSchedExecService()
                .scheduleAtFixedRate(phoneAlertRunnable, 60L,
                        60L, TimeUnit.SECONDS);

        // Stop after 4 times
        scheduledAlertCancel = getSchedExecService().schedule(new Runnable() {
            @Override
            public void run() {
                // Runs 240 seconds after the start and stops the 60-second repeat.
                scheduledPhoneAlert.cancel(true);
            }
        }, 240L, TimeUnit.SECONDS);
    }

    private void cancelRepeatPhoneAlert() {
        // Both futures are cancelled with interruption, and the fields keep the cancelled futures.
        if (scheduledPhoneAlert != null) {
            scheduledPhoneAlert.cancel(true);
        }
        if (scheduledAlertCancel != null) {
            scheduledAlertCancel.cancel(true);
        }
    }

    private class PhoneAlertRunnable implements Runnable {
        private final Nut mNut;

        public PhoneAlertRunnable(Nut nut) {
            this.mNut = nut;
        }

        @Override
        public void run() {
            if (mNut != null) {
                // Re-reads the device on every run, and stops the repeat once the device is gone
                // from the database. Playback uses the captured nut's ringtone and remind time.
                Nut nut = getDatabaseManager().queryNutByDeviceId(mNut.bleDeviceId);
                if (nut == null) {
                    // The device has been unbound and needs to turn off the alarm
                    cancelRepeatPhoneAlert();
                } else {
                    boolean playSilent = MyUserManager.getInstance().isPhoneAlertSilentOpen();
                    playPhoneAlert(0, mNut.disconnectRingtone, mNut.remindTime, playSilent);
                    Timber.d("repeatAlertDisconnect:%s", mNut.name);
                    logBleLog("RepeatAlert:%s", mNut.getMacAddress());
                }
            }
        }
    }

    //    -------------------------------------------------------------------
    //                                   Worker
    //    -------------------------------------------------------------------
    private OneTimeWorkRequest watchdogWorker;
    private PeriodicWorkRequest bgRescanWorker;

    /**
     * One-time watchdog that runs 1,500,000 ms (25 minutes) after it is enqueued.
     */
    private OneTimeWorkRequest createWatchdogWorker() {
        return new OneTimeWorkRequest.Builder(WatchdogWorker.class)
                .setInitialDelay(1500000L, TimeUnit.MILLISECONDS)
                .build();
    }

    private void enqueueWatchdogWorker() {
        // Finder builds skip the watchdog.
        if (TargetUtils.isEnableFinderFeature()) {
            return;
        }
        if (watchdogWorker == null) {
            watchdogWorker = createWatchdogWorker();
        }
        // Unique work with REPLACE, so each enqueue restarts the 25-minute delay and frequent
        // rescan broadcasts keep pushing it back.
        WorkManager.getInstance(this)
                .enqueueUniqueWork("WORKER_NAME_WATCHDOG", ExistingWorkPolicy.REPLACE, watchdogWorker);
    }

    private PeriodicWorkRequest createBgRescanWorker() {
        // Periodic rescan every 900,000 ms, that is 15 minutes.
        return new PeriodicWorkRequest.Builder(ScanRestartWorker.class, 900000L, TimeUnit.MILLISECONDS).build();
    }

    private void enqueueBgRescanWorker() {
        if (bgRescanWorker == null) {
            bgRescanWorker = createBgRescanWorker();
        }
        // REPLACE swaps any existing periodic rescan for this request.
        WorkManager.getInstance(this)
                .enqueueUniquePeriodicWork("WORKER_NAME_SCAN_RESTART",
                        ExistingPeriodicWorkPolicy.REPLACE, bgRescanWorker);
    }

    private void cancelBgRescanWorker() {
        // Only cancels a request created by this instance. Work left from an earlier process is
        // removed by cancelAllWorker.
        if (bgRescanWorker != null) {
            WorkManager.getInstance(this).cancelWorkById(bgRescanWorker.getId());
            bgRescanWorker = null;
        }
    }

    private void setBackgroundScanWorker() {
        if (TargetUtils.isEnableFinderFeature()) {
            return;
        }

        // The periodic rescan is scheduled only when some device is in alert mode.
        getDatabaseManager().loadLocalNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nuts) {
                if (nuts != null && !nuts.isEmpty()) {
                    boolean needBgWorker = false;
                    for (Nut nut : nuts) {
                        if (nut.isAlertMode()) {
                            needBgWorker = true;
                        }
                    }
                    if (needBgWorker) {
                        enqueueBgRescanWorker();
                    }
                }
            }

            @Override
            public void onDataNotAvailable() {
                // nothing to do
            }
        });
    }

    private void cancelAllWorker() {
        // Cancels every WorkManager job of the app, including the watchdog and the rescan.
        WorkManager.getInstance(this).cancelAllWork();
    }

    //    --------------------------------------------------------------------------------------------------
    //                                            Upload File
    //    -------------------------------------------------------------------------------------------------

    private Observable<String> createUploadFileRequest(String userId, String fileType, String filePath) {
        // Sends the file as a multipart part named file, under its own name.
        File file = new File(filePath);
        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part fileBodyParts = MultipartBody.Part.createFormData("file", file.getName(), fileBody);
        return AppRetrofit.getUploadFileApi().uploadFile(userId, fileType, fileBodyParts);
    }

    private OSSFederationToken getOSSFederationToken(JSONObject json) {
        if (json != null) {
            // optString turns missing fields into empty strings.
            String accessKeyId = json.optString("accessKeyId");
            String accessKeySecret = json.optString("accessKeySecret");
            String token = json.optString("token");
            String expireTime = json.optString("expireTime");
            return new OSSFederationToken(accessKeyId, accessKeySecret, token, expireTime);
        } else {
            return null;
        }
    }

    private OSS getOSSClient(String endPoint, OSSFederationToken federationToken) {
        OSS client = null;
        // Returns null unless both an endpoint and a token exist; the client authenticates with
        // the temporary token credentials.
        if (!TextUtils.isEmpty(endPoint) && federationToken != null) {
            OSSStsTokenCredentialProvider ossCredentialProvider = new OSSStsTokenCredentialProvider(federationToken);
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // connection timeout 15 seconds
            conf.setSocketTimeout(15 * 1000); // socket timeout 15 seconds
            conf.setMaxConcurrentRequest(5); // maximum number of concurrent requests
            conf.setMaxErrorRetry(2); // retry count
            client = new OSSClient(NutTrackerService.this, endPoint, ossCredentialProvider, conf);
        }
        return client;
    }

    private void uploadFileToOSS(String fileType, String fileName, OSSPutCallback callback) {
        File file = new File(fileName);
        AppRetrofit.getUploadFileApi().getSecurityToken("nut-app", fileType).enqueue(new ResultCallback() {
            @Override
            public boolean handleTokenExpired() {
                return false;
            }

            @Override
            public void onResult(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    JSONObject responseData = json.getJSONObject("data");
                    // An empty token skips the upload.
                    if (!TextUtils.isEmpty(responseData.optString("token"))) {
                        String bucket = responseData.optString("bucket");
                        String endPoint = responseData.optString("endPoint");
                        String fileHost = responseData.optString("bucketAccessDomain");
                        String uuid = MyUserManager.getInstance().getUser().uuid;
                        String ossObject = String.format("%s/%s/%s/%s", "nut-app", uuid, fileType, file.getName());
                        PutObjectRequest put = new PutObjectRequest(bucket, ossObject, file.getAbsolutePath());
                        // initial agent Client
                        OSS ossClient = getOSSClient(endPoint, getOSSFederationToken(responseData));

                        if (ossClient != null) {
                            ossClient.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                                @Override
                                public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                                    if (callback != null) {
                                        callback.onResult(String.format("%s/%s", fileHost, ossObject));
                                    }
                                }

                                @Override
                                public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {

                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    //    --------------------------------------------------------------------------------------------------
    //                                            account
    //    -------------------------------------------------------------------------------------------------

    /**
     * 同步用户信息
     */
    private void syncUserInfoToServer() {
        // Sends the user's profile. Only after the server accepts it is a pending avatar uploaded,
        // and the remote URL is then saved into the user.
        final User user = MyUserManager.getInstance().getUser();
        if (user == null) return;
        ModifyUserRequestBody requestBody = ModifyUserRequestBody.createModifyUserRequestBody(user);
        AppRetrofit.getAccountApi().modifyUser(requestBody).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                if (AppRetrofit.isApiReturnSuccess(response)) {
                    if (user.needUploadAvatar()) {
                        uploadFileToOSS("AVATAR", user.avatarUrl, new OSSPutCallback() {
                            @Override
                            public void onResult(String url) {
                                if (!TextUtils.isEmpty(url)) {
                                    user.avatarUrl = url;
                                    MyUserManager.getInstance().setUser(user);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    //    -------------------------------------------------------------------
    //                           SYNC NUT INFORMATION
    //    -------------------------------------------------------------------

    /**
     * 同步Nut信息
     */
    private void syncNutInfoToServer() {
        // Iterates over devices whose sync state is pending.
        getDatabaseManager().loadNeedSyncNuts(new NutListDBCallback() {
            @Override
            public void onNutListLoaded(List<Nut> nutList) {
                if (nutList != null && nutList.size() > 0) {
                    for (Nut nut : nutList) {
                        // The delete state is sent as a delete; any other state is sent as an upload.
                        if (nut.syncServerState == Nut.SYNC_STATE_DELETE) {
                            deleteNutFromServer(nut);
                        } else {
                            if (TextUtils.isEmpty(nut.tagId)) {
                                // A device without a tagId gets the user uuid plus _ plus a random
                                // UUID, and the user's device password; both are saved locally
                                // before the upload.
                                User user = MyUserManager.getInstance().getUser();
                                if (user != null) {
                                    nut.tagId = user.uuid + "_" + UUID.randomUUID();
                                    nut.setDevicePassword(user.devicePwMsb, user.devicePwLsb);
                                    getDatabaseManager().updateNutToDB(nut);
                                }
                            }
                            updateNutToServer(nut);
                        }
                    }
                }
            }

            @Override
            public void onDataNotAvailable() {
                // nothing to do
            }
        });
    }

    /**
     * 根据Nut同步状态(绑定/更新)调用服务接口
     */
    private void updateNutToServer(final Nut nut) {
        if (nut == null) {
            Timber.e("update nut info data is null.");
            return;
        }

        String urlVersion = "v3";
        String urlAction = "update";
        // The bind state goes to the v2 bind endpoint; all other states go to v3 update.
        if (nut.syncServerState == Nut.SYNC_STATE_BIND) {
            urlVersion = "v2";
            urlAction = "bind";
        }
        // Converts the local status to the server form before the request body is built.
        nut.convertToServerStatus();

        Observable<String> btObservable = AppRetrofit.getNutApi().bindNut(urlVersion, urlAction, new UpdateNutRequestBody(nut));
        btObservable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(String response) {
                        if (AppRetrofit.isApiReturnSuccess(response)) {
                            // A new binding takes its uuid from the nut object in the response.
                            if (TextUtils.isEmpty(nut.uuid)) {
                                //get nut uuid to send group for bind nut
                                JSONObject jsonObject = AppRetrofit.parseResponseToJson(response);
                                if (jsonObject != null) {
                                    Nut retrieveNut = GsonHelper.getClassFromJsonString(jsonObject.optString("nut"), Nut.class);
                                    if (retrieveNut != null && !TextUtils.isEmpty(retrieveNut.uuid)) {
                                        nut.uuid = retrieveNut.uuid;
                                    }
                                }
                            }

                            // 更新设备之后调用上传图片接口
                            if (nut.needUploadAvatar()) {
                                // The device stays in update state while the picture uploads, so a
                                // device whose picture did not finish is picked up again by the
                                // next sync. The success state is set only once the URL is saved.
                                nut.setSyncStateUpdate();
                                getDatabaseManager().updateNutToDB(nut);
                                uploadFileToOSS("ARTICLE_IMG", nut.picUrl, new OSSPutCallback() {
                                    @Override
                                    public void onResult(String url) {
                                        if (!TextUtils.isEmpty(url)) {
                                            nut.picUrl = url;
                                            nut.setSyncStateSuccess();
                                            getDatabaseManager().updateNutToDB(nut);
                                        }
                                    }
                                });
                            } else { // 不需要继续上传图片进行下一步
                                nut.setSyncStateSuccess();
                                getDatabaseManager().updateNutToDB(nut);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * NUT 删除
     *
     * @param nut 数据(包含TagID信息)
     */
    private void deleteNutFromServer(final Nut nut) {
        if (nut == null) {
            Timber.e("delete nut info data is null.");
            return;
        }
        AppRetrofit.getNutApi().deleteNut(AppRetrofit.
                createSingleRequestBody("tagId", nut.tagId)).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                // Any response removes the local row. Errors remove it only for code 304.
                getDatabaseManager().deleteNutFromDB(nut);
            }

            @Override
            public void onError(ApiError error) {
                if (error.errorCode == 304) {
                    getDatabaseManager().deleteNutFromDB(nut);
                }
            }
        });
    }

    private void fetchNutListFromServerWhenLoginFinish() {
        AppRetrofit.getNutApi().getNuts()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(String response) {
                        // Own devices get find-phone on and owner defaults, and shared ones get
                        // non-owner defaults. Devices the server marks as losing convert their
                        // status, and finder builds convert settings before the whole list is
                        // inserted.
                        if (preParseResult(response)) {
                            JSONObject json = AppRetrofit.parseResponseToJson(response);
                            ArrayList<Nut> nutList = new ArrayList<>();
                            if (json != null) {
                                List<Nut> ownNuts = GsonHelper.getNutListFromJsonString(json.optString("nutsOwn"));
                                List<Nut> subNuts = GsonHelper.getNutListFromJsonString(json.optString("nutsSub"));
                                if (ownNuts != null && !ownNuts.isEmpty()) {
                                    for (Nut nut : ownNuts) {
                                        nut.findPhone = 1;
                                        nut.initDefaultInfo(true);
                                    }
                                    nutList.addAll(ownNuts);
                                }
                                if (subNuts != null && !subNuts.isEmpty()) {
                                    for (Nut nut : subNuts) {
                                        nut.initDefaultInfo(false);
                                    }
                                    nutList.addAll(subNuts);
                                }
                            }

                            //更新状态及设置信息
                            for (Nut nut : nutList) {
                                if (nut.strStatus.equals(Nut.SERVER_STATUS_LOSING)) {
                                    nut.convertStatusFromServer();
                                }
                                if (TargetUtils.isEnableFinderFeature()) {
                                    nut.convertToFindThingSettings();
                                }
                            }

                            getDatabaseManager().insertNutsToDB(nutList);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {
                        // sync.nut.finish is sent from onComplete, which RxJava does not call
                        // after onError.
                        LocalBroadcastManager.getInstance(NutTrackerService.this).
                                sendBroadcast(new Intent("com.wellelio.action.sync.nut.finish"));
                    }
                });
    }

    /**
     * 服务启动时从服务器同步数据
     */
    private void fetchDataFromServer() {
        //本地产品数据为空时从assets读取
        if (ProductDataHelper.getInstance().isEmpty()) {
            // Seeds the products from the bundled asset when none are loaded.
            parseProductInfo4Json();
        }
        // don't get data from server when not login
        User user = MyUserManager.getInstance().getUser();
        if (user == null || TextUtils.isEmpty(user.accessToken)) {
            return;
        }

        String params = "Basic " + user.accessToken;
        // The calls are chained: user, then products since the saved version, then devices, then a
        // stream of products needing firmware. A failed step passes its response on unchanged, and
        // the later steps skip their parsing.
        AppRetrofit.getAuthLoginApi().getUser(params)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String s) {
                        if (preParseResult(s)) {
                            parseUserData(AppRetrofit.parseResponseToJson(s));
                            HashMap<String, String> map = AppRetrofit.createSingleRequestBody("lastVersion",
                                    String.valueOf(PrefUtils.getProductVersion(NutTrackerService.this)));
                            return AppRetrofit.getAccountApi().getDevices(map);
                        }
                        return Observable.just(s);
                    }
                })
                .flatMap(new Function<String, Observable<String>>() {
                    @Override
                    public Observable<String> apply(String productJson) {
                        if (preParseResult(productJson)) {
                            parseProductInfoData(productJson);
                            return AppRetrofit.getNutApi().getNuts();
                        } else {
                            return Observable.just(productJson);
                        }
                    }
                })
                .flatMap(new Function<String, Observable<Product>>() {
                    @Override
                    public Observable<Product> apply(String nutJson) {
                        if (preParseResult(nutJson)) {
                            parseNutData(AppRetrofit.parseResponseToJson(nutJson));
                        }
                        return Observable.create(new ObservableOnSubscribe<Product>() {
                            @Override
                            public void subscribe(ObservableEmitter<Product> emitter) {
                                final List<Product> allProducts = new ArrayList<>();
                                List<Nut> nutList = getDatabaseManager().loadNuts();
                                if (nutList != null && !nutList.isEmpty()) {
                                    boolean isMQTTClean = PrefUtils.getMQTTClean(NutTrackerService.this);
                                    for (Nut nut : nutList) {
                                        boolean needUpdateFoundData = false;
                                        if (nut.nutStatus == Nut.STATUS_LOST) {
                                            needUpdateFoundData = true;
                                        }

                                        // Lost devices fetch up to 50 found records when
                                        // MQTT clean is set. Otherwise, a device without a new
                                        // found location fetches 1.
                                        if (isMQTTClean && needUpdateFoundData) {
                                            fetchFoundLocation(nut.bleDeviceId, 50);
                                        } else if (!nut.isNewFoundLocation) {
                                            fetchFoundLocation(nut.bleDeviceId, 1);
                                        }

                                        if (nut.isDfuEnabled()) {
                                            Product product = ProductDataHelper.getInstance().getProductById(nut.productId);
                                            if (product.firmware != null) {
                                                try {
                                                    // Versions are compared as integers, so 12 against
                                                    // 11 queues a download. A non-numeric version skips
                                                    // the device.
                                                    int newFirmwareVersion = Integer.parseInt(product.firmware.firmwareVersion);
                                                    int firmwareVersion = Integer.parseInt(nut.firmware);
                                                    if (newFirmwareVersion > firmwareVersion) {
                                                        allProducts.add(product);
                                                    }
                                                } catch (NumberFormatException e) {
                                                    Timber.i(e, "format firmware version exception");
                                                }
                                            }
                                        }
                                    }
                                }

                                for (Product product : allProducts) {
                                    emitter.onNext(product);
                                }
                                emitter.onComplete();
                            }
                        });
                    }
                })
                .subscribe(new Observer<Product>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(Product product) {
                        // Each product emitted triggers one firmware check or download.
                        reqDownloadFirmware(product.productId, product.firmware);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * @param response get json data by remote
     */
    private void parseProductInfoData(String response) {
        // The version is saved before the items are read, even when data is missing.
        if (AppRetrofit.isApiReturnSuccess(response)) {
            JSONObject json = AppRetrofit.parseResponseToJson(response);
            if (json != null) {
                int lastVersion = json.optInt("lastVersion");
                // 记录产品版本号
                PrefUtils.saveProductVersion(NutTrackerService.this, lastVersion);

                JSONObject dataObject = json.optJSONObject("data");
                if (dataObject == null) {
                    return;
                }
                List<Product> productArrayList = GsonHelper.getProductListFromJsonString(dataObject.optString("items"));
                if (productArrayList != null && productArrayList.size() > 0) {
                    ProductDataHelper.getInstance().updateLocalProduct(productArrayList);
                }
            }
        }
    }

    private boolean preParseResult(String response) {
        // A failed response is handed to handleApiError before false is returned.
        boolean result = AppRetrofit.isApiReturnSuccess(response);
        if (!result) {
            AppRetrofit.handleApiError(response, true);
        }
        return result;
    }

    /**
     * 将服务器数据解析更新本地
     */
    private void parseNutData(JSONObject jsonData) {
        if (jsonData == null) {
            Timber.e("parse nut data is null.");
            return;
        }

        //解析结果返回
        List<Nut> ownNuts = GsonHelper.getNutListFromJsonString(jsonData.optString("nutsOwn"));
        List<Nut> subNuts = GsonHelper.getNutListFromJsonString(jsonData.optString("nutsSub"));
        if (ownNuts != null && !ownNuts.isEmpty()) {
            for (Nut nut : ownNuts) {
                // Local devices are merged: shared users always, position only when the server's
                // is newer, uuid only when the local one is empty, and status only for losing.
                Nut localNut = getDatabaseManager().queryNutByDeviceId(nut.bleDeviceId);
                if (localNut != null) {
                    localNut.updateSharedUsers(nut.sharedUsers);
                    if (localNut.positionRecord == null || localNut.positionRecord.createTime < nut.positionRecord.createTime) {
                        localNut.positionRecord = nut.positionRecord;
                    }
                    if (TextUtils.isEmpty(localNut.uuid)) {
                        localNut.uuid = nut.uuid;
                    }

                    //根据服务器状态更新
                    if (nut.strStatus.equals(Nut.SERVER_STATUS_LOSING)) {
                        localNut.strStatus = nut.strStatus;
                        localNut.convertStatusFromServer();
                    }
                    if (nut.findPhone != localNut.findPhone) {
                        localNut.findPhone = nut.findPhone;
                    }

                    if (TargetUtils.isEnableFinderFeature()) {
                        localNut.convertToFindThingSettings();
                    }
                    // Without a valid alert period, the first period from the config is used;
                    // failing that, 7:00 to 22:00 (25,200 to 79,200 seconds).
                    if (!localNut.isValidDeviceAlertPeriod()) {
                        NutConfig config = nut.currentConfig();
                        if (config != null && config.isValidDeviceAlertPeriod()) {
                            localNut.deviceAlertPeriodStart = config.deviceAlertPeriod.get(0).get(0);
                            localNut.deviceAlertPeriodEnd = config.deviceAlertPeriod.get(0).get(1);
                        } else {
                            localNut.deviceAlertPeriodStart = 7 * 3600;
                            localNut.deviceAlertPeriodEnd = 22 * 3600;
                        }
                    }
                    getDatabaseManager().updateNutToDB(localNut);
                } else {
                    // Devices not stored yet get server status conversion and initial mode
                    // settings.
                    nut.convertStatusFromServer();
                    if (TargetUtils.isEnableFinderFeature()) {
                        nut.convertToFindThingSettings();
                    }
                    nut.initModeSetting();
                    getDatabaseManager().updateNutToDB(nut);
                }
            }
        }

        if (subNuts != null && !subNuts.isEmpty()) {
            for (Nut nut : subNuts) {
                // Shared devices are inserted with isMine set to false.
                nut.isMine = false;
                getDatabaseManager().insertNutToDB(nut);
            }
        }
    }

    /**
     * 本地更新user 对应信息
     */
    private void parseUserData(JSONObject jsonData) {
        if (jsonData == null) {
            Timber.e("parse user data is null.");
            return;
        }
        User newUser = GsonHelper.getClassFromJsonString(jsonData.optString("user"), User.class);
        if (newUser != null) {
            User user = MyUserManager.getInstance().getUser();
            // Only the unread message count is copied from the server user.
            user.unreadMessageCount = newUser.unreadMessageCount;
            MyUserManager.getInstance().setUser(user);
        }
    }

    /**
     * Read local json file (从 assets/productIdList.json 读取 json 文件)
     */
    private void parseProductInfo4Json() {
        // Reads the whole asset into one string. The reader is closed in finally, which also
        // closes the stream.
        InputStream is = null;
        BufferedReader br = null;
        try {
            is = this.getAssets().open("productIdList.json");
            br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line;
            StringBuilder builder = new StringBuilder();

            while ((line = br.readLine()) != null) {
                builder.append(line).append('\n');
            }
            String jsonRawString = builder.toString();
            JSONObject json = new JSONObject(jsonRawString);

            int lastVersion = json.optInt("lastVersion");
            Timber.d("insert local product, lastVersion=%d", lastVersion);
            // 记录产品版本号
            PrefUtils.saveProductVersion(NutTrackerService.this, lastVersion);

            JSONObject dataObject = json.optJSONObject("data");
            if (dataObject != null) {
                String productRawString = dataObject.optString("items");
                if (!TextUtils.isEmpty(productRawString)) {
                    List<Product> productArrayList = GsonHelper.getProductListFromJsonString(productRawString);
                    if (productArrayList != null && productArrayList.size() > 0) {
                        ProductDataHelper.getInstance().updateLocalProduct(productArrayList);
                    }
                }
            }

        } catch (JSONException | IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------
    //                             Retrofit Download Firmware
    //--------------------------------------------------------------------------------------

    /**
     * 下载完成后更新产品固件信息
     */
    private void reqDownloadFirmware(final int productId, final Firmware firmware) {
        // The local file name is the last path segment of the download URL. Example: a URL ending
        // in fw/app_12.zip becomes <firmware dir>/app_12.zip.
        final String outputFilename = FileUtils.getFirmwareFileDir(this) + "/" + Uri.parse(firmware.downloadUrl).getLastPathSegment();
        File firmwareFile = new File(outputFilename);
        if (firmwareFile.exists()) {
            firmware.localPath = outputFilename;
            ProductDataHelper.getInstance().updateFirmwareOfProduct(productId, firmware);
        } else { // 仅在本地文件不存在时执行下载
            // A download sets the show-DFU-dialog flag. An existing file only has its path
            // recorded.
            PrefUtils.setShowDfuDialog(this, true);
            new DownloadFirmwareAsyncTask() {
                @Override
                protected void onPostExecute(String filename) {
                    super.onPostExecute(filename);
                    File downloadedFile = new File(filename);
                    // The path is recorded only if the file exists after the task finishes.
                    if (downloadedFile.exists()) {
                        firmware.localPath = filename;
                        ProductDataHelper.getInstance().updateFirmwareOfProduct(productId, firmware);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, firmware.downloadUrl, outputFilename);
        }
    }

    //--------------------------------------------------------------------------------------
    //                                      Group
    //--------------------------------------------------------------------------------------

    private void requestCreateGroupList() {
        // Creates a group with the default name. The response is parsed the same way as a list
        // fetch.
        String groupName = getString(R.string.user_group_default_name);
        GroupCreateRequestBody requestBody = new GroupCreateRequestBody(groupName, "");
        AppRetrofit.getGroupMemberApi().createGroup(requestBody)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String response) {
                        if (AppRetrofit.isApiReturnSuccess(response)) {
                            parseGroupList(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void fetchGroupListFromServer() {
        AppRetrofit.getGroupMemberApi().getGroupList()
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String response) {
                        if (AppRetrofit.isApiReturnSuccess(response)) {
                            parseGroupList(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * 更新Group列表
     * 1.确定是否存在组列表，若存在则更新列表
     * 2.若不存在，则提取组码，若有效则保存组码，否则发送开启成员功能广播
     */
    private void parseGroupList(String response) {
        // A data array replaces all groups. When data is not an array, getJSONArray throws and
        // data is read as a group code string. A code longer than 5 characters is stored as a
        // default-named group; a shorter or empty one enables the member feature.
        JSONObject json = AppRetrofit.parseResponseToJson(response);
        if (json != null) {
            JSONArray data = null;
            try {
                data = json.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (data != null && data.length() > 0) {
                // 更新组列表数据
                getDatabaseManager().deleteAllGroups();
                List<Group> groups = GsonHelper.getGroupListFromJsonString(json.optString("data"));
                getDatabaseManager().insertGroups(groups);
            } else {
                String groupCode = json.optString("data");
                if (!TextUtils.isEmpty(groupCode) && groupCode.length() > 5) {
                    // 更新组码数据
                    Group group = new Group();
                    group.groupCode = groupCode;
                    group.name = getString(R.string.user_group_default_name);
                    getDatabaseManager().insertGroup(group);
                } else {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                            new Intent("com.wellelio.action.enable.member.feature"));
                }
            }
        }

    }

    //--------------------------------------------------------------------------------------
    //                                      Member
    //--------------------------------------------------------------------------------------

    private void fetchMemberFromServer(String groupCode) {
        // The result is handled on the main thread, and parsing hands the member work to the
        // executor.
        AppRetrofit.getGroupMemberApi().getMemberList(groupCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String response) {
                        if (AppRetrofit.isApiReturnSuccess(response)) {
                            parseMemberList(response);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void updateMyselfMember(MemberDevice deviceStatus, MemberLocation memberLocation) {
        // Runs on the executor, and writes only when a new status or location was given.
        submitTaskRunner(() -> {
            Member myself = getDatabaseManager().retrieveMyselfMember();
            if (myself != null) {
                boolean needUpdate = false;
                if (deviceStatus != null) {
                    myself.deviceStatus = deviceStatus;
                    needUpdate = true;
                }
                if (memberLocation != null) {
                    myself.deviceLocation = memberLocation;
                    needUpdate = true;
                }
                if (needUpdate) {
                    List<Member> members = new ArrayList<>();
                    members.add(myself);
                    getDatabaseManager().insertMembers(members);
                }
            }
        });
    }

    private void bindMemberDeviceStatus(boolean uploadMemberLocation) {
        String className = "";
        // Collects this phone's device status with an empty class name and binds it to the member
        // account.
        MemberDevice deviceStatus = new MemberDevice().getCurrentStatus(NutTrackerService.this, className);
        MemberDeviceRequestBody requestBody = new MemberDeviceRequestBody(deviceStatus);
        AppRetrofit.getGroupMemberApi().bindAndUpdateDevice(requestBody).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                if (AppRetrofit.isApiReturnSuccess(response)) {
                    Timber.i("Sync Member Status success");
                    // When requested, the new status is saved to the local self member, and this
                    // phone's location is uploaded with isBinding true, which then reloads the
                    // members.
                    if (uploadMemberLocation) {
                        updateMyselfMember(deviceStatus, null);
                        uploadMyselfMemberLocation(true,
                                NutTrackerApplication.getInstance().getLatestPosition());
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                Timber.e("Sync Member Status fail, error %s", error.toString());
            }
        });
    }

    /**
     * 上传用户Location,并将当前Member的Location也更新
     * isBinding为true,绑定组完成时需要加载第一个组码加载组成员
     */
    private void uploadMyselfMemberLocation(boolean isBinding, Position latestPosition) {
        // Skips when there is no position, no login, or lost-and-found is disabled. It also skips
        // when the phone's device id is empty.
        if (latestPosition == null || !MyUserManager.getInstance().isLogin()
                || TargetUtils.isDisableLostAndFoundFeature()) {
            Timber.e("Sync Member Location fail, position is null.");
            return;
        }
        String deviceId = GeneralUtil.getDeviceId(NutTrackerService.this);
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        MemberLocationRequestBody requestBody = new MemberLocationRequestBody(deviceId, latestPosition);
        List<MemberLocationRequestBody> requestList = new ArrayList<>();
        requestList.add(requestBody);
        AppRetrofit.getGroupMemberApi().uploadLocation(requestList).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                if (AppRetrofit.isApiReturnSuccess(response)) {
                    Timber.i("Sync Myself Member Location success");
                    User myself = MyUserManager.getInstance().getUser();
                    if (myself != null && !TextUtils.isEmpty(myself.uuid)) {
                        // On success the location is stored as a member location, on the self
                        // member, and in preferences keyed by device id.
                        MemberLocation memberLocation = new MemberLocation(myself.uuid, deviceId, latestPosition);
                        getDatabaseManager().insertMemberLocation(memberLocation);

                        updateMyselfMember(null, memberLocation);
                        PrefUtils.saveMemberLocation(NutTrackerService.this, deviceId,
                                GsonHelper.getInstance().toJson(memberLocation));

                        if (isBinding) {
                            loadGroupListToSyncMemberList();
                        }
                    }
                }
            }

            @Override
            public void onError(ApiError error) {
                Timber.e("Sync Member Location fail, error %s", error.toString());
            }
        });
    }

    private List<Member> filterMemberList(List<Member> jsonList) {
        List<Member> newList = new ArrayList<>();
        Map<String, Member> listMap = new HashMap<>();
        if (jsonList != null && !jsonList.isEmpty()) {
            for (Member member : jsonList) {
                // Duplicates by memberCode keep the entry with the later bindTime. When either
                // entry lacks a status, the first one stays.
                Member oldMember = listMap.get(member.memberCode);
                if (oldMember == null) {
                    listMap.put(member.memberCode, member);
                } else {
                    MemberDevice deviceStatus = member.deviceStatus;
                    if (oldMember.deviceStatus != null && deviceStatus != null) {
                        if (oldMember.deviceStatus.bindTime < deviceStatus.bindTime) {
                            listMap.put(member.memberCode, member);
                        }
                    }
                }
            }
            newList = new ArrayList<>(listMap.values());
            Collections.sort(newList, new Comparator<Member>() {
                @Override
                public int compare(Member lhs, Member rhs) {
                    // Sorts in ascending numeric type. A parse failure leaves 0 for whichever
                    // value was not yet set: "2" against "x" gives 2 - 0, while "x" against "2"
                    // gives 0 - 0.
                    int lhsType = 0;
                    int rhsType = 0;
                    try {
                        lhsType = Integer.parseInt(lhs.type);
                        rhsType = Integer.parseInt(rhs.type);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    return (lhsType - rhsType);
                }
            });
        }
        return newList;
    }

    /**
     * 解析组成员列表
     * 组成员的信息更新到db中
     */
    private void parseMemberList(String response) {
        JSONObject json = AppRetrofit.parseResponseToJson(response);
        if (json != null) {
            String data = json.optString("data");
            if (!TextUtils.isEmpty(data)) {
                List<Member> memberList = filterMemberList(GsonHelper.getMemberListFromJsonString(data));
                int serverRecordSize = memberList.size();
                int dbRecordSize = getDatabaseManager().getMemberDao().getRowCount();
                // When the stored and server counts are both non-zero and differ, all stored
                // members are deleted before the new list is inserted.
                if (dbRecordSize > 0 && serverRecordSize > 0 && dbRecordSize != serverRecordSize) {
                    getDatabaseManager().deleteAllMembers();
                }
                submitTaskRunner(() -> {
                    for (Member member : memberList) {
                        if (member.isMyself()) {
                            // Self without a status binds and then uploads its location. Self
                            // whose binding needs renewal only rebinds.
                            if (member.deviceStatus == null) {
                                bindMemberDeviceStatus(true);
                            } else if (member.deviceStatus.needRebindDevice(NutTrackerService.this)) {
                                bindMemberDeviceStatus(false);
                            }

                            if (member.deviceLocation == null) {
                                uploadMyselfMemberLocation(false,
                                        NutTrackerApplication.getInstance().getLatestPosition());
                            }
                        } else {
                            // Other members keep the remark set locally.
                            Member newMember = getDatabaseManager().retrieveMemberWithCode(member.memberCode);
                            if (newMember != null) {
                                member.remark = newMember.remark;
                            }
                        }

                        if (member.deviceLocation != null) {
                            // Server times are UTC and are converted to local time before the
                            // insert.
                            long utcTime = member.deviceLocation.createTime;
                            member.deviceLocation.createTime = CalendarUtils.utcTimestampToLocal(utcTime);
                        }
                    }
                    getDatabaseManager().insertMembers(memberList);
                });
            }
        }
    }

    private void fetchMemberLocation(Member member) {
        if (member == null) {
            return;
        }

        // Requests this member's location with the arguments 1 and 1 as given. Success is parsed
        // and stored; failure is only logged.
        AppRetrofit.getGroupMemberApi().fetchLocation(member.getDeviceCode(),
                member.userCode, 1, 1).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                if (AppRetrofit.isApiReturnSuccess(response)) {
                    Timber.i("Fetch Member Location success");
                    parseMemberLocation(response);
                }
            }

            @Override
            public void onError(ApiError error) {
                Timber.e("Fetch Member Location fail, error %s", error.toString());
            }
        });
    }

    /**
     * 解析从服务器取的成员位置，保存第一条记录
     */
    private void parseMemberLocation(String response) {
        try {
            JSONObject json = AppRetrofit.parseResponseToJson(response);
            // Only the first record is saved, with its time converted to local, both in the
            // database and in preferences keyed by device code.
            JSONArray jsonArray = json.getJSONObject("data").getJSONArray("records");
            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                MemberLocation memberLocation = GsonHelper.getClassFromJsonString(jsonObject.toString(), MemberLocation.class);
                long utcTime = memberLocation.createTime;
                memberLocation.createTime = CalendarUtils.utcTimestampToLocal(utcTime);
                getDatabaseManager().insertMemberLocation(memberLocation);
                PrefUtils.saveMemberLocation(NutTrackerService.this, memberLocation.deviceCode, jsonObject.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------
    //                                      Push Message
    //--------------------------------------------------------------------------------------

    private void parsePushMsg(String msg) {
        // Invalid JSON leaves json null and the event empty, which pushMsgProcessor ignores.
        if (TextUtils.isEmpty(msg)) {
            Timber.e("Push message is null.");
            return;
        }
        JSONObject json = null;
        String jsonEvent = "";
        try {
            json = new JSONObject(msg);
            jsonEvent = json.optString("event");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ToastUtils.debugErr(this, "push event:" + jsonEvent);

        pushMsgProcessor(jsonEvent, json);
    }

    private void pushMsgProcessor(String jsonEvent, JSONObject json) {
        if (TextUtils.isEmpty(jsonEvent) || json == null) {
            return;
        }

        // A failed parse is only logged. Events that need the parsed message return early, while
        // email_active, notification and logout work from the raw JSON alone.
        CommonPushMsg pushMsg = GsonHelper.getCommonPushMsg4JsonString(json.toString());
        if (pushMsg == null || TextUtils.isEmpty(pushMsg.event)) {
            Timber.e("parsePushMsg Exception, msg=%s", json);
        }

        switch (jsonEvent) {
            case "accept_share":
                if (pushMsg == null) {
                    return;
                }
                Nut acceptNut = getDatabaseManager().queryNutByUUID(pushMsg.articleUUID);
                if (acceptNut != null) {
                    gotoShowDialogForPush(2, pushMsg);
                    ShareUserInfo sharedUser = new ShareUserInfo();
                    sharedUser.name = pushMsg.userName;
                    sharedUser.avatarUrl = pushMsg.userAvatarUrl;
                    acceptNut.addSharedUser(sharedUser);
                    // Accepting a share sets mode 1 and adds the user locally, then refreshes the
                    // share list from the server.
                    acceptNut.mode = 1;
                    getDatabaseManager().updateNutToDB(acceptNut);
                    syncShareUserInfo(pushMsg.articleUUID);
                }
                break;
            case "cancel_share":
                if (pushMsg == null) {
                    return;
                }
                Nut cancelNut = getDatabaseManager().queryNutByUUID(pushMsg.articleUUID);
                // For own devices the share list is refreshed; a device shared to this user is
                // deleted.
                if (cancelNut != null) {
                    if (cancelNut.isMine) {
                        //本地主控，更新共享用户列表
                        syncShareUserInfo(pushMsg.articleUUID);
                    } else {
                        //本地子接收，直接删除
                        getDatabaseManager().deleteNutFromDB(cancelNut);
                    }

                    gotoShowDialogForPush(3, pushMsg);
                }
                break;
            case "email_active":
                gotoShowDialogForPush(9, new CommonPushMsg());
                break;
            case "beep":
                if (pushMsg == null) {
                    return;
                }
                Nut beepNut = getDatabaseManager().queryNutByDeviceId(pushMsg.deviceId);
                if (beepNut != null) {
                    // A remote beep request makes the device ring through the same command as the
                    // widget's find action.
                    setFindDeviceAlert(beepNut.bleDeviceId, true);
                }
                break;
            case "notification":
                String title = json.optString("title");
                String content = json.optString("text");
                String url = json.optString("url");
                Intent it;
                // Without a URL the main screen opens; with one, a web view opens. The current
                // seconds value serves as the notification id.
                if (TextUtils.isEmpty(url)) {
                    it = new Intent(this, MainActivity.class);
                } else {
                    it = new Intent(this, JumpWebViewActivity.class);
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.putExtra("URL", url);
                }

                NutNotificationManager manager = getDefaultNotification();
                if (manager != null) {
                    long nowSeconds = CalendarUtils.getTimestamp();
                    manager.showNotification((int) nowSeconds, title, content, it);
                }
                break;
            case "found":
                if (pushMsg == null) {
                    return;
                }
                Nut nut = getDatabaseManager().queryNutByUUID(pushMsg.articleUUID);
                if (nut != null) {
                    // Fetches up to 50 found locations for the device.
                    int maxSize = 50;
                    fetchFoundLocation(nut.bleDeviceId, maxSize);
                }
                break;
            case "group_member_join":
                if (pushMsg == null) {
                    return;
                }
                // Member changes reload the members only when param is present. Joins also show
                // dialog type 30.
                if (pushMsg.param != null) {
                    loadGroupListToSyncMemberList();
                    gotoShowDialogForPush(30, pushMsg);
                }
                break;
            case "group_member_remove":
                if (pushMsg == null) {
                    return;
                }
                if (pushMsg.param != null) {
                    loadGroupListToSyncMemberList();
                }
                break;
            case "logout":
                gotoShowDialogForPush(7, new CommonPushMsg());
                break;
        }
    }

    private void gotoShowDialogForPush(int msgType, CommonPushMsg pushMsg) {
        // No dialog is shown while the firmware update screen is on top.
        if ("DfuActivity".equals(NutTrackerApplication.getInstance().getTopActivity())) {
            return;
        }
        Intent intent = new Intent(this, DialogBoxForPushActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("type", msgType);
        intent.putExtra("push_msg", pushMsg);
        ActivityCompat.startActivity(this, intent, null);
    }

    /**
     * 从服务器获取设备被找到的位置
     */
    private void fetchFoundLocation(String deviceId, int size) {
        // Returns without a device id, or when lost-and-found is disabled. Failed responses go to
        // handleApiError.
        if (TextUtils.isEmpty(deviceId)) return;

        if (TargetUtils.isDisableLostAndFoundFeature()) {
            return;
        }

        AppRetrofit.getNutApi().fetchFoundNut(new FoundLocationRequestBody(deviceId, size)).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                if (!AppRetrofit.isApiReturnSuccess(response)) {
                    AppRetrofit.handleApiError(response, true);
                    return;
                }
                JSONObject json = AppRetrofit.parseResponseToJson(response);
                parseFoundLocation(json);
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    /**
     * 解析从服务器返回的找回位置列表
     */
    private void parseFoundLocation(JSONObject json) {
        try {
            // All records are stored, but only the first decides whether the device has a new
            // found location. Example: with a saved latest time of 1000, a first record at 1200
            // flags the device, saves 1200, and gives a lost device a type 8 notice; a record at
            // 900 changes nothing.
            JSONArray jsonArray = json.getJSONObject("data").getJSONArray("payload");
            List<LocationRecord> recordList = GsonHelper.getLocationRecordsFromJsonString(jsonArray.toString());
            getDatabaseManager().insertLocationRecords(recordList);

            if (recordList != null && recordList.size() > 0) {
                //从本地查找是否更新
                LocationRecord record = recordList.get(0);
                long latestFoundTime = PrefUtils.getDeviceLatestFoundTime(this, record.deviceId);
                if (record.createTime > latestFoundTime) {
                    Nut nut = getDatabaseManager().queryNutByDeviceId(record.deviceId);
                    if (nut != null) {
                        nut.isNewFoundLocation = true;
                        getDatabaseManager().updateNutToDB(nut);

                        PrefUtils.saveDeviceLatestFoundTime(this, nut.bleDeviceId, record.createTime);
                        // The found notice is shown only for lost devices.
                        if (nut.nutStatus == Nut.STATUS_LOST) {
                            //需要提醒
                            showNutStateMessage(8, nut.id, nut);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取共享用户并更新数据库
     *
     * @param articleUUID 更新数据
     */
    private void syncShareUserInfo(final String articleUUID) {
        // Replaces the device's shared users with the server's list, finding the device by article
        // uuid. An empty record field changes nothing.
        AppRetrofit.getAccountApi().getSharedUsers(AppRetrofit.
                createSingleRequestBody("articleUUID", articleUUID)).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                JSONObject json = AppRetrofit.parseResponseToJson(response);
                if (json != null) {
                    String userRecord = json.optString("shareRecords");
                    if (!TextUtils.isEmpty(userRecord)) {
                        List<ShareUserInfo> shareUserInfoList = GsonHelper.getSharedUsersListFromJsonString(userRecord);
                        Nut nut = getDatabaseManager().queryNutByUUID(articleUUID);
                        if (nut != null) {
                            nut.updateSharedUsers(shareUserInfoList);
                            getDatabaseManager().updateNutToDB(nut);
                        }
                    }
                }
            }

            @Override
            public void onError(ApiError error) {

            }
        });
    }

    /**
     * 同步App消息到服务器
     * 包括找到的设备、显著位置变化时的成员位置及已连接设备
     */
    private void syncAppBusMsgToServer(Position position, boolean isHandleMember) {
        // Runs on the executor. The found part is sent whenever there are found ids; the member
        // and connected-device parts only when isHandleMember is true. Example: a significant
        // change with connected devices a and b gives the ids a,b. All parts go in one upload, and
        // nothing is sent when the list is empty.
        if (!MyUserManager.getInstance().isLogin()) {
            return;
        }
        submitTaskRunner(() -> {
            String uuid = MyUserManager.getInstance().getUser().uuid;
            List<UploadSyncMsgReqBody> syncMsgList = new ArrayList<>();

            // sync found device location as soon as get current position
            String foundDeviceIds = getDeviceLocationManager().getFoundDeviceIdsString();
            if (!TextUtils.isEmpty(foundDeviceIds)) {
                UploadSyncMsgReqBody found = UploadSyncMsgReqBody.createFoundReqBody(uuid, foundDeviceIds, position);
                syncMsgList.add(found);
            }

            if (isHandleMember) {
                // sync myself latest member location when there is a significant location change.
                UploadSyncMsgReqBody member = UploadSyncMsgReqBody.createMemberReqBody(NutTrackerService.this, uuid, position);
                syncMsgList.add(member);

                // sync device latest status and location when there is a significant location change.
                List<Nut> nuts = getDatabaseManager().getNutDao().loadNuts();
                if (nuts != null && !nuts.isEmpty()) {
                    String connectIds = "";
                    for (Nut nut : nuts) {
                        if (nut.isConnectedStatus()) {
                            if (TextUtils.isEmpty(connectIds)) {
                                connectIds = connectIds + nut.bleDeviceId;
                            } else {
                                connectIds = connectIds + "," + nut.bleDeviceId;
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(connectIds)) {
                        UploadSyncMsgReqBody connect = UploadSyncMsgReqBody.createConnectReqBody(uuid, connectIds, position);
                        syncMsgList.add(connect);
                    }
                }
            }

            if (!syncMsgList.isEmpty()) {
                AppRetrofit.getSyncServiceApi().uploadSyncMsg(syncMsgList).enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        Timber.i("Upload sync msg success");
                    }

                    @Override
                    public void onError(ApiError error) {
                        Timber.e("Upload sync Msg fail, error %s", error.toString());
                    }
                });
            }
        });
    }
}
