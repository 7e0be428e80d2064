/*
 * Checks a server endpoint for a newer build, shows it in a dialog, downloads the package through
 * the system DownloadManager and hands it to the installer after size, header, package-name and
 * signature checks. checkForUpdate makes the HTTP request on a background thread and posts
 * showUpdateDialog to the UI thread when the server's versionCode is higher than the installed
 * one. On Android O and later without install permission, the dialog's details go into the pending
 * fields, and the download starts from onResume once the user returns with permission granted. The
 * host Activity must call onResume and onPause so the completion receiver is registered only
 * between them. Both download paths write to one fixed file path, which DownloadCompleteReceiver
 * reads back.
 */
package com.dorrerix.growth.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorrerix.growth.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * 应用更新检查服务
 */
public class CheckUpdateService {
    private static final String TAG = "CheckUpdateService";
    /**
     * Used for system services, dialogs, toasts and package lookups, so every UI and package call
     * in this class goes through this Activity.
     */
    private Activity activity;
    private DownloadManager downloadManager;
    /**
     * Holds -1 until the first enqueue; each enqueue overwrites it with the id DownloadManager
     * returns.
     */
    private long currentDownloadId = -1;
    private DownloadCompleteReceiver downloadCompleteReceiver;
    /**
     * Lets onResume run more than once, including the call made right after an enqueue, without
     * registering the receiver twice; onPause clears it.
     */
    private boolean receiverRegistered;
    
    // 临时保存待安装信息，用于权限授权后继续
    private String pendingVersionName;
    private String pendingUpdateLog;
    /**
     * continuePendingUpdateIfReady resumes a download when this is non-empty; the other pending
     * fields are saved and cleared alongside it.
     */
    private String pendingDownloadUrl;
    private boolean pendingForceUpdate;

    /**
     * Only fetches the DownloadManager and builds the receiver; registration waits until the first
     * onResume.
     */
    public CheckUpdateService(Activity activity) {
        this.activity = activity;
        this.downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        this.downloadCompleteReceiver = new DownloadCompleteReceiver();
    }

    /**
     * 在Activity的onResume中注册广播接收器
     */
    public void onResume() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Completion broadcasts are only handled while registered, that is, between onResume and
        // onPause. A second registration would deliver each completion twice.
        if (!receiverRegistered) {
            activity.registerReceiver(downloadCompleteReceiver, filter);
            receiverRegistered = true;
        }
        
        // 从设置返回后，检查是否有待安装的更新
        continuePendingUpdateIfReady();
    }

    /**
     * 在Activity的onPause中取消注册广播接收器
     */
    public void onPause() {
        // Calling unregisterReceiver on a receiver that is not registered throws
        // IllegalArgumentException, for example when onPause runs without an earlier onResume; the
        // catch logs it.
        if (downloadCompleteReceiver != null) {
            try {
                activity.unregisterReceiver(downloadCompleteReceiver);
            } catch (Exception e) {
                Log.e(TAG, "取消注册广播失败: " + e.getMessage());
            }
            // Cleared even when unregistering threw, so the next onResume registers again.
            receiverRegistered = false;
        }
    }

    /**
     * 检查是否有待安装的更新，如果有则继续
     */
    private void continuePendingUpdateIfReady() {
        // Runs on every onResume and does nothing when no download is pending. Because the fields
        // are cleared after enqueueing, coming back again does not queue a second copy.
        if (pendingDownloadUrl != null && !pendingDownloadUrl.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With permission still missing, the pending data is kept, so the next onResume
                // checks again.
                boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
                if (!canInstall) {
                    // 还是没有权限，不继续
                    return;
                }
            }
            
            // 有权限了，继续下载
            String fullUrl;
            // Anything starting with "http", which includes https, is used as given; any other
            // value is treated as a path under AppConfig.API_URL, e.g. "/files/app.apk" becomes
            // API_URL + "/files/app.apk".
            if (pendingDownloadUrl.startsWith("http")) {
                fullUrl = pendingDownloadUrl;
            } else {
                fullUrl = AppConfig.API_URL + pendingDownloadUrl;
            }
            
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fullUrl));
            request.setTitle("Growth更新");
            request.setDescription("正在下载新版本...");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The receiver reads the same path that showUpdateDialog downloads to.
            File apkFile = new File(activity.getExternalCacheDir(), "apks/baby_logger_update.apk");
            // Creates the apks folder if needed and removes any leftover file, so the fixed path
            // the receiver checks can hold only what this download writes.
            apkFile.getParentFile().mkdirs();
            apkFile.delete();
            request.setDestinationUri(Uri.fromFile(apkFile));
            
            Log.d(TAG, "继续下载更新包: " + fullUrl);
            // The completion broadcast carries this id in EXTRA_DOWNLOAD_ID.
            currentDownloadId = downloadManager.enqueue(request);
            Toast.makeText(activity, "开始下载更新包", Toast.LENGTH_SHORT).show();
            
            // 清除临时信息
            pendingVersionName = null;
            pendingUpdateLog = null;
            pendingDownloadUrl = null;
            pendingForceUpdate = false;
        }
    }

    /**
     * 检查更新
     */
    public void checkForUpdate() {
        // Android does not allow network I/O on the main thread, so the request runs on a plain
        // thread. Any failure, including bad JSON or a missing package lookup, ends in the catch
        // with only a log entry and no dialog.
        new Thread(() -> {
            try {
                URL url = new URL(AppConfig.API_URL + "/baby/checkUpdate");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // 5000 ms for connecting and 5000 ms for reading; a server slower than either
                // throws into the catch.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                int responseCode = conn.getResponseCode();
                Log.d(TAG, "responseCode: " + responseCode);
                // Any status other than 200 skips parsing without telling the user.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined into one string,
                    // which JSON parsing still accepts.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    is.close();

                    JSONObject result = new JSONObject(response.toString());
                    // Expects {success, data: {versionCode, versionName, updateLog, downloadUrl,
                    // forceUpdate}}. A missing field falls back to its default, so an absent
                    // versionCode becomes 0 and never triggers an update.
                    if (result.optBoolean("success", false)) {
                        JSONObject data = result.optJSONObject("data");
                        if (data != null) {
                            int serverVersionCode = data.optInt("versionCode", 0);
                            String versionName = data.optString("versionName", "");
                            String updateLog = data.optString("updateLog", "");
                            String downloadUrl = data.optString("downloadUrl", "");
                            boolean forceUpdate = data.optBoolean("forceUpdate", false);
                            Log.d(TAG, "serverVersionCode: " + serverVersionCode);
                            int currentVersionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                            Log.d(TAG, "currentVersionCode: " + currentVersionCode);

                            // Strictly greater, so equal codes count as up to date: server 12
                            // against installed 11 shows the dialog, while 11 against 11 does not.
                            if (serverVersionCode > currentVersionCode) {
                                // Dialogs must be built on the UI thread, so the result is posted
                                // back to it from the worker thread.
                                activity.runOnUiThread(() -> {
                                    showUpdateDialog(versionName, updateLog, downloadUrl, forceUpdate);
                                });
                            }
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.e(TAG, "检查更新失败: " + e.getMessage());
            }
        }).start();
    }

    /**
     * 显示更新对话框
     */
    private void showUpdateDialog(String versionName, String updateLog, String downloadUrl, boolean forceUpdate) {
        // The positive button either sends the user to grant install permission or enqueues the
        // download; after that, DownloadCompleteReceiver takes over.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("发现新版本: " + versionName);
        builder.setMessage(updateLog);

        builder.setPositiveButton("立即更新", (dialog, which) -> {
            // A local copy is needed because it is reassigned below when API_URL is prefixed, and
            // a lambda can only capture effectively final variables.
            String finalDownloadUrl = downloadUrl;
            
            // Android O 以上需要检查安装权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // canRequestPackageInstalls exists only from API 26; on older versions this check
                // is skipped and the download starts at once.
                boolean canInstall = activity.getPackageManager().canRequestPackageInstalls();
                if (!canInstall) {
                    // 保存待安装信息
                    pendingVersionName = versionName;
                    pendingUpdateLog = updateLog;
                    pendingDownloadUrl = finalDownloadUrl;
                    pendingForceUpdate = forceUpdate;
                    
                    // 跳转到设置页面让用户授权
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivity(intent);
                        Toast.makeText(activity, "请开启允许安装未知来源应用权限", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e(TAG, "打开设置失败: " + e.getMessage());
                    }
                    // Returns without downloading. continuePendingUpdateIfReady starts the
                    // download from onResume once the permission is on.
                    return;
                }
            }
            
            // downloadUrl defaults to an empty string when the server omits it; in that case the
            // user only gets a toast.
            if (!finalDownloadUrl.isEmpty()) {
                // 如果是相对路径，拼接完整URL
                if (!finalDownloadUrl.startsWith("http")) {
                    finalDownloadUrl = AppConfig.API_URL + finalDownloadUrl;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(finalDownloadUrl));
                request.setTitle("Growth更新");
                request.setDescription("正在下载新版本...");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                
                // 保存到应用专属的外部缓存目录
                File apkDir = new File(activity.getExternalCacheDir(), "apks");
                if (!apkDir.exists()) {
                    apkDir.mkdirs();
                }
                File apkFile = new File(apkDir, "baby_logger_update.apk");
                
                // 如果文件已存在，先删除
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                
                request.setDestinationUri(Uri.fromFile(apkFile));
                // 允许通过WiFi和移动网络下载，不允许漫游
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                request.setAllowedOverRoaming(false);
                // 设置MIME类型
                request.setMimeType("application/vnd.android.package-archive");
                
                Log.d(TAG, "下载地址: " + finalDownloadUrl);
                Log.d(TAG, "保存到: " + apkFile.getAbsolutePath());

                // The onResume call after this makes sure the receiver is registered while the
                // download runs. receiverRegistered prevents a double registration, and the
                // pending check it also runs finds nothing here.
                currentDownloadId = downloadManager.enqueue(request);
                
                // 注册广播接收器
                onResume();
                
                Toast.makeText(activity, "开始下载更新包", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity, "下载地址为空", Toast.LENGTH_SHORT).show();
            }
        });

        // A forced update gets no dismiss button and cannot be cancelled by back or an outside
        // tap, so 立即更新 is the only way to close the dialog.
        if (!forceUpdate) {
            builder.setNegativeButton("稍后再说", (dialog, which) -> dialog.dismiss());
        }
        builder.setCancelable(!forceUpdate);
        builder.show();
    }

    /**
     * 下载完成广播接收器
     */
    private class DownloadCompleteReceiver extends BroadcastReceiver {
        /**
         * Looks up the finished download by the broadcast's id. It then checks the status, the
         * file's existence, its size, the ZIP header and the signature in that order. The status,
         * existence, size and signature checks each show a toast and stop before the installer
         * starts; the header check does so only when it reads four bytes that do not match.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Defaults to -1 when the broadcast has no id extra.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(TAG, "下载完成广播, downloadId: " + downloadId);
            
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    String fileUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    cursor.close();
                    Log.d(TAG, "下载成功, 文件URI: " + fileUri);
                    
                    // The file is read from the fixed path that both download paths target, not
                    // from the COLUMN_LOCAL_URI logged just above.
                    File apkFile = new File(activity.getExternalCacheDir(), "apks/baby_logger_update.apk");
                    Log.d(TAG, "APK文件路径: " + apkFile.getAbsolutePath() + ", 存在: " + apkFile.exists());
                    
                    if (!apkFile.exists()) {
                        Log.e(TAG, "APK文件不存在，无法安装");
                        Toast.makeText(activity, "APK文件不存在，请检查下载", Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    // 检查文件大小
                    long fileSize = apkFile.length();
                    Log.d(TAG, "APK文件大小: " + fileSize + " bytes (" + (fileSize / 1024) + " KB)");
                    
                    // APK文件至少应该有100KB
                    if (fileSize < 100 * 1024) {
                        Log.e(TAG, "APK文件可能不完整，大小仅: " + fileSize + " bytes");
                        Toast.makeText(activity, "下载的文件可能不完整，请检查网络后重试", Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    Toast.makeText(activity, "下载完成，正在安装...", Toast.LENGTH_SHORT).show();
                    
                    // 验证APK文件是否有效（检查ZIP文件头）
                    try (FileInputStream fis = new FileInputStream(apkFile)) {
                        byte[] header = new byte[4];
                        // An APK is a ZIP archive, and a ZIP local file header starts with
                        // 'P','K',3,4. A read shorter than four bytes, or an I/O error caught
                        // below, skips this check and goes on to the signature check.
                        if (fis.read(header) == 4) {
                            // APK文件应该以PK开头（ZIP格式）
                            boolean isValidApk = header[0] == 'P' && header[1] == 'K' 
                                              && header[2] == 3 && header[3] == 4;
                            Log.d(TAG, "APK文件验证: " + (isValidApk ? "通过" : "失败"));
                            if (!isValidApk) {
                                Toast.makeText(activity, "下载的文件不是有效的APK，请检查网络后重试", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "验证APK文件失败: " + e.getMessage());
                    }

                    // 校验包名与签名是否与当前应用一致
                    if (!matchesInstalledSignature(apkFile)) {
                        Log.e(TAG, "APK签名校验失败: " + apkFile.getAbsolutePath());
                        Toast.makeText(activity, "更新包签名校验失败，已取消安装", Toast.LENGTH_LONG).show();
                        return;
                    }

                    Uri apkUri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        apkUri = FileProvider.getUriForFile(activity, "com.dorrerix.growth.fileprovider", apkFile);
                    } else {
                        apkUri = Uri.fromFile(apkFile);
                    }

                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Lets the installer read the content URI without holding a storage permission
                    // of its own.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        Log.d(TAG, "开始安装APK, URI: " + apkUri.toString());
                        activity.startActivity(installIntent);
                        // 注意：不要删除APK文件，因为系统安装程序需要读取它
                        Log.d(TAG, "APK文件保留在: " + apkFile.getAbsolutePath());
                    } catch (Exception e) {
                        Log.e(TAG, "安装失败: " + e.getClass().getName() + " - " + e.getMessage());
                        e.printStackTrace();
                        Toast.makeText(activity, "安装失败，请手动安装: " + apkFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // COLUMN_REASON holds why the download did not succeed;
                    // getDownloadErrorMessage turns the code into text, and the raw number is
                    // shown as well.
                    int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                    cursor.close();
                    String errorMsg = getDownloadErrorMessage(reason);
                    Log.e(TAG, "下载失败, reason: " + reason + ", 原因: " + errorMsg);
                    Toast.makeText(activity, "下载失败: " + errorMsg + " (错误码:" + reason + ")", Toast.LENGTH_LONG).show();
                }
            } else {
                Log.e(TAG, "无法查询下载状态, downloadId: " + downloadId);
            }
        }
    }
    
    /**
     * 检查APK的包名和签名是否与当前已安装应用一致
     */
    private boolean matchesInstalledSignature(File apkFile) {
        // Returns true only when the archive's package name equals this app's and both signature
        // arrays are non-empty and equal as sets. An unreadable archive or any exception counts as
        // a mismatch.
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || !activity.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archiveInfo.signatures;
            Signature[] installedSignatures = installedInfo.signatures;
            if (archiveSignatures == null || archiveSignatures.length == 0
                    || installedSignatures == null || installedSignatures.length == 0) {
                return false;
            }
            // Compared as sets, so order and duplicates are ignored: archive {A,B} matches
            // installed {B,A}, but {A} does not match {A,B}.
            return new HashSet<>(Arrays.asList(archiveSignatures)).equals(new HashSet<>(Arrays.asList(installedSignatures)));
        } catch (Exception e) {
            Log.e(TAG, "读取APK签名失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取下载错误信息
     */
    private String getDownloadErrorMessage(int reason) {
        // Maps the reason codes the receiver reads to messages; any code not listed falls to 未知错误.
        switch (reason) {
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "HTTP数据错误";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "存储空间不足";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "存储设备未找到";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "文件已存在";
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "下载无法继续";
            // This is a pause reason rather than an ERROR_ constant; listing it gives that reason
            // a readable message.
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
                return "等待重试（网络暂时不可用）";
            default:
                return "未知错误";
        }
    }
}
