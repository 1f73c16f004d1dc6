/*
 * Handles an app self-update. checkUpdate stores the server's update fields in static state and,
 * when a type is present, opens an UpdateDialog on the main thread. File names are derived from
 * the download URL, and a length saved per file name lets a finished download be reused.
 * verifyAndInstall later hashes the APK off the main thread, compares it with the stored MD5 and
 * launches the system installer, so it depends on checkUpdate having set expectedMd5 first.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenterex.h5.App;
import com.fenterex.h5.utils.update.fileprovider.LSUpdateProvider;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;

public class UpdateUtil {
    /**
     * These fields are set only by checkUpdate and are shared with the dialog and verification
     * steps.
     */
    public static String updateMessage;
    public static String expectedMd5;
    public static String downloadUrl;
    public static String updateType;
    public static String remoteVersion;

    public interface VerifyCallback {
        void onVerified(boolean passed);
    }

    public interface CompletionCallback {
        void onComplete();
    }

    public static String buildFileName(Context context, String url) {
        String fileName = null;
        if (TextUtils.isEmpty("url")) {
            return null;
        }
        // Takes the text after the last slash, or the whole string if there is no slash. For
        // example, a path ending in /game becomes game.apk, one ending in v2.apk stays as it is,
        // and a trailing slash falls back to the app name.
        fileName = url.substring(url.lastIndexOf("/") + 1);
        if (!TextUtils.isEmpty(fileName)) {
            if (!fileName.contains(".apk")) {
                fileName += ".apk";
            }
        } else {
            fileName = App.getInstance().appName + ".apk";
        }
        System.out.println("下载的文件名：" + fileName);
        return fileName;
    }

    public static String computeMd5(File file) {
        // Returns null for a missing path or a directory, and also when opening, reading or
        // hashing fails.
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        FileInputStream in;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Sign 1 keeps the value positive, but toString drops leading zero digits. A digest whose
        // first byte is 0x0a therefore yields 31 hex characters, and the loop pads it back to 32.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        StringBuilder md5 = new StringBuilder(bigInt.toString(16));
        while (md5.length() < 32) {
            md5.insert(0, "0");
        }
        return md5.toString();
    }

    public static void installApk(Context context, File apkFile) {
        context.startActivity(buildInstallIntent(context, apkFile));
    }

    public static void saveFileSize(Context context, String fileName, long length) {
        context.getSharedPreferences("update_pref", Context.MODE_PRIVATE).edit()
                .putLong(fileName, length).apply();
    }

    public static void verifyAndInstall(Context context, File apkFile, VerifyCallback cb) {
        // Runs on the main looper so the toast and the installer start happen on the UI thread. A
        // what of 1 means verified; anything else means failed.
        final Handler handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        // 校验失败
                        Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        // 校验成功，弹出安装对话框
                        installApk(context, apkFile);
                        break;
                }
                if (cb != null)
                    cb.onVerified(msg.what != 0);
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                if (apkFile != null) {
                    String actualMd5 = computeMd5(apkFile);
                    // A null hash from an unreadable file also counts as a mismatch. A mismatched
                    // file is deleted, so it is not later treated as already downloaded.
                    if (!expectedMd5.equals(actualMd5)) {
                        msg.what = 0;
                        msg.obj = "下载的文件异常，请尝试重启App后重新下载";
                        apkFile.delete();
                    } else {
                        msg.what = 1;
                    }
                } else {
                    msg.what = 0;
                    msg.obj = "\"安装失败：安装文件为空，请尝试重新下载\"";
                }

                handler.sendMessage(msg);
            }
        }).start();
    }

    public static void checkUpdate(Context context, JSONObject object, CompletionCallback callback) {
        // No server data means there is nothing to offer, so the caller continues at once.
        if (object == null) {
            callback.onComplete();
            return;
        }
        // optString returns an empty string for absent keys, so these fields are never null after
        // this point; an empty type means no update.
        updateMessage = object.optString("msg");
        expectedMd5 = object.optString("file_md5");
        downloadUrl = object.optString("url");
        updateType = object.optString("type","");
        remoteVersion = object.optString("pver");

        if (!updateType.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // A type of "1" forces the update; any other non-empty type makes it optional.
                    showUpdateDialog(context, "1".equals(updateType), updateMessage, downloadUrl, callback);
                }
            });
        } else {
            callback.onComplete();
        }
    }

    public static void showUpdateDialog(Context context, final boolean forceUpdate, String msg, String url, CompletionCallback cb) {
        openUpdateDialog(context, forceUpdate, msg, url, cb);
    }

    public static long getSavedFileSize(Context context, String name) {
        return context.getSharedPreferences("update_pref", Context.MODE_PRIVATE).getLong(name, 0);
    }


    public static Intent buildInstallIntent(Context context, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // From Android N a file URI cannot be passed to another app, so a content URI from the
        // provider is used with read and write grants.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = LSUpdateProvider.getUriForFile(context, apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    public static void openUpdateDialog(Context context, final boolean forceUpdate, String msg, String downloadUrl, CompletionCallback callback) {
        String fileName = UpdateUtil.buildFileName(context, downloadUrl);
        File file = new File(LSUpdateProvider.getDownloadDir(context), fileName);
        // A file counts as complete only if it exists and its length equals the size saved under
        // its name. With no saved size, the default 0 matches only an empty file.
        boolean alreadyDownloaded = file.exists() && UpdateUtil.getSavedFileSize(context, fileName) == file.length();
        UpdateDialog dialog = new UpdateDialog(context, forceUpdate, msg, downloadUrl, alreadyDownloaded, file);
        dialog.show();
        // A forced update never calls onComplete from here, so the caller does not move on past
        // the dialog.
        if (!forceUpdate) {
            dialog.setOnDismissListener(d -> callback.onComplete());
        }
    }

}
