/*
 * Exposes close and getDeviceInfo to page JavaScript in a WebView. close casts context to
 * Activity, so the bridge must be built with one or close throws.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.fenterex.h5.SplashActivity;

public class JsBridge {
    public Context context;

    public JsBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void close() {
        Activity activity = (Activity) context;
        activity.finish();
        System.gc();
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return SplashActivity.buildActivationJson(context);
    }
}
