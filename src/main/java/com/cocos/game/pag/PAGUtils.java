/*
 * Starts PAG animations in PagActivity from the game side, either from a bundled name or from a
 * file that PagResourceManager fetches and stores. initPAG must run first: it keeps the Activity
 * that every later launch, lookup and toast uses, loads the saved resource version into
 * PagResourceManager.PAG_VERSION, and plays a startup animation. initPagAsset compares a new
 * version with the saved one, wipes the stored files, and downloads the files listed in that
 * version's manifest. The play methods then play a stored file, report a download in progress, or
 * download the file first and play it when it arrives.
 */
package com.cocos.game.pag;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.cocos.lib.GlobalObject;

import java.io.File;

public class PAGUtils {

    /**
     * Stays null until initPAG assigns it, and initPagAsset refuses to run without it.
     */
    private Activity activity = null;

    // The asset server; the system property "pag.remoteUrl" points runs and tests elsewhere.
    private String remoteUrl = "https://203.0.113.10:8080/PagAssets/";

    /**
     * Setting the system property replaces the built-in address for every download URL built here.
     */
    private String serverUrl() {
        return System.getProperty("pag.remoteUrl", remoteUrl);
    }

    /**
     * Created lazily on the first getInstance call and shared after that.
     */
    private static PAGUtils instance;


    public static PAGUtils getInstance() {
        if (instance == null) {
            instance = new PAGUtils();
        }
        return instance;
    }


    /**
     * Builds the PagActivity intent with layout "rl". For a local load, loadType is 0 and the name
     * is passed unchanged. For a stored load, loadType is 1 and the name is resolved to an
     * absolute file path. overridePendingTransition(0, 0) removes the activity switch animation.
     */
    private void loadPagAnimation(final String filePath, boolean fromLocal) {
        Log.v("Cocos", "loadPagAnimation");

        if(fromLocal){
            Intent intent = new Intent(activity, PagActivity.class);
            intent.putExtra("layout","rl");
            intent.putExtra("loadType",0);
            intent.putExtra("pagNamePath",filePath);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } else {
            File pagFile = PagResourceManager.getPagFile(activity, filePath);
            // A missing stored file ends the call with only a log line, and no activity is
            // started.
            if (!pagFile.exists()) {
                Log.v("Cocos", "loadPagAnimation fail pageFile is not exists");
                return;
            }

            Intent intent = new Intent(activity, PagActivity.class);
            intent.putExtra("layout","rl");
            intent.putExtra("loadType",1);
            intent.putExtra("pagNamePath",pagFile.getAbsolutePath());
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }

    /**
     * Works like loadPagAnimation, except that it fills in a caller-built intent, so extras such
     * as layout and colour set by the caller are kept.
     */
    private void loadPagAnimationCus(final String filePath, boolean fromLocal,Intent intent) {
        Log.v("Cocos", "loadPagAnimationCus");

        if(fromLocal){
            intent.putExtra("loadType",0);
            intent.putExtra("pagNamePath",filePath);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } else {
            File pagFile = PagResourceManager.getPagFile(activity, filePath);
            if (!pagFile.exists()) {
                Log.v("Cocos", "loadPagAnimation fail pageFile is not exists");
                return;
            }
            intent.putExtra("loadType",1);
            intent.putExtra("pagNamePath",pagFile.getAbsolutePath());
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        }
    }

    private void playPagByIdFromLocalCus(String pagName,Intent intent){
        loadPagAnimationCus(pagName, true,intent);
    }

    public void initPAG(Activity activity) {
        Log.d("Cocos", "PAG init PAG");
        this.activity = activity;
        // The saved version must be in place before any play method builds a download URL from
        // PAG_VERSION.
        PagResourceManager.PAG_VERSION = PagVersionManager.getLocalResourceVersion(activity);
        Intent intent = new Intent(activity, PagActivity.class);
        // The startup animation uses the "rl_color" layout over a black colour extra instead of
        // the plain "rl" layout.
        intent.putExtra("layout","rl_color");
        intent.putExtra("color",Color.BLACK);
        String startName = "pag-log";
        playPagByIdFromLocalCus(startName,intent);
    }

    public void initPagAsset(final String newVersion) {
        if (activity == null) {
            Log.d("Cocos", "PAG initPagAsset fail activity is null");
            return;
        }

        Log.d("Cocos", "PAG initPagAsset localV: " +  PagVersionManager.getLocalResourceVersion(activity) +" newV: " + newVersion);
        // Nothing happens unless PagVersionManager reports that newVersion needs an update. Old
        // files are cleared before anything new is fetched.
        if (PagVersionManager.shouldUpdateResources(activity, newVersion)) {
            PagResourceManager.clearAllPagResources(activity, new PagResourceManager.CleanCallback() {
                @Override
                public void onCleanStart() {
                    Log.v("Cocos", "clearAllPagResources start");
                }

                @Override
                public void onCleanComplete(boolean success) {
                    // PAG_VERSION moves to the new version as soon as cleaning finishes, so later
                    // play calls build URLs under the new version folder.
                    PagResourceManager.PAG_VERSION = newVersion;
                    String downLoadPath = serverUrl() + "/" + newVersion + "/" + "version.manifest";
                    PagResourceManager.downloadPagFromManifest(activity, downLoadPath, new PagResourceManager.FolderDownloadCallback() {
                        @Override
                        public void onProgress(String fileName, int progress) {
                        }

                        @Override
                        public void onAnyError(String fileName, String error) {
                            Log.e("Cocos", "下载失败: " + fileName + " 错误: " + error);
                        }

                        @Override
                        public void onAllSuccess() {
                            // The version is saved only when every file in the manifest has
                            // downloaded, so the stored version advances only after a full set
                            // arrives.
                            PagVersionManager.saveResourceVersion(activity, newVersion);
                            Log.d("Cocos", "全部PAG资源下载完成");
                        }
                    });
                }
            });
        }
    }

    public void playPAGById(String name) {
        Log.d("Cocos", "PAG playPAGById fileId: " + name + " version: " + PagResourceManager.PAG_VERSION);
        // The extension is added here. For example, "rocket" becomes "rocket.pag", and if the file
        // is absent the URL becomes serverUrl() + "/" + PAG_VERSION + "/rocket.pag".
        String pagName = name + ".pag";
        if (PagResourceManager.isPagExist(activity, pagName)) {
            Log.d("Cocos", "PAG playPAGById");
            loadPagAnimation(pagName, false);
        } else if (PagResourceManager.isDownloading(pagName)) {
            // A second request for a file still downloading shows a toast instead of starting
            // another download.
            Toast.makeText(activity, "文件正在下载中...", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("Cocos", "PAG playPAGById downloading");
            // Uri.encode percent-escapes characters such as spaces and non-ASCII text in the file
            // name, so the name forms a single path segment.
            String downLoadPath = serverUrl() + "/" + PagResourceManager.PAG_VERSION + "/" + Uri.encode(pagName);
            PagResourceManager.downloadPag(activity, downLoadPath, pagName, new PagResourceManager.DownloadCallback() {
                @Override
                public void onSuccess(File file) {
                    // The downloaded File is not used. Playback goes through the name again, and
                    // loadPagAnimation resolves it to the stored path on the UI thread.
                    GlobalObject.runOnUiThread(() -> loadDownloadedPag(pagName));
                }

                @Override
                public void onError(String error) {
                    GlobalObject.runOnUiThread(() -> logDownloadError(error));
                }

                @Override
                public void onProgress(int percent) {
                    GlobalObject.runOnUiThread(() -> ignoreProgress());
                }

                private void loadDownloadedPag(String pagPath) {
                    Log.v("Cocos", "动画下载完成1");
                    loadPagAnimation(pagPath, false);
                    Log.v("Cocos", "动画下载完成");
                }

                private void logDownloadError(String error) {
                    Log.v("Cocos", "动画下载失败: " + error);
                }

                private void ignoreProgress() {
                }
            });
        }
    }

    /**
     * Runs the same exist, downloading or download-then-play steps as playPAGById, but for one
     * fixed file name that already includes its extension.
     */
    public void playPag() {
        Log.d("Cocos", "PAG playPag version: " + PagResourceManager.PAG_VERSION);
        if (PagResourceManager.isPagExist(activity, "圣诞版本火箭-线上文件.pag")) {
            Log.d("Cocos", "PAG playPag");
            loadPagAnimation("圣诞版本火箭-线上文件.pag", false);
        } else if (PagResourceManager.isDownloading("圣诞版本火箭-线上文件.pag")) {
            Toast.makeText(activity, "文件正在下载中...", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("Cocos", "PAG playPag downloading");
            String downLoadPath = serverUrl() + "/" + PagResourceManager.PAG_VERSION + "/" + Uri.encode("圣诞版本火箭-线上文件.pag");
            PagResourceManager.downloadPag(activity, downLoadPath, "圣诞版本火箭-线上文件.pag", new PagResourceManager.DownloadCallback() {
                @Override
                public void onSuccess(File file) {
                    GlobalObject.runOnUiThread(() -> loadDownloadedPag("圣诞版本火箭-线上文件.pag"));
                }

                @Override
                public void onError(String error) {
                    GlobalObject.runOnUiThread(() -> logDownloadError(error));
                }

                @Override
                public void onProgress(int percent) {
                    GlobalObject.runOnUiThread(() -> ignoreProgress());
                }

                private void loadDownloadedPag(String pagPath) {
                    loadPagAnimation(pagPath, false);
                    Log.v("Cocos", "动画下载完成");
                }

                private void logDownloadError(String error) {
                    Log.v("Cocos", "动画下载失败: " + error);
                }

                private void ignoreProgress() {}
            });
        }
    }

    /**
     * The name goes to PagActivity as-is with loadType 0. No ".pag" suffix is added and no file
     * check is made.
     */
    public void playPagByIdFromLocal(String pagName){
        loadPagAnimation(pagName, true);
    }


}
