/*
 * Process-wide entry point that lazily creates one HuaweiLoginManager and forwards login, relogin
 * and float-window calls to it. The listener and Activity are captured only when the first
 * startLogin creates that manager, so setCallback must run before it. Later setCallback calls do
 * not reach a manager that already exists.
 */
package unnamed;

import android.app.Activity;

public class GameSdkManager {
    public static GameSdkManager instance = null;
    public HuaweiLoginManager loginManager = null;
    public LoginListener callback;

    public static GameSdkManager getInstance() {
        if (instance == null) {
            synchronized (GameSdkManager.class) {
                if (instance == null) {
                    instance = new GameSdkManager();
                }
            }
        }

        return instance;
    }

    public LoginListener getCallback() {
        return callback;
    }

    public void startLogin(Activity activity) {
        if (loginManager == null) {
            // Created once; later calls reuse this manager with the first Activity and callback
            // and ignore the activity argument.
            loginManager = new HuaweiLoginManager(activity, callback);
        }
        loginManager.login();
    }

    public void setCallback(LoginListener callback) {
        this.callback = callback;
    }

    public void relogin() {
        loginManager.relogin();
    }

    public void hideFloatWindow() {
        if (loginManager != null)
            loginManager.hideFloatWindow();
    }

    public void showFloatWindow() {
        if (loginManager != null)
            loginManager.showFloatWindow();
    }

}
