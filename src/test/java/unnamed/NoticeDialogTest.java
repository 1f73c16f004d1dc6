/*
 * Checks NoticeDialog, its LSWebView and the page bridges under Robolectric. Each test shows a
 * dialog over a blank activity, then drives the WebView clients and the JavaScript interface
 * object directly, as the page would. The effects are read from dialog state, started intents, the
 * clipboard, saved files and DeviceStore values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebViewClient;

import com.fenterex.h5.utils.announcement.LSWebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NoticeDialogTest {
    private static final String URL = "https://notice.example/page.html";
    private Activity activity;
    private NoticeDialog dialog;
    private LSWebView webView;
    private NoticeDialog.JsBridge bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new NoticeDialog(activity, URL);
        dialog.show();
        // Runs anything that show posted to the main thread before the WebView and bridge are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        webView = dialog.webView;
        // The bridge object is fetched by the name the dialog registers it under for JavaScript.
        bridge = (NoticeDialog.JsBridge) shadowOf(webView).getJavascriptInterface("mengyou");
    }

    @Test
    public void showsPageAndClosesOnWindowClose() {
        // The dialog must load its URL in a JavaScript-enabled view and close when the page calls
        // window.close().
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(dialog.isShowing());
        shadowOf(webView).getWebChromeClient().onCloseWindow(webView);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void payLinksGoToTheSystem() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A web link stays in the view; any other scheme is consumed and handed to the activity as
        // an ACTION_VIEW intent with the same data.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://notice.example/next.html"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "alipays://platformapi/startapp"));
        assertEquals("alipays://platformapi/startapp", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backGoesBackInPageHistory() {
        ShadowWebView page = shadowOf(webView);
        // Two history entries let back go back once, so the dialog must call goBack instead of
        // closing.
        page.pushEntryToHistory(URL);
        page.pushEntryToHistory(URL + "#more");
        dialog.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
    }

    @Test
    public void bridgeControlsTheDialog() {
        // setCancelable takes an int, and 1 is expected to make the dialog not cancelable;
        // contentNoticeView 0 hides the dialog and 1 shows it again, each seen only after the main
        // looper runs.
        bridge.setCancelable(1);
        assertFalse(shadowOf(dialog).isCancelable());
        bridge.contentNoticeView(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        bridge.contentNoticeView(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void bridgeCopiesAndOpensOutside() throws Exception {
        // Copy puts the text on the clipboard as the primary clip's first item.
        bridge.CopyStringWithString("礼包码 ABC123");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("礼包码 ABC123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        bridge.openOutApWithString("weixin://dl/chat");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("weixin://dl/chat", view.getDataString());

        // Mail takes a JSON string: input that does not parse starts nothing, while mailto,
        // subject and body produce a chooser wrapping an intent whose data is the mailto address.
        bridge.openMialWithString("not json");
        assertNull(shadowOf(activity).getNextStartedActivity());
        bridge.openMialWithString(new JSONObject().put("mailto", "kf@example.com").put("subject", "s").put("body", "b").toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:kf@example.com", mail.getDataString());
    }

    @Test
    public void bridgeSavesPageAsPng() throws Exception {
        // Robolectric's WebView has no engine to size it; a device's fills the dialog.
        webView.setRight(dialog.contentView.getWidth());
        webView.setBottom(dialog.contentView.getHeight());
        bridge.saveContentViewAsImage();
        // Exactly one file is saved in Pictures, and its first four bytes are the start of the PNG
        // signature.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        byte[] header = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 4);
        assertTrue(Arrays.equals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, header));
    }

    @Test
    public void getInfoReportsStoredIdsAndPage() throws Exception {
        // getInfo nests its fields under sysinfo: the stored IMEI, the package name, the page URL
        // as host, and gname.
        DeviceStore.setImei(activity, "860000000000001");
        JSONObject sysinfo = new JSONObject(bridge.getInfo()).getJSONObject("sysinfo");
        assertEquals("com.fenterex.h5", sysinfo.getString("dpgn"));
        assertEquals("860000000000001", sysinfo.getString("imei"));
        assertEquals(URL, sysinfo.getString("host"));
        assertEquals("Game", sysinfo.getString("gname"));
    }

    @Test
    public void imeiIsReadOnceAndKept() {
        // Grants the phone permission and sets both slots; slot 0 is read only once, so changing
        // it later changes neither the result nor the store.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei(0, "860000000000001");
        shadowOf(telephony).setImei(1, "860000000000002");
        assertEquals("860000000000001", DeviceInfo.getImei(activity));
        assertEquals("860000000000002", DeviceInfo.getImei2(activity));
        shadowOf(telephony).setImei(0, "860000000000009");
        assertEquals("860000000000001", DeviceInfo.getImei(activity));
        assertEquals("860000000000001", DeviceStore.getImei(activity));
    }

    @Test
    public void pageBridgeClosesActivityAndGivesActivationJson() throws Exception {
        DeviceStore.setImei(activity, "860000000000001");
        DeviceStore.setOaid(activity, "oaid-1");
        // This is unnamed.JsBridge, not the dialog's inner bridge: getDeviceInfo is expected to
        // give the activation JSON, and close finishes the activity.
        JsBridge page = new JsBridge(activity);
        JSONObject json = new JSONObject(page.getDeviceInfo());
        assertEquals("860000000000001", json.getString("imei"));
        assertEquals("oaid-1", json.getString("oaid"));
        assertEquals("com.fenterex.h5", json.getString("dpgn"));
        page.close();
        assertTrue(activity.isFinishing());
    }
}
