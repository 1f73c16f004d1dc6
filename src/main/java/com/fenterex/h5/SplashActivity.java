/*
 * Builds the device activation JSON as one string: ids from DeviceInfo and IdProvider plus system
 * and package fields, collected in a map and then converted to JSON.
 */
package com.fenterex.h5;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import unnamed.DeviceInfo;
import unnamed.IdProvider;

public class SplashActivity extends Activity {

    // The device's ids and system fields, under the keys the notice page's getInfo uses.
    public static String buildActivationJson(Context context) {
        // HashMap keeps no order, so the keys in the JSON string come out in no fixed order.
        Map<String, Object> map = new HashMap<>();
        map.put("imei", DeviceInfo.getImei(context));
        map.put("imei2", DeviceInfo.getImei2(context));
        map.put("mac", DeviceInfo.getMac(context));
        // oaid is only what DeviceStore holds; nothing here reads it from the device.
        map.put("oaid", IdProvider.getOaid(context));
        map.put("android_id", DeviceInfo.getAndroidId(context));
        map.put("brand", DeviceInfo.getBrand());
        map.put("mode", DeviceInfo.getModel());
        map.put("os", "2");
        map.put("osver", DeviceInfo.getOsVersion());
        map.put("pver", DeviceInfo.getVersionName(context));
        map.put("dpgn", context.getPackageName());
        return new JSONObject(map).toString();
    }
}
