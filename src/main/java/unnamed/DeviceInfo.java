/*
 * Reads device identifiers and network, display, zone and app facts through Android system
 * services, returning the empty string instead of null or an exception for most string values. For
 * the three hardware ids, the getter reads the store, fills it from the device when it is empty,
 * and then reads the store again, so later calls keep the stored value even if the device reports
 * another. The remaining helpers copy text to the clipboard and render a view to a PNG file.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Device and app facts for the notice page. imei, imei2 and mac are read from the device once and
 * kept in DeviceStore; each value is empty where a permission or the device gives none.
 */
public class DeviceInfo {

    public static String getImei(Context context) {
        // An empty stored value counts as unread, so a device that yields no IMEI is queried again
        // on every call.
        if (TextUtils.isEmpty(DeviceStore.getImei(context))) {
            DeviceStore.setImei(context, readImei(context, 0));
        }
        // The result is read back from the store rather than taken from the fresh value, so the
        // stored one always wins.
        return DeviceStore.getImei(context);
    }

    public static String getImei2(Context context) {
        // Same pattern as getImei, using SIM slot 1.
        if (TextUtils.isEmpty(DeviceStore.getImei2(context))) {
            DeviceStore.setImei2(context, readImei(context, 1));
        }
        return DeviceStore.getImei2(context);
    }

    public static String getMac(Context context) {
        if (TextUtils.isEmpty(DeviceStore.getMac(context))) {
            WifiInfo info = getWifiInfo(context);
            // No WifiInfo or a null address stores the empty string, and the next call tries
            // again.
            DeviceStore.setMac(context, info == null ? "" : orEmpty(info.getMacAddress()));
        }
        return DeviceStore.getMac(context);
    }

    public static String readImei(Context context, int slot) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // API 26 and up uses getImei(slot) and API 23 to 25 uses getDeviceId(slot); older
            // versions serve only slot 0 through getDeviceId(), and any other slot gives the empty
            // string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return orEmpty(manager.getImei(slot));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return orEmpty(manager.getDeviceId(slot));
            }
            return slot == 0 ? orEmpty(manager.getDeviceId()) : "";
        } catch (Exception e) {
            // Any failure, such as a SecurityException without READ_PHONE_STATE, gives the empty
            // string.
            return "";
        }
    }

    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getLine1Number can be null when no number is known; null is mapped to empty.
            return orEmpty(manager.getLine1Number());
        } catch (Exception e) {
            return "";
        }
    }

    public static WifiInfo getWifiInfo(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return manager.getConnectionInfo();
        } catch (Exception e) {
            // Null on any failure; every caller below maps null to the empty string.
            return null;
        }
    }

    public static String getSsid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? "" : orEmpty(info.getSSID());
    }

    public static String getBssid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info == null ? "" : orEmpty(info.getBSSID());
    }

    public static String getLanIp(Context context) {
        try {
            // Walks the interfaces and their addresses in enumeration order and returns the first
            // IPv4 address that is not loopback; IPv6 addresses are skipped, and if none is found
            // the empty string follows.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAndroidId(Context context) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public static String getDeviceName(Context context) {
        // Settings.Global.DEVICE_NAME exists from API 25; null is mapped to empty.
        return orEmpty(Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME));
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenWidth(Context context) {
        // Pixels for the current configuration, so width and height swap with orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getVersionName(Context context) {
        try {
            // versionName from the manifest; a failed lookup gives the empty string.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getGameName(Context context) {
        // The application label from the manifest, as shown under the launcher icon.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static void copyToClipboard(Context context, String text, String label) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // label becomes the clip's description; text replaces whatever the primary clip held.
        manager.setPrimaryClip(ClipData.newPlainText(label, text));
    }

    public static File saveViewAsImage(Context context, View view) throws IOException {
        // The bitmap takes the view's current size, so the view must be laid out with non-zero
        // width and height; Bitmap.createBitmap rejects zero.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The name is the package name, an underscore and the current time in milliseconds, so
        // saves made in different milliseconds get different names.
        File file = new File(dir, context.getPackageName() + "_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    public static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
