/*
 * Downloads PAG files over HTTP into a per-version folder under the app's internal files
 * directory, and measures, deletes or wipes that folder. A single download runs in an AsyncTask
 * that writes a ".part" file and renames it when done. A batch fans out to that path and reports
 * once, either after every file succeeds or at the first error. A manifest fetch turns a newline
 * list into such a batch. Static sets track names in flight, busy batches and callbacks awaiting a
 * result, and an atomic flag makes downloads and single deletes refuse work while a wipe runs.
 */
package com.cocos.game.pag;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PagResourceManager {
    private static final String TAG = "Cocos";
    /**
     * Every path is PAG_DIR/PAG_VERSION under the files directory, e.g. pag_assets/1.0.0 for the
     * default version.
     */
    private static final String PAG_DIR = "pag_assets";

    /**
     * Both timeouts are in milliseconds (30 seconds) and apply to the manifest fetch as well as to
     * each file download.
     */
    private static final int CONNECT_TIMEOUT = 30_000;
    private static final int READ_TIMEOUT = 30_000;

    /**
     * Public and mutable, and read afresh each time a path is built, so changing it sends all
     * later lookups, downloads and wipes to a different folder while the old one stays on disk.
     */
    public static String PAG_VERSION = "1.0.0";
    /**
     * Set by clearAllPagResources and reset in the wipe task's background finally block;
     * downloadPag, downloadPagFolder and deletePagFile check it before doing anything.
     */
    private static final AtomicBoolean isCleaning = new AtomicBoolean(false);
    /**
     * Keyed by filename, not URL, so two requests for the same name from different URLs count as
     * duplicates. Entries leave when a task's background work ends, when it is cancelled, or on
     * cancelAllDownloads.
     */
    private static final Set<String> downloadingFiles = Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds baseUrl|PAG_VERSION keys of running batches, removed on batch completion or at the
     * first error.
     */
    private static final Set<String> activeBatchDownloads  = Collections.synchronizedSet(new HashSet<>());
    /**
     * A task reports its result only if it can still remove its callback from here, so clearing
     * this set drops the results of downloads already started.
     */
    private static final Set<DownloadCallback> pendingCallbacks = Collections.synchronizedSet(new HashSet<>());

    /**
     * 获取存储目录（基于PAG_VERSION）
     */
    private static File getStorageDir(Context context) {
        // Creates the folder whenever it is missing, so even queries such as isPagExist or
        // getPagDirSize recreate it after a wipe.
        File dir = new File(context.getFilesDir(), PAG_DIR + "/" + PAG_VERSION);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * 获取PAG存储目录路径
     */
    public static String getPagDirPath(Context context) {
        return getStorageDir(context).getAbsolutePath();
    }

    /**
     * Sums file lengths depth-first; a missing path or a plain file gives 0, and a listFiles
     * failure counts as empty. A folder with a 100-byte file and a subfolder holding 50 bytes
     * gives 150.
     */
    private static long getFolderSize(File folder) {
        long size = 0;
        if (folder.exists() && folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += file.isFile() ? file.length() : getFolderSize(file);
                }
            }
        }
        return size;
    }
    /**
     * 获取PAG文件存储目录大小
     * @param context 上下文
     * @return 目录大小（字节）
     */
    public static long getPagDirSize(Context context) {
        return getFolderSize(getStorageDir(context));
    }

    /**
     * 判断文件是否存在且大小 > 0
     */
    public static boolean isPagExist(Context context, String filename) {
        // A zero-length file counts as absent here, though downloadPag treats any existing target
        // as done.
        File file = getPagFile(context, filename);
        return file.exists() && file.length() > 0;
    }

    /**
     * 获取文件对象
     */
    public static File getPagFile(Context context, String filename) {
        // The name is joined as given and may contain separators or "..", which is why download
        // and delete check the result with isInsideStorageDir.
        return new File(getStorageDir(context), filename);
    }

    private static boolean isInsideStorageDir(Context context, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, and the trailing separator stops a
            // sibling such as pag_assets/1.0.0x from matching the prefix. For filename "../x.pag"
            // the canonical path is pag_assets/x.pag, which fails. "." resolves to the folder
            // itself, which also fails.
            String base = getStorageDir(context).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // Any I/O error while resolving either path is treated as outside the folder.
            return false;
        }
    }

    /**
     * 下载PAG文件
     */
    public static void downloadPag(Context context, String url, String filename, DownloadCallback callback) {
        // Checks run in this order: path containment, wipe flag, finished target, name in flight.
        // Each rejection or hit calls back at once on the caller's thread. Only after all four
        // pass is the name marked, the callback registered and a task started.
        File targetFile = getPagFile(context, filename);

        if (!isInsideStorageDir(context, targetFile)) {
            Log.w(TAG, "文件名无效: " + filename);
            callback.onError("文件名无效");
            return;
        }

        if (isCleaning.get()) {
            Log.w(TAG, "资源清理中，拒绝下载请求: " + filename);
            callback.onError("系统正在清理资源，请稍后再试");
            return;
        }
        // This early path calls back synchronously on the caller's thread, not via onPostExecute.
        // A download writes to a ".part" file first, so the target exists only once complete.
        if (targetFile.exists()) {
            callback.onSuccess(targetFile);
            return;
        }

        // 检查是否已在下载中
        if (downloadingFiles.contains(filename)) {
            Log.w(TAG, "文件已在下载中: " + filename);
            callback.onError("文件已在下载中");
            return;
        }

        // Both entries are recorded before the task starts, because its finally block and
        // onPostExecute remove them.
        downloadingFiles.add(filename);
        pendingCallbacks.add(callback); // 记录需要通知错误的回调

        Log.w(TAG, "文件开始下载: " + filename  + " version: " + PAG_VERSION);
        PagDownloadTask task = new PagDownloadTask(context, filename, callback);
        // execute() runs on AsyncTask's default serial executor, so several downloads queue one
        // behind another.
        task.execute(url);
    }

    /**
     * Fans each name out to downloadPag with a shared counter. onAllSuccess fires once every name
     * has succeeded, or onAnyError fires once at the first failure. A null or empty list succeeds
     * at once, and a second batch with the same base URL and version is refused while one runs.
     */
    public static void downloadPagFolder(Context context, String baseUrl, String[] filenames, FolderDownloadCallback callback) {
        if (isCleaning.get()) {
            Log.w(TAG, "资源清理中，拒绝整个文件夹下载请求");
            callback.onAnyError("all", "资源清理中，请稍后再试");
            return;
        }
        if (filenames == null || filenames.length == 0) {
            callback.onAllSuccess();
            return;
        }

        // For a base URL ending in /pag and version 1.0.0 the key is .../pag|1.0.0, so after a
        // version change the same base URL is accepted again.
        final String batchKey = baseUrl + "|" + PAG_VERSION;

        if (activeBatchDownloads .contains(batchKey)) {
            callback.onAnyError("all", "当前资源包正在下载中");
            return;
        }
        activeBatchDownloads .add(batchKey);

        // Single-element arrays let the anonymous callbacks change shared values. successCounter
        // is also the lock that guards both, since sub-callbacks may arrive on the caller's thread
        // or on the main thread.
        final int[] successCounter = {0};
        final boolean[] batchCancelled = {false};

        for (String filename : filenames) {
            // Uri.encode percent-encodes the name, slashes included, so "a b/c.pag" is requested
            // as a%20b%2Fc.pag while it is stored under the unencoded name.
            final String url = baseUrl + "/" + Uri.encode(filename);
            Log.v(TAG, "downloadPagFolder: " + url);
            final DownloadCallback subCallback = new DownloadCallback() {
                @Override
                public void onSuccess(File file) {
                    synchronized (successCounter) {
                        // With three names, onAllSuccess fires on the third success, whether that
                        // came from a file already present or a finished download. After an error
                        // the count keeps rising but never fires.
                        successCounter[0]++;
                        if (successCounter[0] == filenames.length && !batchCancelled[0]) {
                            activeBatchDownloads .remove(batchKey);
                            callback.onAllSuccess();
                        }
                    }
                }

                @Override
                public void onError(String error) {
                    synchronized (successCounter) {
                        // Only the first error is reported, and it frees the batch key for a
                        // retry. The batch's other downloads keep running and their outcomes are
                        // ignored. A name listed twice fails on its second request with the
                        // in-flight error when the file is not yet present, which ends the batch.
                        if (!batchCancelled[0]) {
                            batchCancelled[0] = true;
                            activeBatchDownloads .remove(batchKey);
                            callback.onAnyError(filename, error);
                        }
                    }
                }

                @Override
                public void onProgress(int progress) {
                    // Progress is the single file's percent, forwarded as it arrives.
                    callback.onProgress(filename, progress);
                }
            };

            // When every file is already present, each sub-callback succeeds synchronously and
            // onAllSuccess fires before this method returns.
            downloadPag(context, url, filename, subCallback);
        }
    }

    /**
     * Fetches the manifest text in the background. Then, on the main thread, it derives the folder
     * URL and hands the listed names to downloadPagFolder, so batch rules and errors apply
     * unchanged.
     */
    public static void downloadPagFromManifest(Context context, String manifestUrl, FolderDownloadCallback callback) {
        new AsyncTask<Void, Void, String[]>() {
            String errMsg = null;
            @Override
            protected String[] doInBackground(Void... voids) {
                HttpURLConnection conn = null;
                BufferedInputStream in = null;
                try {
                    conn = (HttpURLConnection) new URL(manifestUrl).openConnection();
                    conn.setConnectTimeout(CONNECT_TIMEOUT);
                    conn.setReadTimeout(READ_TIMEOUT);
                    conn.setRequestMethod("GET");
                    conn.connect();

                    // A non-200 status keeps an error text with the code for onPostExecute, which
                    // reports it under "version.manifest".
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        errMsg = "获取版本清单失败: " + conn.getResponseCode();
                        return null;
                    }

                    in = new BufferedInputStream(conn.getInputStream());
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        content.write(buffer, 0, len);
                    }
                    Log.v("Cocos", "Pag清单："+content.toString("UTF-8"));
                    // Splits on LF or CRLF without trimming, so "a.pag\r\nb.pag\n" gives [a.pag,
                    // b.pag]. Trailing empty lines are dropped by split, but blank lines in
                    // between stay as entries.
                    return content.toString("UTF-8").split("\\r?\\n");

                } catch (Exception e) {
                    // Any exception, including a malformed URL or a timeout, ends in a null result
                    // with its message kept.
                    errMsg = "读取清单失败: " + e.getMessage();
                } finally {
                    try { if (in != null) in.close(); } catch (IOException ignored) {}
                    if (conn != null) conn.disconnect();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String[] fileList) {
                // Null means the fetch failed. A body made only of line breaks splits to an empty
                // array and gets the empty-manifest message.
                if (fileList == null || fileList.length == 0) {
                    callback.onAnyError("version.manifest", errMsg!=null?errMsg:"清单为空");
                    return;
                }
                // 计算 folderUrl
                String folderUrl = manifestUrl.substring(0, manifestUrl.lastIndexOf("/"));
                // folderUrl is the manifest URL cut before its last slash, so
                // .../v2/version.manifest yields .../v2, and each name is fetched from there.
                downloadPagFolder(context, folderUrl, fileList, callback);
            }
        }.execute();
    }

    /**
     * Downloads one URL into the named file and publishes percent progress. It delivers the
     * outcome on the main thread through the callback registered in pendingCallbacks.
     */
    private static class PagDownloadTask extends AsyncTask<String, Integer, File> {
        private final Context appContext;
        private final String filename;
        private final DownloadCallback callback;
        private String errorMessage;

        public PagDownloadTask(Context context, String filename, DownloadCallback callback) {
            this.appContext = context.getApplicationContext();
            this.filename = filename;
            this.callback = callback;
        }

        @Override
        protected File doInBackground(String... params) {
            String fileUrl = params[0];
            File file = getPagFile(appContext, filename);
            // The partial file sits beside the target, so the final renameTo stays within one
            // folder.
            File partFile = new File(file.getPath() + ".part");
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream  output = null;

            try {
                URL connectUrl = new URL(fileUrl);
                connection = (HttpURLConnection) connectUrl.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod("GET");
                connection.connect();

                int statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    errorMessage = "HTTP错误: " + statusCode;
                    return null;
                }

                // 获取文件总大小
                int fileLength = connection.getContentLength();

                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(partFile);

                byte[] buffer = new byte[8192];
                long total = 0;
                int count;

                while ((count = input.read(buffer)) != -1) {
                    // 检查任务是否被取消
                    if (isCancelled()) {
                        // Cancellation is checked once per chunk of up to 8192 bytes. After a
                        // cancel, onPostExecute is skipped and onCancelled runs instead.
                        Log.d(TAG, "下载已取消: " + filename);
                        return null;
                    }

                    output.write(buffer, 0, count);
                    total += count;

                    // 发布进度更新
                    if (fileLength > 0) {
                        // total is a long, so 100 * total cannot overflow; 4096 of 16384 bytes
                        // gives 25. When the length is unknown, getContentLength gives -1 and no
                        // progress is sent.
                        publishProgress((int) (100 * total / fileLength));
                    }
                }

                // 确保所有数据写入
                output.flush();
                // The stream is closed before renaming so every byte is written and the handle
                // released. A failed rename becomes an IOException, and the catch deletes the
                // partial file.
                output.close();
                if (!partFile.renameTo(file)) throw new IOException("重命名失败: " + filename);
                return file;

            } catch (IOException e) {
                // Only I/O errors land here. The message may be null, in which case onPostExecute
                // shows a fallback text.
                errorMessage = e.getMessage();
                // The partial file is removed; only a complete download is renamed to the target.
                if (partFile.exists()) partFile.delete();
                return null;
            } finally {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {}
                if (connection != null) connection.disconnect();
                // This runs on the background thread before onPostExecute. So isDownloading turns
                // false, and the name can be requested again, before the callback hears the
                // result.
                downloadingFiles.remove(this.filename);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (callback != null) {
                // Runs on the main thread for each publishProgress call.
                callback.onProgress(values[0]);
            }
            Log.d(TAG, "Download progress: " + values[0] + "%");
        }

        @Override
        protected void onPostExecute(File file) {
            // If cancelAllDownloads already removed and failed this callback, the outcome is
            // dropped so the caller is not told twice; a file that finished still stays on disk.
            if (pendingCallbacks.remove(callback)) {
                if (file != null) {
                    callback.onSuccess(file);
                } else {
                    callback.onError(errorMessage != null ? errorMessage : "未知错误");
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Replaces onPostExecute after cancellation, so the callback hears nothing from this
            // task.
            downloadingFiles.remove(this.filename);
            pendingCallbacks.remove(callback);
        }
    }

    /**
     * Running tasks are not stopped. Each pending callback gets one error now, and when a task
     * finishes its onPostExecute finds no callback and stays silent. Within a batch, only the
     * first such error reaches the folder callback.
     */
    public static void cancelAllDownloads() {
        downloadingFiles.clear();
        for (DownloadCallback cb : pendingCallbacks) {
            cb.onError("下载已取消");
        }
        pendingCallbacks.clear();
    }

    /**
     * 删除单个PAG文件
     */
    public static void deletePagFile(Context context, String filename) {
        // Refusals and failures are only logged; the caller gets no result.
        if (isCleaning.get()) {
            Log.w(TAG, "资源清理中，拒绝删除单个文件: " + filename);
            return;
        }
        File file = getPagFile(context, filename);
        if (!isInsideStorageDir(context, file)) {
            Log.w(TAG, "文件名无效: " + filename);
            return;
        }
        if (file.exists()) {
            if (file.delete()) {
                Log.i(TAG, "已删除文件: " + filename);
            } else {
                Log.w(TAG, "删除文件失败: " + filename);
            }
        }
    }

    /**
     * 清除所有PAG资源
     */
    public static void clearAllPagResources(Context context, CleanCallback callback) {
        // The flag goes up first so new requests are refused. Then pending callbacks fail, and
        // onCleanStart runs on the caller's thread before the folder is deleted in the background.
        isCleaning.set(true);
        cancelAllDownloads();
        if (callback != null) callback.onCleanStart();

        PagCleanTask task = new PagCleanTask(context, callback);
        task.execute();
    }

    /**
     * 在后台删除PAG存储目录的任务
     */
    private static class PagCleanTask extends AsyncTask<Void, Void, Boolean> {
        private final Context appContext;
        private final CleanCallback callback;

        public PagCleanTask(Context context, CleanCallback callback) {
            this.appContext = context.getApplicationContext();
            this.callback = callback;
        }

        /**
         * Deletes children before the folder, since File.delete cannot remove a non-empty
         * directory. Only the top folder's result is returned, so any child that stays makes it
         * false.
         */
        private boolean deleteRecursively(File fileOrDirectory) {
            if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                if (files != null) {
                    for (File child : files) {
                        if (child.isDirectory()) {
                            deleteRecursively(child);
                        } else {
                            if (!child.delete()) {
                                Log.w(TAG, "无法删除文件: " + child.getAbsolutePath());
                            }
                        }
                    }
                }
            }
            return fileOrDirectory.delete();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // getStorageDir recreates a missing folder, so a wipe with nothing on disk still
                // deletes an empty folder and reports true.
                File storageDir = getStorageDir(appContext);
                return deleteRecursively(storageDir);
            } finally {
                // Reset here, on the background thread, even if deletion throws, so downloads may
                // be accepted again before onCleanComplete arrives.
                isCleaning.set(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Both branches pass the flag to the callback; only the log line differs.
            if (success) {
                if (callback != null) callback.onCleanComplete(success);
                Log.i(TAG, "已清除所有PAG资源");
            } else {
                if (callback != null) callback.onCleanComplete(success);
                Log.w(TAG, "清除PAG资源失败");
            }
        }

    }

    /**
     * 下载回调接口
     */
    public interface DownloadCallback {
        /**
         * Success or error arrives on the main thread, or synchronously from downloadPag for early
         * rejections and files already present. onProgress runs only when the server sends a
         * length.
         */
        void onSuccess(File file);
        void onError(String error);
        void onProgress(int percent);
    }
    public interface FolderDownloadCallback {
        /**
         * The file argument is the failing name, or "all" or "version.manifest" for batch-level
         * failures. onProgress receives one file's percent.
         */
        void onAnyError(String file, String error);
        void onProgress(String file, int successPercent);
        void onAllSuccess();
    }

    /**
     * 清除资源回调接口
     */
    public interface CleanCallback {
        void onCleanStart();
        void onCleanComplete(boolean success);
    }

    /**
     * 检查文件是否正在下载中
     */
    public static boolean isDownloading(String filename) {
        // True from the start of a task until its background work ends, which is before its
        // callback is called.
        return downloadingFiles.contains(filename);
    }
}
