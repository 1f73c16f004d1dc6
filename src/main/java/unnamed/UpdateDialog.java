/*
 * Shows an update prompt with an HTML message, downloads the APK through a Downloader, mirrors
 * progress in the dialog and in a notification, and hands the finished file to UpdateUtil for
 * verification and install. The action button's label holds the dialog's state: each Downloader
 * callback sets a label, and onActionClick maps the current label back to an action (resume,
 * restart, stop or install). Views and the downloader are built in initViews, which onCreate runs
 * before setDownloading because that method uses closeButton. On Android 6 and later, every click
 * on the action button first passes a storage permission check.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;

public class UpdateDialog extends Dialog implements View.OnClickListener {
    public Context context;
    public ProgressBar progressBar;
    public Button actionButton;
    public View closeButton;
    public View updateContent;
    public TextView speedView, sizeView, messageView;
    public View dialogView;
    public boolean forceUpdate;
    public String updateMessage;
    public String downloadUrl;
    public UpdateNotifier notifier;
    public File apkFile;
    public Downloader downloader;
    /**
     * True once a non-empty file is on disk; when it is set at construction, initViews starts
     * installing immediately.
     */
    public boolean alreadyDownloaded;
    /**
     * Set by onSizeChanged and reused by every later progress update as the right half of the size
     * text.
     */
    public String totalSizeText;
    /**
     * Cleared once the user agrees to download over mobile data, so the warning appears at most
     * once per dialog.
     */
    public boolean warnOnMobile = true;

    public UpdateDialog(Context context, boolean forceUpdate, String updateMessage, String downloadUrl, boolean alreadyDownloaded, File file) {
        super(context, ResourceUtil.getStyleId(context, "LSDialog"));
        this.context = context;
        this.forceUpdate = forceUpdate;
        this.updateMessage = updateMessage;
        this.downloadUrl = downloadUrl;
        this.alreadyDownloaded = alreadyDownloaded;
        this.apkFile = file;
    }

    /**
     * 判断当前网络类型
     *
     * @return 0 无网络，1 网络未连接，2 以太网，3 wifi，4 移动网络，-1 未知网络
     */
    public static int networkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null)
            return 0;
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null)
            return 0;
        if (!networkInfo.isConnected())
            return 1;
        if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
            return 2;
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return 3;
        // Only the listed subtypes give 4; any other mobile subtype returns -1, so onActionClick
        // shows no mobile-data warning for it.
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return 4;
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * Picks the unit by binary thresholds and keeps one decimal: 1536 gives 1.5KB, 5242880 gives
     * 5.0MB, and anything under 1 MB is shown in KB.
     */
    public String formatSize(long size) {
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        return size < 1024 * 1024
                ? decimalFormat.format(size / 1024.0) + "KB"
                : size < 1024 * 1024 * 1024
                ? decimalFormat.format(size / 1024.0 / 1024.0) + "MB"
                : decimalFormat.format(size / 1024.0 / 1024.0 / 1024.0) + "GB";

    }

    /**
     * Needs dialogView inflated first; the id is looked up by resource name through ResourceUtil.
     */
    public final View findViewByResName(String name) {
        int id = ResourceUtil.getViewId(getContext(), name);
        return dialogView.findViewById(id);
    }

    public final void initViews() {
        int layoutId = ResourceUtil.getLayoutId(getContext(), "ls_view_dialog_update");
        // Inflated without a parent and only later passed to setContentView, so all view lookups
        // go through dialogView.
        dialogView = LayoutInflater.from(getContext()).inflate(layoutId, null, false);
        closeButton = findViewByResName("img_dialog_close");
        updateContent = findViewByResName("update_content");
        actionButton = (Button) findViewByResName("btn_dialog_update");
        messageView = (TextView) findViewByResName("btn_dialog_msg");
        messageView.setTextIsSelectable(true);
        sizeView = (TextView) findViewByResName("update_progress_size");
        speedView = (TextView) findViewByResName("update_progress_speed");
        progressBar = (ProgressBar) findViewByResName("ls_progressbar");
        closeButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
        notifier = new UpdateNotifier(getContext());
        // The downloader delivers these callbacks on the main thread, so they update views
        // directly.
        downloader = new Downloader(getContext(), downloadUrl, apkFile.getAbsolutePath(), new Downloader.DownloadListener() {

            @Override
            public void onPercentChanged(int percent, long length) {
                notifier.showProgressNotification("下载新版本 " + UpdateUtil.remoteVersion, "下载进度：" + percent + "%", percent, null);
                speedView.setText(percent + "%");
                progressBar.setProgress(percent);
                sizeView.setText(formatSize(length) + "/" + totalSizeText);
            }

            @Override
            public void onSizeChanged(long totalSize, long downloadLength) {
                // Arrives before any percent update of a run, so totalSizeText is ready when
                // onPercentChanged formats its text.
                updateContent.setVisibility(View.VISIBLE);
                setActionButton("停止下载", false);
                totalSizeText = formatSize(totalSize);
                sizeView.setText(formatSize(downloadLength) + "/" + totalSizeText);
            }

            @Override
            public void onFinished(File file) {
                final Toast toast;
                // An empty or missing file counts as a failure even though the downloader reported
                // completion, for example after a zero-length response.
                if (file != null && file.length() > 0) {
                    apkFile = file;
                    alreadyDownloaded = true;
                    updateContent.setVisibility(View.INVISIBLE);
                    setActionButton("马上安装", true);
                    UpdateUtil.saveFileSize(context, file.getName(), file.length());
                    notifier.showProgressNotification("下载新版本 " + UpdateUtil.remoteVersion, "下载完毕，请点击安装", 100, UpdateUtil.buildInstallIntent(getContext().getApplicationContext(), apkFile));
                    // The simulated click goes through onClick's permission check and, now that
                    // the label is the install one, into verification.
                    actionButton.performClick();
                    toast = Toast.makeText(context, "下载完成", Toast.LENGTH_SHORT);
                } else {
                    setActionButton("重新下载", true);
                    notifier.showProgressNotification("下载新版本 " + UpdateUtil.remoteVersion, "下载失败", 0, null);
                    toast = Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT);
                }
                toast.show();
            }

            @Override
            public void onError(Exception e) {
                Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                notifier.showProgressNotification("下载新版本 " + UpdateUtil.remoteVersion, "下载失败", 0, null);
                // Network errors set the start label, which resumes from the partial file; any
                // other error sets the re-download label, which restarts from zero.
                setActionButton(e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof SocketException ? "开始下载" : "重新下载", true);
            }

            @Override
            public void onStop() {
                // start() also triggers a stop when no download is active, so a restart briefly
                // shows the start label until the size update arrives.
                updateContent.setVisibility(View.INVISIBLE);
                setActionButton("开始下载", true);
                notifier.showProgressNotification("下载新版本 " + UpdateUtil.remoteVersion, "已停止下载", 0, null);
            }
        });

        setCanceledOnTouchOutside(false);
        setMessage(updateMessage);

        setContentView(dialogView);

        // A file downloaded earlier skips straight to verification and install.
        if (alreadyDownloaded) {
            setActionButton("马上安装", true);
            notifier.showProgressNotification("下载新版本 " + UpdateUtil.remoteVersion, "下载完毕，请点击安装", 100, UpdateUtil.buildInstallIntent(getContext().getApplicationContext(), apkFile));
            actionButton.performClick();
        } else
            setActionButton("开始下载", true);
    }

    /**
     * The enabled flag only picks the background color; it does not change whether the button
     * reacts to clicks.
     */
    public final void setActionButton(String txt, boolean enabled) {
        if (actionButton != null) {
            actionButton.setText(txt);
            actionButton.setBackgroundColor(Color.parseColor(enabled ? "#112233" : "#AAAAAA"));
        }
    }

    /**
     * While set, back-press cancel is blocked and the close button is hidden; onCreate calls it
     * with forceUpdate.
     */
    public void setDownloading(boolean isDownloading) {
        setCancelable(!isDownloading);
        closeButton.setVisibility(isDownloading ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Labels must match these exact strings; any other text, such as the verification label, maps
     * to -1 and the click does nothing.
     */
    public final void onActionClick() {
        int actionIndex = -1;
        switch (actionButton.getText().toString()) {
            case "开始下载":
                actionIndex = 0;
                break;
            case "马上安装":
                actionIndex = 1;
                break;
            case "停止下载":
                actionIndex = 2;
                break;
            case "重新下载":
                actionIndex = 3;
                break;
        }
        switch (actionIndex) {
            case 0:
                // On mobile data the download waits for the user to continue in UpdateTipsDialog;
                // if they do not, nothing starts.
                if (warnOnMobile && networkType(getContext()) == 4) {
                    UpdateTipsDialog tipsDialog = new UpdateTipsDialog(context);
                    tipsDialog.show();
                    tipsDialog.setCallback(new UpdateTipsDialog.ContinueCallback() {
                        @Override
                        public void onContinue() {
                            warnOnMobile = false;
                            downloader.resume();
                            setActionButton("停止下载", false);
                        }
                    });
                    return;
                }
                downloader.resume();
                setActionButton("停止下载", false);
                break;
            case 3:
                downloader.start();
                setActionButton("停止下载", false);
                break;
            case 1:
                // Disabled during verification so repeated clicks cannot start a second check; the
                // callback restores the install or re-download label and re-enables the button.
                actionButton.setEnabled(false);
                setActionButton("正在校验安装文件...", false);
                UpdateUtil.verifyAndInstall(context, apkFile, new UpdateUtil.VerifyCallback() {
                    @Override
                    public void onVerified(boolean passed) {
                        setActionButton(passed ? "马上安装" : "重新下载", true);
                        actionButton.setEnabled(true);
                    }
                });
                break;
            case 2:
                // The label changes at once; the downloader later reports onStop, which sets the
                // same label again.
                downloader.stop();
                setActionButton("开始下载", true);
                break;
        }
    }

    /**
     * The message is treated as HTML; Android 7 and later use the overload that takes a mode flag.
     */
    public final void setMessage(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            messageView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        else
            messageView.setText(Html.fromHtml(html));
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            // A forced update cannot be dismissed with the close button; the user only gets a
            // toast.
            if (forceUpdate) {
                Toast.makeText(context, "亲爱的主人，为了更好的游戏体验，请务必更新哦!", Toast.LENGTH_SHORT).show();
            } else {
                cancel();
            }
        } else if (v == actionButton) {
            // 先检查下权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int p = context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid());
                // After a denial the click is dropped; the permission request follows three
                // seconds later, only when the context is an Activity, and the user must click
                // again afterwards.
                if (p == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(context,
                            "没有存储权限，无法下载更新包，请到设置-应用管理中开启-存储权限",
                            Toast.LENGTH_SHORT).show();
                    if (context instanceof Activity) {
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((Activity) context).requestPermissions(
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2019072200);
                            }
                        }, 3000L);

                    }
                    return;
                }
            }

            onActionClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        setDownloading(forceUpdate);
    }


}
