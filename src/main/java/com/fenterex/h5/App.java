/*
 * Keeps the running Application in a static field and, at start, reads the app's label and a
 * referer string from the manifest meta-data for other code to use.
 */
package com.fenterex.h5;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import unnamed.DeviceInfo;

public class App extends Application {
    public static App instance;
    public String appName;
    public String referer = "";

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run in onCreate.
        instance = this;
        appName = DeviceInfo.getGameName(this);
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                // With no meta-data bundle or no such key, referer stays the empty string.
                referer = metaData.getString("referer", "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
