/*
 * Runs the update flow end to end against a local HTTP server. Each test hands
 * UpdateUtil.checkUpdate an update JSON and presses buttons on the resulting UpdateDialog. It then
 * polls, idling the main looper, for the labels, toasts, notification, file bytes and install
 * intent the flow should produce. The server records every request path with its Range header, so
 * tests can assert exactly which requests and resumes the downloader made.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.fenterex.h5.utils.update.fileprovider.LSUpdateProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    private static final byte[] APK = new byte[5000];
    /**
     * Appended to by the server's threads and read by the test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds slow.apk after its first 1000 bytes; tearDown also counts it down so a held server
     * thread can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Activity activity;
    private boolean completed;

    static {
        // Byte i is (i*31) mod 256, and since 31 is odd no value repeats within 256 bytes, so
        // bytes written at a wrong offset that is not a multiple of 256 break the comparison.
        for (int i = 0; i < APK.length; i++) APK[i] = (byte) (i * 31);
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Wi-Fi by default, so downloads start without the mobile-network tips dialog.
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        // FileProvider keeps path strategies per authority in a static cache; clearing it makes
        // URIs resolve against this test's download folder, not one cached by an earlier test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // Released before stopping, so a server thread waiting in slow.apk can return.
        release.countDown();
        server.stop(0);
    }

    // app.apk and slow.apk serve APK (slow.apk holds back all but its first 1000 bytes until
    // release), answering a Range with 206; whole.apk ignores a Range, chunked.apk gives no
    // length; others are 404.
    private void serve(HttpExchange exchange) {
        try (OutputStream out = exchange.getResponseBody()) {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Recorded as the path alone, or as the path, a space and the Range value, for example
            // /slow.apk bytes=1000-.
            requests.add(path + (range == null ? "" : " " + range));
            if (!path.matches("/(app|slow|whole|chunked)\\.apk")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // The start offset comes from the Range digits, so bytes=1000- becomes 1000; whole.apk
            // always starts at 0 and so answers a Range with the full body.
            int from = range == null || path.equals("/whole.apk") ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Length 0 makes HttpServer use chunked encoding, so chunked.apk sends no
            // Content-Length; otherwise a start of 1000 gives 206 with 4000 bytes.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, path.equals("/chunked.apk") ? 0 : APK.length - from);
            // Only the first slow.apk request, the one without a Range, blocks; its remainder
            // continues from byte 1000 after release.
            if (path.equals("/slow.apk") && range == null) {
                out.write(APK, 0, 1000);
                out.flush();
                release.await();
                from = 1000;
            }
            out.write(APK, from, APK.length - from);
        } catch (Exception ignored) {
            // the client went away
        }
    }

    // Answers one request with fewer bytes than it promises, then closes the connection and its port.
    private static String shortBodyUrl() throws IOException {
        // Uses a backlog of 1 on loopback with a system-chosen port; the thread accepts a single
        // client and then closes both sockets, so a second request finds nothing listening.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (ServerSocket server = socket; Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                while (!in.readLine().isEmpty()) {
                    // skips the request's headers
                }
                // Promises 5000 bytes but sends 5, so the client sees the body end early.
                client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5000\r\n\r\nshort".getBytes());
            } catch (IOException ignored) {
                // the client went away
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/short.apk";
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void setNetwork(int type, int subType) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subType, true, NetworkInfo.State.CONNECTED));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Makes at most 500 polls 20 ms apart, about 10 s, idling the main looper each time so
        // posted UI updates run between checks.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private UpdateDialog offer(String url, String type, String md5) throws Exception {
        // type 1 gives a forced update and 0 an optional one, as the forced and optional tests
        // expect.
        JSONObject json = new JSONObject().put("msg", "<b>新版本</b>").put("file_md5", md5)
                .put("url", url).put("type", type).put("pver", "2.0");
        UpdateUtil.checkUpdate(activity, json, () -> completed = true);
        shadowOf(Looper.getMainLooper()).idle();
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    private UpdateDialog download(String url, String md5) throws Exception {
        UpdateDialog dialog = offer(url, "1", md5);
        // The action button starts the download unless a tips dialog or the permission check steps
        // in, as the mobile and permission tests show.
        dialog.actionButton.performClick();
        return dialog;
    }

    private static void waitForButton(UpdateDialog dialog, String text) throws InterruptedException {
        waitFor(() -> text.equals(dialog.actionButton.getText().toString()));
    }

    private void assertInstallStarted() {
        // The install intent must carry the provider URI for update/app.apk and the
        // package-archive MIME type, so only tests that download app.apk can use this.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.fenterex.h5.lsupdate.fileprovider/update/app.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private static String md5(byte[] bytes) throws Exception {
        File file = File.createTempFile("apk", null);
        Files.write(file.toPath(), bytes);
        // The expected hash is computed by UpdateUtil itself from a temp copy of the bytes.
        return UpdateUtil.computeMd5(file);
    }

    @Test
    public void noUpdateCompletesAtOnce() throws Exception {
        // No JSON, or JSON with only a url, must complete at once and show no dialog.
        UpdateUtil.checkUpdate(activity, null, () -> completed = true);
        assertTrue(completed);
        completed = false;
        UpdateUtil.checkUpdate(activity, new JSONObject().put("url", url("/app.apk")), () -> completed = true);
        assertTrue(completed);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void forcedUpdateCannotBeClosed() throws Exception {
        UpdateDialog dialog = offer(url("/app.apk"), "1", "");
        assertEquals(View.INVISIBLE, dialog.closeButton.getVisibility());
        // When forced, close is hidden, the dialog is not cancelable, and a click on close changes
        // nothing and completes nothing.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.closeButton.performClick();
        assertTrue(dialog.isShowing());
        assertEquals("开始下载", dialog.actionButton.getText().toString());
        assertFalse(completed);
    }

    @Test
    public void dismissingOptionalUpdateCompletes() throws Exception {
        UpdateDialog dialog = offer(url("/app.apk"), "0", "");
        assertEquals(View.VISIBLE, dialog.closeButton.getVisibility());
        // When optional, closing dismisses the dialog and runs the completion callback.
        dialog.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(completed);
    }

    @Test
    public void downloadVerifiesAndInstalls() throws Exception {
        UpdateDialog dialog = download(url("/app.apk"), md5(APK));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        waitForButton(dialog, "马上安装");
        assertArrayEquals(APK, Files.readAllBytes(dialog.apkFile.toPath()));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        assertEquals("100%", dialog.speedView.getText().toString());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertInstallStarted();
        // A single request with no Range, because a fresh file is fetched whole.
        assertEquals(List.of("/app.apk"), requests);
    }

    @Test
    public void downloadedFileOpensAtInstall() throws Exception {
        File file = new File(LSUpdateProvider.getDownloadDir(activity), "app.apk");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), APK);
        // The same bytes on disk, a saved size and a matching MD5 send the dialog straight to
        // install with no request at all.
        UpdateUtil.saveFileSize(activity, "app.apk", APK.length);
        UpdateDialog dialog = offer(url("/app.apk"), "1", md5(APK));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        waitForButton(dialog, "马上安装");
        assertInstallStarted();
        assertTrue(requests.isEmpty());
    }

    @Test
    public void wrongMd5DeletesFileAndOffersRedownload() throws Exception {
        // A wrong MD5 must delete the file, offer a re-download and show the file-error toast
        // instead of installing.
        UpdateDialog dialog = download(url("/app.apk"), "0123456789abcdef0123456789abcdef");
        waitForButton(dialog, "重新下载");
        assertFalse(dialog.apkFile.exists());
        assertEquals("下载的文件异常，请尝试重启App后重新下载", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void httpErrorShortBodyAndNetworkErrorFail() throws Exception {
        String shortBody = shortBodyUrl();
        // missing.apk gives 404 and the first use of shortBody gives a short body, and both leave
        // re-download; the second use finds the port closed, a network error that leaves start
        // download.
        String[][] cases = {{url("/missing.apk"), "重新下载"}, {shortBody, "重新下载"}, {shortBody, "开始下载"}};
        for (String[] failure : cases) {
            UpdateDialog dialog = download(failure[0], "");
            waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(failure[1], dialog.actionButton.getText().toString());
            // Dismissed, with the toast reset, so the next case waits for its own failure toast.
            dialog.dismiss();
            ShadowToast.reset();
        }
    }

    @Test
    public void stopThenContinueAppendsWithRange() throws Exception {
        UpdateDialog dialog = download(url("/slow.apk"), md5(APK));
        // 1000 bytes on disk and updateContent visible mean slow.apk is held mid-download, with
        // the button reading stop download.
        waitFor(() -> dialog.apkFile.length() == 1000 && dialog.updateContent.getVisibility() == View.VISIBLE);
        assertEquals("停止下载", dialog.actionButton.getText().toString());
        // Stop is pressed before release, so the first request ends early, the file keeps its 1000
        // bytes and the button returns to start.
        dialog.actionButton.performClick();
        release.countDown();
        waitFor(() -> dialog.downloader.downloadFuture.isDone() && dialog.updateContent.getVisibility() == View.INVISIBLE);
        assertEquals("开始下载", dialog.actionButton.getText().toString());
        assertEquals(1000, dialog.apkFile.length());

        // Starting again must resume with bytes=1000-, and its 4000 bytes complete the file.
        dialog.actionButton.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(List.of("/slow.apk", "/slow.apk bytes=1000-"), requests);
        assertArrayEquals(APK, Files.readAllBytes(dialog.apkFile.toPath()));
    }

    @Test
    public void wholeBodyForRangeOrNoLengthStillInstalls() throws Exception {
        File partial = new File(LSUpdateProvider.getDownloadDir(activity), "whole.apk");
        partial.getParentFile().mkdirs();
        // A 1000-byte leftover makes the first download ask for bytes=1000-; whole.apk answers 200
        // with all 5000 bytes, so the file must be rewritten from the start, not appended to 6000
        // bytes.
        Files.write(partial.toPath(), Arrays.copyOf(APK, 1000));
        for (String path : new String[]{"/whole.apk", "/chunked.apk"}) {
            UpdateDialog dialog = download(url(path), md5(APK));
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertArrayEquals(APK, Files.readAllBytes(dialog.apkFile.toPath()));
            // Takes the install intent so the next loop's wait sees only a new one.
            shadowOf(activity).getNextStartedActivity();
            dialog.dismiss();
        }
        assertEquals(List.of("/whole.apk bytes=1000-", "/chunked.apk"), requests);
    }

    @Test
    public void mobileNetworkAsksFirst() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE);
        UpdateDialog dialog = download(url("/app.apk"), md5(APK));
        // A mobile network makes the action button open the tips dialog first; back cancels with
        // no request, and continue starts the one download.
        UpdateTipsDialog tips = (UpdateTipsDialog) ShadowDialog.getLatestDialog();
        tips.backButton.performClick();
        assertFalse(tips.isShowing());
        assertEquals("开始下载", dialog.actionButton.getText().toString());

        dialog.actionButton.performClick();
        tips = (UpdateTipsDialog) ShadowDialog.getLatestDialog();
        tips.continueButton.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(List.of("/app.apk"), requests);
    }

    @Test
    public void withoutStoragePermissionNoDownloadStarts() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UpdateDialog dialog = download(url("/app.apk"), "");
        assertEquals("没有存储权限，无法下载更新包，请到设置-应用管理中开启-存储权限", ShadowToast.getTextOfLatestToast());
        // The permission request is expected only after the main looper has run 3 s of delayed
        // work following the toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("开始下载", dialog.actionButton.getText().toString());
        // Leaves 200 ms for any request to reach the server before checking that none did.
        Thread.sleep(200);
        assertTrue(requests.isEmpty());
    }
}
