/*
 * Downloads one URL to a file on a worker thread and reports sizes, progress, completion, stop and
 * errors to a DownloadListener. start() begins from scratch and overwrites the file, while
 * resume() continues from the bytes already on disk with an HTTP Range request; stop() only raises
 * a flag that the worker checks between chunks. The worker never calls the listener directly: it
 * posts numbered messages to a main-looper Handler, which turns them into listener calls on the
 * main thread. downloadFuture tracks the running task and is what start, resume and stop test to
 * decide whether a download is active.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Downloader {
    /**
     * Shared by the download task and the waiter that start() queues, so both can run at once.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();
    public Future<?> downloadFuture;
    public Future<?> retryFuture;
    /**
     * Written by stop() on the caller's thread and read by the worker after each chunk read, hence
     * volatile; start() and resume() clear it before submitting.
     */
    public volatile boolean stopRequested;
    /**
     * Shared across runs; with updateIntervalMs it limits percent messages to one per interval,
     * except for the chunk that reaches the expected length.
     */
    public long lastUpdateTime = 0;
    public int updateIntervalMs = 888;

    public String url;
    public String filePath;
    // when true, the existing file is ignored and overwritten instead of being continued
    public boolean overwrite;
    public DownloadListener listener;

    /**
     * Every method is called through handler, so on the main thread and never on the download
     * thread.
     */
    public interface DownloadListener {
        void onFinished(File file);
        void onError(Exception e);
        void onPercentChanged(int percent, long currentSize);
        void onStop();
        void onSizeChanged(long fileLength, long currentSize);
    }

    public Downloader(Context context, String url, String filePath, DownloadListener listener) {
        this.url = url;
        this.filePath = filePath;
        this.listener = listener;
    }

    /**
     * Calls stop() first, so with nothing running the listener gets onStop before the new
     * download's messages; with a download running, the flag is set and a waiter is queued that
     * calls start() again once that task ends.
     */
    public void start() {
        stop();
        if (downloadFuture == null || downloadFuture.isDone()) {
            stopRequested = false;
            overwrite = true;
            downloadFuture = executor.submit(downloadTask);
        } else {
            if (retryFuture == null || retryFuture.isDone()) {
                // waits for the running download to end, then starts again
                retryFuture = executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Polls downloadFuture until it is done; the recursive start() then finds
                        // no active task and takes the first branch.
                        while (true) {
                            if (downloadFuture.isDone()) {
                                break;
                            }
                        }
                        start();
                    }
                });
            } else {
                // A waiter is already queued, so this request is reported as an error instead of
                // queuing another.
                Message message = Message.obtain(handler);
                message.what = 2;
                message.obj = new RuntimeException("in progress");
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Continues from the current file length; if a task is still active nothing is submitted and
     * the listener gets onError.
     */
    public void resume() {
        if (downloadFuture == null || downloadFuture.isDone()) {
            stopRequested = false;
            overwrite = false;
            downloadFuture = executor.submit(downloadTask);
        } else {
            Message message = Message.obtain(handler);
            message.what = 2;
            message.obj = new RuntimeException("be downloading");
            handler.sendMessage(message);
        }
    }

    /**
     * With no active task the listener is told at once; otherwise onStop comes later from the
     * worker, once it sees the flag after its next chunk read.
     */
    public void stop() {
        if (downloadFuture == null || downloadFuture.isDone()) {
            handler.sendEmptyMessage(4);
        } else {
            stopRequested = true;
        }
    }

    /**
     * Message codes: 0 percent (arg1 percent, obj Long bytes so far), 1 finished (obj File), 2
     * error (obj Exception), 3 sizes (Bundle with fileLength and currentSize), 4 stopped.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    listener.onPercentChanged(msg.arg1, (long) msg.obj);
                    break;
                case 1:
                    listener.onFinished((File) msg.obj);
                    break;
                case 2:
                    listener.onError((Exception) msg.obj);
                    break;
                case 3:
                    Bundle data = msg.getData();
                    listener.onSizeChanged(data.getLong("fileLength"), data.getLong("currentSize"));
                    break;
                case 4:
                    listener.onStop();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            long currentSize = 0;
            File file = new File(filePath);
            // When resuming, the bytes already on disk become the start offset; for example, a
            // 4000-byte partial file yields Range bytes=4000-.
            if (!overwrite && file.exists()) {
                currentSize = file.length();
            }
            HttpURLConnection connection = null;
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("GET");
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setRequestProperty("Connection", "Keep-Alive");
                if (currentSize > 0 && !overwrite) {
                    connection.setRequestProperty("Range", "bytes=" + currentSize + "-");
                }
                File parent = file.getParentFile();
                if (!parent.isDirectory()) {
                    parent.mkdirs();
                }
                // Because the empty file is created here, a later resume reads a length of zero
                // and sends no Range header.
                if (!file.exists()) {
                    file.createNewFile();
                }
                long contentLength;
                // Reading the length makes the connection send the request; getContentLengthLong,
                // available from API 24, also covers bodies beyond the int range.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    contentLength = connection.getContentLength();
                } else {
                    contentLength = connection.getContentLengthLong();
                }
                // A zero-length body is reported as finished straight away, before the response
                // code is checked.
                if (contentLength == 0) {
                    connection.disconnect();
                    Message message = Message.obtain(handler);
                    message.what = 1;
                    message.obj = file;
                    handler.sendMessage(message);
                    return;
                }
                // A server that ignores the Range sends the whole file with OK.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    currentSize = 0;
                }
                // This is the total expected size, -1 when the server gives no length. For
                // example, 4000 bytes on disk plus a 6000-byte response gives 10000.
                long fileLength = contentLength < 0 ? -1 : contentLength + currentSize;
                // Appends only when continuing a partial file; after a 200 reset currentSize is 0
                // and the file is truncated.
                fileOutputStream = new FileOutputStream(file, currentSize > 0);
                // Only 200 and 206 are downloaded; any other code becomes an error whose message
                // is the code.
                if (HttpURLConnection.HTTP_OK == connection.getResponseCode() || HttpURLConnection.HTTP_PARTIAL == connection.getResponseCode()) {
                    Message message = Message.obtain(handler);
                    message.what = 3;
                    Bundle bundle = new Bundle();
                    bundle.putLong("fileLength", fileLength);
                    bundle.putLong("currentSize", currentSize);
                    message.setData(bundle);
                    handler.sendMessage(message);
                    inputStream = connection.getInputStream();
                    byte[] bytes = new byte[1024];
                    int len;
                    while (true) {
                        len = inputStream.read(bytes);
                        if (len == -1) {
                            break;
                        }
                        // The chunk just read is dropped, not written, so the file length stays
                        // equal to the bytes counted for a later resume.
                        if (stopRequested) {
                            break;
                        }
                        fileOutputStream.write(bytes, 0, len);
                        currentSize += len;
                        if (System.currentTimeMillis() - lastUpdateTime > updateIntervalMs || currentSize == fileLength) {
                            message = Message.obtain(handler);
                            message.what = 0;
                            // Computed in long before the int cast; for example, 2500 of 10000
                            // bytes gives 250000 / 10000 = 25. An unknown length reports 0
                            // percent.
                            message.arg1 = fileLength < 0 ? 0 : (int) (currentSize * 100 / fileLength);
                            message.obj = currentSize;
                            handler.sendMessage(message);
                            lastUpdateTime = System.currentTimeMillis();
                        }
                    }
                    inputStream.close();
                    fileOutputStream.close();
                    // A len of -1 means the stream ended; otherwise the loop left because
                    // stopRequested was set.
                    if (len == -1) {
                        // An unknown length (-1) is accepted as complete; a known one must match
                        // the bytes received exactly.
                        if (currentSize == fileLength || fileLength < 0) {
                            message = Message.obtain(handler);
                            message.what = 1;
                            message.obj = file;
                            handler.sendMessage(message);
                        } else {
                            message = Message.obtain(handler);
                            message.what = 2;
                            message.obj = new Exception("currentSize != contentLength");
                            handler.sendMessage(message);
                        }
                    } else {
                        // stopped on request
                        connection.disconnect();
                        handler.sendEmptyMessage(4);
                    }
                } else {
                    Message message = Message.obtain(handler);
                    message.what = 2;
                    message.obj = new Exception(connection.getResponseCode() + "");
                    handler.sendMessage(message);
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including timeouts and an unresolved host, reaches the listener as
                // the exception itself, which UpdateDialog tells apart by type.
                Message message = Message.obtain(handler);
                message.what = 2;
                message.obj = e;
                handler.sendMessage(message);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    };

}
