/*
 * Static Android helpers used across the app: OS-version gates, locale and country tests,
 * phone-number checks, network state, runtime permissions, system-settings launchers, device
 * identity and a one-dimensional smoothing step. Many methods catch exceptions and fall back to a
 * default such as false, an empty string, null, -1 or 0 instead of throwing, so callers must treat
 * those values as failure. The permission helpers are layered: the Bluetooth, location, camera and
 * storage groups each build a fixed permission list and pass it to the shared isGranted, isDenied,
 * shouldShowRequestPermissions and requestPermissions overloads. Version checks decide which
 * permissions apply at all and which API paths run. Country lookups read the configuration locale
 * and then map it through the libphonenumber region tables.
 */
package com.wellelio.nutapp.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.bingerz.android.geopoint.Utils.GeoPointUtil;
import cn.bingerz.flipble.central.CentralManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class GeneralUtil {

  /**
   * True on every fifth click (5, 10, 15, and so on) and false for 0 or negative counts, so a
   * running tap counter can toggle a hidden feature without being reset.
   */
  public static boolean clickShowHideFeature(int clickCount) {
    return clickCount > 0 && clickCount % 5 == 0;
  }

  /**
   * Copying happens only on Android 6.0 and later; earlier versions get an error toast instead. A
   * null content or a missing clipboard service does nothing and shows no toast.
   */
  public static void copyToClipboard(Context context, String label, String content) {
    if (isGreaterOrEqual6_0()) {
      if (content != null) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
          ClipData clip = ClipData.newPlainText(label, content);
          clipboard.setPrimaryClip(clip);
          ToastUtils.show(context, R.string.global_copied);
        }
      }
    } else {
      ToastUtils.show(context, R.string.error_version_does_not_support);
    }
  }

  public static double geoDistance(double srcLatitude, double srcLongitude, double dstLatitude, double dstLongitude) {
    // Both extra arguments are passed as 0.0; the unit of the result is whatever
    // GeoPointUtil.distance returns.
    return GeoPointUtil.distance(srcLatitude, srcLongitude, dstLatitude, dstLongitude, 0.0, 0.0);
  }

  public static double geoDistance(Location src, Location dst) {
    // Returns 0 when either end is null, which callers cannot tell apart from two identical
    // points.
    if (src != null && dst != null) {
      return geoDistance(src.getLatitude(), src.getLongitude(), dst.getLatitude(), dst.getLongitude());
    }
    return 0;
  }

  public static double geoDistance(Position src, Position dst) {
    if (src != null && dst != null) {
      return geoDistance(src.latitude, src.longitude, dst.latitude, dst.longitude);
    }
    return 0;
  }

  public static String getAppVersionName() {
    final PackageInfo packageInfo = NutTrackerApplication.getInstance().getPackageInfo();
    // Empty string when the application instance has no package info.
    return packageInfo != null ? packageInfo.versionName : "";
  }

  public static int getAppVersionCode() {
    final PackageInfo packageInfo = NutTrackerApplication.getInstance().getPackageInfo();
    // On Android 9 and later the long version code is cast to int, keeping only its low 32 bits;
    // older versions read the int field directly. Returns 0 without package info.
    return packageInfo != null ? isGreaterOrEqual9_0() ? (int) packageInfo.getLongVersionCode()
            : packageInfo.versionCode : 0;
  }

  /**
   * 获取手机电量
   * 返回0 - 100 表示电量百分比, 如果出错, 返回-1
   */
  public static int getPhoneBatteryLevel(Context context) {
    // Stays -1 when the context is null or when reading the capacity property throws.
    int battery = -1;
    if (context != null) {
      try {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        battery = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
      } catch (Exception ignored) {
      }
    }
    return battery;
  }

  public static String getUserAgent() {
    // Produces "<target>/<version> (Android <release>; <manufacturer> <model>; <language>)", with
    // the language read from the application instance's locale.
    return String.format("%s/%s (%s %s; %s %s; %s)",
            TargetUtils.userAgentTargetName(),
            GeneralUtil.getAppVersionName(),
            GeneralUtil.getSystemTypeName(),
            GeneralUtil.getDeviceVersionName(),
            Build.MANUFACTURER, Build.MODEL, GeneralUtil.getLanguage(NutTrackerApplication.getInstance()));
  }

  /**
   * 判断当前手机是否有与 nut 配对过的设备
   */
  public static boolean isSystemContainPairedNut() {
    try {
      // Any exception, including one from the bonded-device query itself, is logged and gives
      // false.
      final Set<BluetoothDevice> bondedDevices = CentralManager.getInstance().getBondedDevices();
      for (BluetoothDevice bluetoothDevice : bondedDevices) {
        final String name = bluetoothDevice.getName();

        if (TextUtils.isEmpty(name)) {
          continue;
        }

        // The prefix match is case-sensitive, so a bonded device named "Nut..." is not counted;
        // devices with null or empty names are skipped above.
        if (name.startsWith("nut")) {
          return true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * 按 action 打开系统设置页
   *
   * @param context context
   * @return true: open success, otherwise false
   */
  public static boolean openSettingAction(Context context, String action) {
    boolean result = false;
    if (context != null) {
      try {
        // An action with no handling activity makes startActivity throw, which is logged and
        // leaves result false; true means only that the start call returned.
        Intent intent = new Intent(action);
        context.startActivity(intent);
        result = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * 打开手机设置
   *
   * @param context context
   * @return true: open success, otherwise false
   */
  public static boolean openPhoneSettings(Context context) {
    return openSettingAction(context, Settings.ACTION_SETTINGS);
  }

  /**
   * 打开系统蓝牙设置
   */
  public static boolean openBluetoothSetting(Context context) {
    return openSettingAction(context, Settings.ACTION_BLUETOOTH_SETTINGS);
  }

  /**
   * 打开系统定位设置
   */
  public static boolean openLocationSetting(Context context) {
    return openSettingAction(context, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
  }

  /**
   * 打开 app 权限设置
   *
   * @param activity    activity
   * @param requestCode request code
   * @return true: open success, otherwise false
   */
  public static boolean openAppSetting(Activity activity, int requestCode) {
    boolean result = false;
    if (activity != null) {
      try {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI points the details screen at this app; the result comes back through
        // onActivityResult with requestCode.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
        result = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  public static boolean openAppSetting(Activity activity) {
    // Integer.MIN_VALUE is negative, and startActivityForResult with a negative request code
    // delivers no result, so this behaves like a plain start.
    return openAppSetting(activity, Integer.MIN_VALUE);
  }


  /**
   * 判断某安装包是否安装
   */
  public static boolean isPkgInstalled(Context context, String packageName) {
    PackageInfo packageInfo = null;
    try {
      packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      // NameNotFoundException is the normal not-installed signal here; it is logged and
      // packageInfo stays null, giving false.
      e.printStackTrace();
    }

    return packageInfo != null;
  }

  public static boolean isGooglePlayAvailable(Context context) {
    int resultCode = GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context);
    // Only SUCCESS counts; every other ConnectionResult code, such as missing, outdated or
    // disabled services, yields false.
    return resultCode == ConnectionResult.SUCCESS;
  }

  public static boolean isGooglePlayInstalled(Context context) {
    // Checks only that the Play Store app package is present, which is separate from whether Play
    // services are usable.
    return isPkgInstalled(context, "com.android.vending");
  }

  public static void openShareText(Context ctx, String msg) {
    // A null or empty message returns before any intent is built.
    if (TextUtils.isEmpty(msg)) {
      return;
    }

    try {
      Intent sendIntent = new Intent();
      sendIntent.setAction(Intent.ACTION_SEND);
      sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
      sendIntent.setType("text/plain");
      ctx.startActivity(sendIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static boolean openUrlScheme(Context ctx, String scheme) {
    boolean result = false;
    try {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      Uri content_url = Uri.parse(scheme);
      intent.setData(content_url);

      // Resolving first means a URI that no app can handle returns false without reaching
      // startActivity; true only when an activity was actually started.
      final ComponentName componentName = intent.resolveActivity(ctx.getPackageManager());

      if (componentName != null) {
        ctx.startActivity(intent);
        result = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }

  public static void openAppStoreDetail(Context ctx, String appPackageName) {
    // Tries the market: scheme handled by a store app first, then falls back to the web page for
    // the same package id; if neither resolves, nothing is shown.
    if (!openUrlScheme(ctx, "market://details?id=" + appPackageName)) {
      openUrlScheme(ctx, "https://play.google.com/store/apps/details?id=" + appPackageName);
    }
  }

  /**
   * 打开 nut app 的 GooglePlay 详情
   *
   * @param ctx  ctx
   */
  public static void openNutAppStoreDetail(Context ctx) {
    openAppStoreDetail(ctx, "com.wellelio.reeder.reemark");
  }

  /**
   * get app channel from manifest
   *
   * @param context     context
   * @param channelName channel name
   * @return true, false
   */
  public static boolean isUMChannel(Context context, String channelName) {
    boolean valid = false;
    if (context != null) {
      PackageManager packageManager = context.getPackageManager();
      String packageName = context.getPackageName();
      ApplicationInfo info = null;
      try {
        // A NameNotFoundException is logged and leaves info null, so the method returns false.
        info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      if (info != null) {
        String channel = info.metaData.getString("UMENG_CHANNEL");
        // The match is a substring test on the channel meta-data, so a channelName of "play" also
        // matches a channel value "play_beta".
        if (!TextUtils.isEmpty(channel) && channel.contains(channelName)) {
          valid = true;
        }
      }
    }

    return valid;
  }

  /**
   * sha1 加密, 获取 hash 码
   *
   * @param str str
   * @return sha1编码
   */
  public static byte[] getHashByString(String str) {
    try {
      // The string is encoded with the platform default charset before hashing; a SHA-1 digest is
      // always 20 bytes, so bytesToHex turns it into 40 hex characters.
      MessageDigest digester = MessageDigest.getInstance("SHA-1");
      digester.reset();
      digester.update(str.getBytes());

      return digester.digest();
    } catch (Exception e) {

    }

    // On any failure an empty array is returned, which bytesToHex turns into an empty string.
    return "".getBytes();
  }

  public static String bytesToHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < bytes.length; i++) {
      // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than "ffffffff".
      String s = Integer.toHexString(0xFF & bytes[i]);
      // Single-digit results get a leading zero: byte 10 gives "a", appended as "0a", keeping
      // every byte at two characters.
      if (s.length() == 1) {
        sb.append("0");
      }

      sb.append(s);
    }

    return sb.toString();
  }

  /**
   * 获取唯一的 deviceId
   */
  public static String getDeviceId(Context context) {
    // Joins the non-empty identity parts as "androidId|serial|uuid" and hashes that string, so the
    // same device values give the same 40-character id on every call.
    StringBuilder sb = new StringBuilder();

    String androidId = getAndroidId(context);
    String serial = getSERIAL();
    // getDeviceUUID returns "" rather than null when it fails, so replace is always called on a
    // string.
    String uuId = GeneralUtil.getDeviceUUID().replace("-", "");

    // ANDROID_ID can come back null from the settings provider, so both null and empty are
    // skipped.
    if (androidId != null && androidId.length() > 0) {
      sb.append(androidId).append("|");
    }

    if (serial != null && serial.length() > 0) {
      sb.append(serial).append("|");
    }

    if (uuId != null && uuId.length() > 0) {
      sb.append(uuId);
    }

    // The hash is empty only when getHashByString failed.
    if (sb.length() > 0) {
      try {
        String hash = GeneralUtil.bytesToHex(GeneralUtil.getHashByString(sb.toString()));

        if (hash != null && hash.length() > 0) {
          return hash;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // Reached only when every part was empty or hashing failed; a fresh random UUID is then
    // returned, and it differs on each call.
    uuId = UUID.randomUUID().toString().replace("-", "");

    return uuId;
  }

  /**
   * 获取设备的ANDROID_ID
   */
  private static String getAndroidId(Context context) {
    // Starts as "" so a thrown lookup still returns a string; the caller also checks for null.
    String androidId = "";

    try {
      androidId = Settings.Secure.getString(context.getContentResolver(),
              Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return androidId;
  }

  private static String getSERIAL() {
    String serial = "";

    try {
      serial = Build.SERIAL;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return serial;
  }

  private static String getDeviceUUID() {
    String uuid = "";

    try {
      String FAKE_DEVICE_STR = "3883756";
      String SEP = "";
      // Appends one digit per Build field, the field's string length mod 10, after the fixed
      // prefix; a BOARD of length 7 contributes "7" and one of length 12 contributes "2".
      String m_szDevIDShort = FAKE_DEVICE_STR + SEP +
              (Build.BOARD.length() % 10) + SEP +
              (Build.BRAND.length() % 10) + SEP +
              (Build.DEVICE.length() % 10) + SEP +
              (Build.HARDWARE.length() % 10) + SEP +
              (Build.ID.length() % 10) + SEP +
              (Build.MODEL.length() % 10) + SEP +
              (Build.PRODUCT.length() % 10) + SEP +
              (Build.SERIAL.length() % 10);

      // The digit string's hashCode fills the most significant 64 bits and SERIAL's hashCode the
      // least significant, both sign-extended from int, so the value is stable for a given build.
      uuid = new UUID(m_szDevIDShort.hashCode(), Build.SERIAL.hashCode()).toString();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return uuid;
  }

  /**
   * 获取 Model, 手机厂商 - 手机型号
   *
   * @return model
   */
  public static String getDeviceModel() {
    String model = Build.MODEL;
    // The check is case-sensitive: MANUFACTURER "Maker" with MODEL "M1" gives "Maker-M1", while
    // MODEL "Maker M1" is returned unchanged.
    if (!model.startsWith(Build.MANUFACTURER)) {
      model = Build.MANUFACTURER + "-" + Build.MODEL;
    }
    return model;
  }

  /**
   * 获取手机设备名称
   */
  public static String getDeviceName(Context context) {
    String device = GeneralUtil.getDeviceBrand();

    // The brand is only the fallback for a null context or resolver; otherwise the bluetooth_name
    // setting is returned even when it is null.
    if (context != null && context.getContentResolver() != null) {
      device = Settings.Secure.getString(context.getContentResolver(), "bluetooth_name");
    }

    return device;
  }

  public static String getDeviceBrand() {
    return Build.BRAND;
  }

  public static boolean isPhoneBrand(String brand) {
    // Matches the given name case-insensitively against either the brand or the manufacturer; null
    // never matches.
    return brand != null && (brand.equalsIgnoreCase(Build.BRAND) || brand.equalsIgnoreCase(Build.MANUFACTURER));
  }

  /**
   * get Android build version, 版本号
   *
   * @return android build version
   */
  public static String getDeviceVersionName() {
    return Build.VERSION.RELEASE;
  }

  /**
   * Each version helper compares Build.VERSION.SDK_INT with one API constant; here S, which is API
   * 31.
   */
  public static boolean isGreaterOrEqual12() {
    return isGreaterThanOrEqual(Build.VERSION_CODES.S);
  }

  /**
   * is Android 11 and later
   */
  public static boolean isGreaterOrEqual11() {
    return isGreaterThanOrEqual(Build.VERSION_CODES.R);
  }

  /**
   * Android 10.0 Q
   */
  public static boolean isGreaterOrEqual10_0() {
    return isGreaterThanOrEqual(Build.VERSION_CODES.Q);
  }

  public static boolean isEqual10_0() {
    // True only on API 29 exactly, not on later versions.
    return isEqualTo(Build.VERSION_CODES.Q);
  }

  public static boolean isGreaterOrEqual9_0() {
    return isGreaterThanOrEqual(Build.VERSION_CODES.P);
  }

  public static boolean isGreater8_0() {
    // Strictly greater than O (API 26), so it is true from 8.1 (API 27) onward, unlike
    // isGreaterOrEqual8_0.
    return isGreaterThan(Build.VERSION_CODES.O);
  }

  public static boolean isGreaterOrEqual8_0() {
    return isGreaterThanOrEqual(Build.VERSION_CODES.O);
  }

  public static boolean isGreaterOrEqual7_0() {
    return isGreaterThanOrEqual(Build.VERSION_CODES.N);
  }

  public static boolean isGreaterOrEqual6_0() {
    return isGreaterThanOrEqual(Build.VERSION_CODES.M);
  }

  public static boolean isGreaterOrEqual5_0() {
    return isGreaterThanOrEqual(Build.VERSION_CODES.LOLLIPOP);
  }

  public static Locale getLocale(Context ctx) {
    Locale locale = null;
    try {
      // API 24 and later expose a locale list and the first entry is taken; older versions read
      // the single locale field. Any exception gives null, which callers treat as a signal to use
      // the default locale.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        locale = ctx.getResources().getConfiguration().getLocales().get(0);
      } else {
        locale = ctx.getResources().getConfiguration().locale;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return locale;
  }

  public static String getCountry(Context context) {
    String country = "";

    final Locale locale = getLocale(context);
    if (locale != null) {
      country = locale.getCountry();
    } else {
      // Locale.getCountry returns an empty string when the locale has no region, so the result can
      // be "".
      country = Locale.getDefault().getCountry();
    }

    return country;
  }

  public static String getLanguage(Context context) {
    String language = "";

    final Locale locale = getLocale(context);
    if (locale != null) {
      language = locale.getLanguage();
    } else {
      // The default path returns a full language tag such as "zh-CN", not a bare code like the
      // locale branch, so callers use contains rather than equals.
      language = getDefaultLanguage();
    }

    return language;
  }

  private static String getDefaultLanguage() {
    return Locale.getDefault().toLanguageTag();
  }

  public static boolean isChina(Context context) {
    boolean result = false;
    // equalsIgnoreCase is needed because Locale.getCountry returns upper-case codes such as "CN"
    // and the constant is lower-case.
    if ("cn".equalsIgnoreCase(getCountry(context))) {
      result = true;
    }

    return result;
  }

  public static boolean isChinese(Context ctx) {
    boolean result = false;
    final String language = getLanguage(ctx);
    // contains accepts both "zh" from the locale branch and tags such as "zh-TW" from the
    // default-language branch.
    if (language != null && language.contains("zh")) {
      result = true;
    }

    return result;
  }

  public static boolean isEnglish(Context ctx) {
    boolean result = false;
    final String language = getLanguage(ctx);
    if (language != null && language.contains("en")) {
      result = true;
    }

    return result;
  }

  public static boolean isIndonesia(Context context) {
    boolean result = false;
    if ("id".equalsIgnoreCase(getCountry(context))) {
      result = true;
    }

    return result;
  }

  public static boolean isMalaysia(Context context) {
    boolean result = false;
    if ("my".equalsIgnoreCase(getCountry(context))) {
      result = true;
    }

    return result;
  }

  public static boolean isPhilippines(Context context) {
    boolean result = false;
    if ("ph".equalsIgnoreCase(getCountry(context))) {
      result = true;
    }

    return result;
  }

  public static boolean isSingapore(Context context) {
    boolean result = false;
    if ("sg".equalsIgnoreCase(getCountry(context))) {
      result = true;
    }

    return result;
  }

  public static boolean isThailand(Context context) {
    boolean result = false;
    if ("th".equalsIgnoreCase(getCountry(context))) {
      result = true;
    }

    return result;
  }

  public static boolean isVietnam(Context context) {
    boolean result = false;
    if ("vn".equalsIgnoreCase(getCountry(context))) {
      result = true;
    }

    return result;
  }

  public static String formatCountryCode(String countryCode) {
    // Removes every '+' character: "+86" gives "86"; null or empty gives "".
    return TextUtils.isEmpty(countryCode) ? "" : countryCode.replaceAll("\\+", "");
  }

  public static String getCountryRegionFromPhone(Context context) {
    if (context == null) {
      return "";
    }

    String countryRegion = null;
    try {
      // Reads the same configuration locale as getLocale but returns null instead of falling back
      // when the lookup throws; a successful result is upper-cased, so "sg" gives "SG".
      if (GeneralUtil.isGreaterOrEqual7_0()) {
        countryRegion = context.getResources().getConfiguration().getLocales().get(0).getCountry();
      } else {
        countryRegion = context.getResources().getConfiguration().locale.getCountry();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return countryRegion != null ? countryRegion.toUpperCase() : countryRegion;
  }

  /**
   * 解析国家码
   *
   * @param number 手机号码
   * @return 国家码
   */
  public static String parseNumber(String number) {
    if (number == null) {
      return null;
    }

    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

    Phonenumber.PhoneNumber phoneNumber = null;
    try {
      // With a null default region the number must be in international form with a leading '+';
      // otherwise parse throws and null is returned. For example "+6591234567" maps to region
      // "SG".
      phoneNumber = phoneUtil.parse(number, null);
    } catch (NumberParseException e) {
      return null;
    }
    final String countryRegion = phoneUtil.getRegionCodeForNumber(phoneNumber);

    if (countryRegion == null) {
      return null;
    }

    return countryRegion;
  }

  public static boolean isInternationalFormat(TextView code, EditText phone) {
    boolean result = false;
    String inputPhoneNumber;
    Phonenumber.PhoneNumber phoneNumber;

    try {
      PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

      String inputCountryCode = code.getText().toString().trim();
      inputPhoneNumber = phone.getText().toString().trim();

      // The code field text, such as "+65", is joined to the typed number and parsed together; any
      // parse failure or null view is logged and returns false.
      phoneNumber = phoneUtil.parse(inputCountryCode + inputPhoneNumber, null);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    // 手机国际区号
    if (phoneNumber != null && inputPhoneNumber.equals("" + phoneNumber.getNationalNumber())) {
      final int phoneCountryCode = phoneNumber.getCountryCode();

      // Country code 86 goes through the domestic mobile pattern and every other code through the
      // foreign pattern; "+86" with "13800000000" parses back to 13800000000 and is checked with
      // isMobileNumber.
      if (phoneCountryCode != 86) {
        if (PatternUtils.isForeignPhone("" + phoneNumber.getNationalNumber())) {
          result = true;
        }
      } else {
        if (PatternUtils.isMobileNumber("" + phoneNumber.getNationalNumber())) {
          result = true;
        }
      }
    }

    return result;
  }

  public static boolean isValidPhoneNumber(TextView code, EditText phone) {
    if (code == null || phone == null) {
      return false;
    }

    return isValidPhoneNumber(code.getText().toString().trim(), phone.getText().toString().trim());
  }

  public static boolean isValidPhoneNumber(String countryCode, String phoneNumber) {
    boolean result = false;
    if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(phoneNumber)) {
      try {
        // The code is stripped of '+' and parsed as an int, so "+86" gives 86; a non-numeric code
        // throws NumberFormatException and leaves result false. No libphonenumber parsing happens
        // on this path, only the pattern checks.
        int code = Integer.parseInt(GeneralUtil.formatCountryCode(countryCode));
        if (code == 86) {
          result = PatternUtils.isMobileNumber(phoneNumber);
        } else {
          result = PatternUtils.isForeignPhone(phoneNumber);
        }
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  /**
   * 获取当前设备所在地区的国际电话区号, 带前缀{@code '+'}, 获取失败返回空串
   */
  public static String getCurCountryCode(Context ctx) {
    String country = getCountryRegionFromPhone(ctx);

    // getCountryRegionFromPhone can return null or "", and both fall back to the locale-based
    // country.
    if (TextUtils.isEmpty(country)) {
      country = getCountry(ctx);
    }

    final PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    // libphonenumber returns 0 for an unknown or empty region, which becomes ""; "SG" maps to 65
    // and gives "+65".
    final int code = phoneNumberUtil.getCountryCodeForRegion(country);

    return code > 0 ? "+" + code : "";
  }

  /**
   * 当前设备的国家码.优先取用户资料中的国家码
   */
  public static String getUserCountryCode(Context ctx) {
    String res = "";

    final User curUser = MyUserManager.getInstance().getUser();

    // The user's stored country takes priority and is prefixed with '+', so a stored "65" becomes
    // "+65".
    if (curUser != null && !TextUtils.isEmpty(curUser.getCountry())) {
      res = "+" + curUser.getCountry();
    } else {
      res = GeneralUtil.getCurCountryCode(ctx);
    }

    return res;
  }

  public static String getCurrentSSID(Context context) {
    // Returns null unless the active network is a connected Wi-Fi network.
    if (!isConnectedWifi(context)) {
      return null;
    }
    if (context != null) {
      WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      if (wifiManager != null) {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
          String ssid = wifiInfo.getSSID();
          if (!TextUtils.isEmpty(ssid)) {
            // WifiInfo wraps UTF-8 SSIDs in double quotes, so "\"Home\"" becomes "Home".
            return ssid.replace("\"", "");
          }
        }
      }
    }
    return null;
  }

  private static NetworkInfo getNetworkInfo(Context context) {
    // A null context or missing service gives null network info, which every isConnected variant
    // treats as not connected.
    ConnectivityManager manager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
    return manager != null ? manager.getActiveNetworkInfo() : null;
  }

  public static boolean isConnected(Context context) {
    NetworkInfo nInfo = getNetworkInfo(context);
    return nInfo != null && nInfo.isConnected();
  }

  public static boolean isConnectedWifi(Context context) {
    NetworkInfo nInfo = getNetworkInfo(context);
    return nInfo != null && nInfo.isConnected() && nInfo.getType() == ConnectivityManager.TYPE_WIFI;
  }

  public static boolean isConnectedMobile(Context context) {
    NetworkInfo nInfo = getNetworkInfo(context);
    return nInfo != null && nInfo.isConnected() && nInfo.getType() == ConnectivityManager.TYPE_MOBILE;
  }

  public static boolean isConnectedFast(Context context) {
    NetworkInfo nInfo = getNetworkInfo(context);
    // Connected is required first; speed is then decided by isConnectionFast from the network type
    // and subtype.
    return nInfo != null && nInfo.isConnected() && isConnectionFast(nInfo.getType(), nInfo.getSubtype());
  }

  public static String getAssetResContent(Context context, String fileName) {
    final StringBuilder buf = new StringBuilder();
    // The asset is decoded as UTF-8 and all three streams are closed by try-with-resources even on
    // error.
    try (InputStream json = context.getAssets().open(fileName);
        InputStreamReader inputReader = new InputStreamReader(json, StandardCharsets.UTF_8);
        BufferedReader bufReader = new BufferedReader(inputReader)) {
      String line = null;
      while ((line = bufReader.readLine()) != null) {
        // Each line is rejoined with '\n', so CRLF line endings become LF and the result always
        // ends with a newline when the file has any lines.
        buf.append(line).append('\n');
      }
    } catch (IOException e) {
      // On IOException the text read so far is returned, which is "" when the asset cannot be
      // opened.
      e.printStackTrace();
    }
    return buf.toString();
  }

  public static String getContentFromUrl(String urlString) {
    StringBuffer response = new StringBuffer();
    try {
      URL url = new URL(urlString);
      // This is a blocking network read, so it must run off the main thread; on Android a
      // main-thread call throws NetworkOnMainThreadException.
      URLConnection connection = url.openConnection();
      // Connect and read each wait up to 60000 ms, so one call can block for about two minutes in
      // the worst case.
      connection.setConnectTimeout(60000);
      connection.setReadTimeout(60000);
      connection.connect();
      InputStream inputStream = connection.getInputStream();
      InputStreamReader inputReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
      BufferedReader buffer = new BufferedReader(inputReader);
      try {
        for (String line; (line = buffer.readLine()) != null; ) {
          response.append(line).append("\n");
        }
      } finally {
        buffer.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return response.toString();
  }

  public static boolean isDenied(Context context, String permission) {
    // A null context or empty permission counts as denied, while the matching isGranted treats the
    // same inputs as not granted, so both can be true for bad input.
    return context == null || TextUtils.isEmpty(permission) || ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
  }

  public static boolean isDenied(Context context, List<String> permissions) {
    boolean result = false;
    if (permissions != null && permissions.size() != 0) {
      for (String permission : permissions) {
        // True if any permission in the list is denied; a null or empty list gives false.
        result |= isDenied(context, permission);
      }
    }
    return result;
  }

  public static boolean isGranted(Context context, String permission) {
    return context != null && !TextUtils.isEmpty(permission) && ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean isGranted(Context context, String[] permissions) {
    boolean result = false;

    if (permissions != null && permissions.length != 0) {
      // Starts true only for a non-empty array, so every permission must be granted and a null or
      // empty array yields false.
      result = true;
      for (String permission : permissions) {
        result &= isGranted(context, permission);
      }
    }
    return result;
  }

  public static boolean isGranted(Context context, List<String> permissions) {
    boolean result = false;
    if (permissions != null && permissions.size() != 0) {
      result = isGranted(context, permissions.toArray(new String[permissions.size()]));
    }
    return result;
  }

  public static boolean shouldShowRequestPermission(Activity activity, String permission) {
    return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
  }

  public static boolean shouldShowRequestPermissions(Activity activity, List<String> permissions) {
    if (permissions != null && permissions.size() != 0) {
      boolean result = false;
      for (String permission : permissions) {
        // True if any permission in the list should show a rationale; a null or empty list gives
        // false.
        result |= shouldShowRequestPermission(activity, permission);
      }
      return result;
    }

    return false;
  }

  public static boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
    if (activity == null || permissions == null || permissions.length == 0) {
      return false;
    }
    // True means only that the request was issued; the user's answers arrive later in
    // onRequestPermissionsResult with requestCode.
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
    return true;
  }

  public static boolean requestPermissions(Activity activity, List<String> permissions, int requestCode) {
    if (activity == null || permissions == null || permissions.size() == 0) {
      return false;
    }
    return requestPermissions(activity, permissions.toArray(new String[permissions.size()]), requestCode);
  }

  public static boolean requestPermission(Activity activity, String permission, int requestCode) {
    // A null or empty permission returns false before any request is made.
    if (permission == null || permission.length() == 0) {
      return false;
    }
    return requestPermissions(activity, new String[]{permission}, requestCode);
  }

  public static boolean verifyGrantResults(int[] grantResults) {
    boolean result = false;
    // Every entry must be PERMISSION_GRANTED; an empty array, which arrives when the request
    // dialog was cancelled, yields false.
    if (grantResults != null && grantResults.length != 0) {
      result = true;
      for (int grantResult : grantResults) {
        result &= grantResult == PackageManager.PERMISSION_GRANTED;
      }
    }
    return result;
  }

  public static boolean isNeedBluetoothGrant() {
    return GeneralUtil.isGreaterOrEqual12();
  }

  public static boolean isBluetoothEnabled(Context context) {
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    // Requires the runtime Bluetooth permissions where they apply, a device adapter and the
    // adapter switched on; a device with no adapter gives false.
    return GeneralUtil.isBluetoothGranted(context)
            && btAdapter != null && btAdapter.isEnabled();
  }

  private static List<String> getBluetoothPermissions() {
    List<String> permissions = new ArrayList<>();
    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from Android 12, so this
    // list is used only behind isNeedBluetoothGrant.
    permissions.add(Manifest.permission.BLUETOOTH_SCAN);
    permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
    return permissions;
  }

  public static boolean isBluetoothGranted(Context context) {
    boolean result = true;
    // Below Android 12 nothing is checked and the method returns true.
    if (GeneralUtil.isNeedBluetoothGrant()) {
      return isGranted(context, GeneralUtil.getBluetoothPermissions());
    }
    return result;
  }

  public static boolean isBluetoothDenied(Context context) {
    boolean result = false;
    // Below Android 12 nothing counts as denied.
    if (GeneralUtil.isNeedBluetoothGrant()) {
      result = isDenied(context, GeneralUtil.getBluetoothPermissions());
    }
    return result;
  }

  public static boolean shouldShowRequestBluetoothPermission(Activity activity) {
    boolean result = false;
    if (GeneralUtil.isNeedBluetoothGrant()) {
      result = shouldShowRequestPermissions(activity, GeneralUtil.getBluetoothPermissions());
    }
    return result;
  }

  public static boolean requestGrantBluetooth(Activity activity, int requestCode) {
    boolean result = true;
    // Below Android 12 no dialog is shown and true is returned, so callers can treat the request
    // as already satisfied.
    if (GeneralUtil.isNeedBluetoothGrant()) {
      result = requestPermissions(activity, GeneralUtil.getBluetoothPermissions(), requestCode);
    }
    return result;
  }

  public static boolean requestEnableBluetooth(Activity activity, int requestCode) {
    boolean result = false;
    try {
      Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      // A null activity or a missing handler throws here; it is caught, logged and gives false.
      activity.startActivityForResult(intent, requestCode);
      result = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  public static boolean isNeedLocationGrant() {
    return GeneralUtil.isGreaterOrEqual6_0();
  }

  public static boolean isLocationEnabled(Context context) {
    // Requires both the location service switched on and the location permissions granted.
    return GPSUtils.isEnabled(context) && isLocationGranted(context);
  }

  private static List<String> getLocationPermissions(boolean background) {
    List<String> permissions = new ArrayList<>();
    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    // Background location is added only on Android 10 or later and only when the caller asks for
    // it.
    if (isGreaterOrEqual10_0() && background) {
      permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
    return permissions;
  }

  private static List<String> getLocationPermissions() {
    // The background flag is set only on API 29 exactly with the finder feature off, so on Android
    // 11 and later these lists never include background location.
    boolean background = GeneralUtil.isEqual10_0() && !TargetUtils.isEnableFinderFeature();
    return getLocationPermissions(background);
  }

  public static boolean isLocationGranted(Context context) {
    boolean result = true;
    // Below Android 6.0 location counts as granted without a check.
    if (GeneralUtil.isNeedLocationGrant()) {
      return isGranted(context, GeneralUtil.getLocationPermissions());
    }
    return result;
  }

  public static boolean isLocationDenied(Context context) {
    boolean result = false;
    if (GeneralUtil.isNeedLocationGrant()) {
      result = isDenied(context, GeneralUtil.getLocationPermissions());
    }
    return result;
  }

  public static boolean shouldShowRequestLocationPermission(Activity activity) {
    // Unlike the Bluetooth variant this has no version gate and always queries the rationale
    // state.
    return shouldShowRequestPermissions(activity, GeneralUtil.getLocationPermissions());
  }

  public static boolean requestGrantLocation(Activity activity, int requestCode) {
    return requestPermissions(activity, GeneralUtil.getLocationPermissions(), requestCode);
  }

  private static List<String> getCameraPermissions() {
    List<String> permissions = new ArrayList<>();
    permissions.add(Manifest.permission.CAMERA);
    return permissions;
  }

  public static boolean isCameraGranted(Context context) {
    return isGranted(context, GeneralUtil.getCameraPermissions());
  }

  public static boolean requestGrantCamera(Activity activity, int requestCode) {
    return requestPermissions(activity, GeneralUtil.getCameraPermissions(), requestCode);
  }

  private static List<String> getStoragePermissions() {
    List<String> permissions = new ArrayList<>();
    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    return permissions;
  }

  public static boolean isStorageGranted(Context context) {
    return isGranted(context, GeneralUtil.getStoragePermissions());
  }

  public static boolean requestGrantStorage(Activity activity, int requestCode) {
    return requestPermissions(activity, GeneralUtil.getStoragePermissions(), requestCode);
  }

  public static boolean isIgnoreBatteryOptimization(Context context) {
    boolean result = true;
    // Battery optimizations exist from Android 6.0, so earlier versions report true; on 6.0 and
    // later a null context or missing PowerManager gives false.
    if (GeneralUtil.isGreaterOrEqual6_0()) {
      result = false;
      if (context != null) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
          result = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
      }
    }
    return result;
  }

  public static boolean requestIgnoreBatteryOptimization(Context context) {
    boolean result = true;
    // Below Android 6.0, or with the finder feature on, nothing is shown and true is returned.
    if (GeneralUtil.isGreaterOrEqual6_0() && !TargetUtils.isEnableFinderFeature()) {
      result = false;
      if (context != null) {
        try {
          // Opens the per-app exemption dialog for this package first; if no activity handles it,
          // the general optimization settings list is opened instead, and true means either one
          // started.
          Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
          intent.setData(Uri.parse("package:" + context.getPackageName()));
          context.startActivity(intent);
          result = true;
        } catch (ActivityNotFoundException e) {
          try {
            Intent manualIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            context.startActivity(manualIntent);
            result = true;
          } catch (ActivityNotFoundException e2) {
            e2.printStackTrace();
          }
        }
      }
    }
    return result;
  }

  public static boolean isNeedShowPermissionGuideActivity(Context context) {
    boolean result = false;

    // A guide is needed when Bluetooth is off, lacks permission or has no adapter; otherwise only
    // when location is denied and the user has not been recorded as refusing it.
    if (!GeneralUtil.isBluetoothEnabled(context)) {
      result = true;
    } else if (GeneralUtil.isLocationDenied(context)
            && !PrefUtils.getUserDeniedLocation(context)) {
      result = true;
    }

    return result;
  }

  public static String getSystemTypeName() {
    return "Android";
  }

  /**
   * Check if the given network type and subtype is a fast connection
   */
  public static boolean isConnectionFast(int type, int subType) {
    // Wi-Fi always counts as fast; mobile is decided by the radio subtype below; any other network
    // type counts as slow.
    if (type == ConnectivityManager.TYPE_WIFI) {
      return true;
    } else if (type == ConnectivityManager.TYPE_MOBILE) {
      switch (subType) {
        // 2G-era subtypes (1xRTT, CDMA, EDGE, GPRS, iDEN) are slow, while 3G and later, including
        // LTE and NR, are fast.
        case TelephonyManager.NETWORK_TYPE_1xRTT:
          return false;
        case TelephonyManager.NETWORK_TYPE_CDMA:
          return false;
        case TelephonyManager.NETWORK_TYPE_EDGE:
          return false;
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
          return true;
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
          return true;
        case TelephonyManager.NETWORK_TYPE_GPRS:
          return false;
        case TelephonyManager.NETWORK_TYPE_HSDPA:
          return true;
        case TelephonyManager.NETWORK_TYPE_HSPA:
          return true;
        case TelephonyManager.NETWORK_TYPE_HSUPA:
          return true;
        case TelephonyManager.NETWORK_TYPE_UMTS:
          return true;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
          return true;
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
          return true;
        case TelephonyManager.NETWORK_TYPE_HSPAP:
          return true;
        case TelephonyManager.NETWORK_TYPE_IDEN:
          return false;
        case TelephonyManager.NETWORK_TYPE_LTE:
          return true;
        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
          return true;
        case TelephonyManager.NETWORK_TYPE_IWLAN:
          return true;
        case TelephonyManager.NETWORK_TYPE_NR:
          return true;
        // Unknown
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        // Unknown and unlisted subtypes count as slow.
        default:
          return false;
      }
    } else {
      return false;
    }
  }

  public static boolean isEqualTo(final int osVersion) {
    // These comparisons take an API level, such as a Build.VERSION_CODES constant, not a marketing
    // version number.
    return Build.VERSION.SDK_INT == osVersion;
  }

  public static boolean isGreaterThan(final int osVersion) {
    return Build.VERSION.SDK_INT > osVersion;
  }

  public static boolean isGreaterThanOrEqual(final int osVersion) {
    return Build.VERSION.SDK_INT >= osVersion;
  }

  public static boolean isLessThan(final int osVersion) {
    return Build.VERSION.SDK_INT < osVersion;
  }

  public static boolean isLessThanOrEqual(final int osVersion) {
    return Build.VERSION.SDK_INT <= osVersion;
  }

  /**
   * 计算平滑后的值
   *
   * @return {估计值, 估计误差协方差}
   */
  public static float[] kalmanCalcEstimate(float curValue, float newValue, float covariance) {
    // With Q = 0 and R = 1 the prediction equals the previous estimate and the predicted
    // covariance is P + 1, a static model with unit noise.
    float Q = 0;
    float R = 1;
    float P = covariance;
    float X = curValue;

    // A curValue of exactly 0 restarts the filter, so a real reading of 0 makes the next call take
    // its measurement as is and reset the covariance to 1.
    if (X == 0) {
      // 如果当前值等于0，代表之前没有数据
      // 所以第一次直接取测量值
      X = R * newValue;
      P = R;
    } else {
      // Do a prediction
      // X_curr = X_last + ΔX (这里位移ΔX为0，表示静止； X_curr代表预测值)
      float X_pred = X * R + Q;
      // The returned covariance must be fed back on the next call: from P = 1 the next P_pred is
      // 2, giving P = 2/3, then P_pred 5/3 and P = 0.625.
      float P_pred = P * R * R + R;

      // Calculate Kalman gain
      float KalmanGain = P_pred * R * (1 / (P_pred * R * R + R));

      // Measurement Update
      // 故 X_curr = X_last + KalmanGain * (X_measure - X_last)
      X = X_pred + KalmanGain * (newValue - R * X_pred);
      // P shrinks to P_pred / (P_pred + 1) and settles near 0.618. In the long run each new
      // reading therefore gets about 62 percent weight; for example current 10, new 20 and
      // covariance 1 give gain 2/3 and an estimate of about 16.67.
      P = P_pred - KalmanGain * R * P_pred;
    }

    return new float[]{X, P};
  }
}
