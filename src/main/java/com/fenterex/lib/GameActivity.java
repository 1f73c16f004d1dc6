/*
 * Hosts the Unity player and bridges a login SDK to Unity: login() installs a listener once, and
 * each login result or nonzero error code is sent as a string to the "Scripts" object's
 * loginCallback. The lifecycle overrides let the window use display cutouts and hide or show the
 * SDK float window on pause and resume.
 */
package com.fenterex.lib;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import unnamed.GameSdkManager;
import unnamed.LoginListener;

public class GameActivity extends UnityPlayerActivity {

    public void login() {
        // The listener and startLogin run only on the first call; every call, including the first,
        // then posts relogin on the UI thread.
        if (GameSdkManager.getInstance().getCallback() == null) {
            GameSdkManager.getInstance().setCallback(new LoginListener() {
                @Override
                public void onLoginResult(int channelId, String channelUserId) {
                    UnityPlayer.UnitySendMessage("Scripts","loginCallback",channelId + "");
                }

                @Override
                public void onError(int statusCode, String errorString) {
                    // A zero status is not forwarded, and Unity receives error codes and channel
                    // ids through the same callback.
                    if (statusCode != 0){
                        UnityPlayer.UnitySendMessage("Scripts","loginCallback",statusCode + "");
                    }
                }
            });
            GameSdkManager.getInstance().startLogin(UnityPlayer.currentActivity);
        }
        UnityPlayer.currentActivity.runOnUiThread(() -> GameSdkManager.getInstance().relogin());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        GameSdkManager.getInstance().hideFloatWindow();
    }

    @Override
    public void onResume() {
        super.onResume();
        GameSdkManager.getInstance().showFloatWindow();
    }

}
