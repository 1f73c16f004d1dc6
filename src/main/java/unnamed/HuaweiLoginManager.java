/*
 * Wraps the HMS agent to connect, sign the player in and manage the game float window, reporting
 * results to a LoginListener. connect initializes the agent and sets initialized. doLogin requires
 * that flag; when it is false, doLogin reconnects with btnLogin true, so a successful connect
 * calls doLogin again. login only connects, so sign-in itself is reached through doLogin, for
 * example from relogin. authorized gates showFloatWindow.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.game.handler.LoginHandler;
import com.huawei.hms.support.api.entity.game.GameUserData;

public class HuaweiLoginManager {

    public Activity activity;
    public LoginListener loginCallback;
    public boolean authorized = false;
    public boolean initialized = false;

    public HuaweiLoginManager(Activity activity, LoginListener callback) {
        this.activity = activity;
        this.loginCallback = callback;
    }

    public void login() {
        connect(false);
    }

    public final void connect(boolean btnLogin) {
        // An rst of 0 counts as success; any other value clears initialized and reports error -1
        // to the listener.
        HMSAgent.connect(activity, rst -> {

            if (rst == 0) {
                initialized = true;
                if (btnLogin) {
                    doLogin();
                }
            } else {
                initialized = false;
                loginCallback.onError(-1, "初始化失败！");
            }

        });
        // Runs on every connect, and the update result is ignored.
        HMSAgent.checkUpdate(activity, rtnCode -> {

        });
    }

    public final void doLogin() {
        if (!initialized) {
            connect(true);
            return;
        }
        HMSAgent.Game.login(new LoginHandler() {
            @Override
            public void onResult(int retCode, GameUserData userData) {
                if (retCode == 0) {
                    // A success code with null data or an unauthorized user reports nothing to the
                    // listener and leaves authorized unchanged.
                    if (userData != null && userData.getIsAuth() == 1) {
                        authorized = true;
                        loginCallback.onLoginResult(0, "登录成功");
                        HMSAgent.Game.showFloatWindow(activity);
                    }
                } else if (retCode == 7004) {
                    Toast.makeText(activity, "取消登录", Toast.LENGTH_LONG).show();
                    loginCallback.onLoginResult(-1, "取消登录");
                } else {
                    Toast.makeText(activity, "登录失败", Toast.LENGTH_LONG).show();
                    loginCallback.onLoginResult(-1, "登录失败：" + retCode);
                }
            }

            @Override
            public void onChange() {
                loginCallback.onLoginResult(-1, "切换登录：");
            }
        }, 1);
    }

    public void relogin() {
        authorized = false;
        doLogin();
    }

    public void hideFloatWindow() {
        HMSAgent.Game.hideFloatWindow(activity);
    }

    public void showFloatWindow() {
        if (authorized) { // 登录成功后才弹出悬浮窗
            HMSAgent.Game.showFloatWindow(activity);
        }

    }
}
