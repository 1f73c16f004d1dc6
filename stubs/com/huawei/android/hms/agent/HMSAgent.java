package com.huawei.android.hms.agent;

import android.app.Activity;
import android.util.Log;

import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.hms.support.api.entity.game.GameUserData;

/**
 * Stand-in for the HMS agent, a sign-in service that is not rebuilt here. It answers at once:
 * connect with {@link #connectResult}, checkUpdate with 0, Game.login with
 * {@link Game#loginResult} (an authorized player on 0, none otherwise), and logs the float window
 * calls with tag "HMSAgent".
 */
public final class HMSAgent {
    public static int connectResult = 0;

    public interface ConnectHandler {
        void onConnect(int rst);
    }

    public interface CheckUpdateHandler {
        void onResult(int rtnCode);
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        // Calls back at once on the caller's thread, unlike HMS, which connects to its service
        // first.
        handler.onConnect(connectResult);
    }

    public static void checkUpdate(Activity activity, CheckUpdateHandler handler) {
        handler.onResult(0);
    }

    public static final class Game {
        public static int loginResult = 0;

        public static void login(LoginHandler handler, int forceLogin) {
            // Ignores forceLogin and never calls onChange.
            handler.onResult(loginResult, loginResult == 0 ? new GameUserData(1) : null);
        }

        public static void showFloatWindow(Activity activity) {
            Log.i("HMSAgent", "showFloatWindow");
        }

        public static void hideFloatWindow(Activity activity) {
            Log.i("HMSAgent", "hideFloatWindow");
        }
    }
}
