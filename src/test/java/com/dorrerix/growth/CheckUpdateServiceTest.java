/*
 * Robolectric tests for the update check that MainActivity starts. A local HttpServer answers
 * /baby/checkUpdate with release JSON chosen per test. The tests then drive the dialog, the
 * DownloadManager request, the completion broadcast and the install intent. They check that a
 * newer forced release downloads into the external cache and installs through the FileProvider.
 * They also check that short, non-ZIP or differently signed downloads are refused with a toast,
 * that a missing install permission delays the download until the next resume, and that an equal
 * version shows no dialog.
 */
package com.dorrerix.growth;

import static com.dorrerix.growth.TestSupport.launch;
import static com.dorrerix.growth.TestSupport.startServer;
import static com.dorrerix.growth.TestSupport.waitFor;
import static com.dorrerix.growth.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateServiceTest {
    /**
     * The signature the tests give the installed app; each finished download is signed with it, or
     * with another one to trip the signature check.
     */
    private static final Signature OURS = new Signature("0a0b0c");
    /**
     * 200 KiB that opens with P K 3 4, the ZIP local-header bytes, followed by zeros. That is long
     * enough to pass the size check that the four-byte version fails.
     */
    private static final byte[] APK = new byte[200 * 1024];

    static {
        APK[0] = 'P';
        APK[1] = 'K';
        APK[2] = 3;
        APK[3] = 4;
    }

    private HttpServer server;
    /**
     * Counts finished answers, so a test can wait until the server has replied.
     */
    private final AtomicInteger checks = new AtomicInteger();
    /**
     * Volatile because the server thread reads what the test thread writes.
     */
    private volatile String release;

    @Before
    public void startServerWithRelease() throws Exception {
        server = startServer("/baby/checkUpdate", exchange -> {
            // release must be set before launch; each check gets the same body, sent with its
            // exact length.
            byte[] answer = release.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
            checks.incrementAndGet();
        });
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The tests treat versionCode 1 as the running version and 2 as newer. For example, (2, true)
     * gives versionName 1.2 and a forced update. downloadUrl is relative, and the download is
     * expected at API_URL plus that path.
     */
    private ActivityController<MainActivity> launchWithRelease(int versionCode, boolean forceUpdate) {
        release = "{\"success\":true,\"data\":{\"versionCode\":" + versionCode + ",\"versionName\":\"1." + versionCode
                + "\",\"updateLog\":\"修复问题\",\"downloadUrl\":\"/apk/growth.apk\",\"forceUpdate\":" + forceUpdate + "}}";
        return launch();
    }

    /**
     * The check is answered from the server thread, so this waits until Robolectric has recorded
     * an alert dialog.
     */
    private static AlertDialog awaitDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The download manager finishes download 0 into the app's APK file with these bytes and signatures. */
    private static void completeDownload(MainActivity activity, byte[] bytes, Signature signature) throws Exception {
        // The file is written where the download request points, and PackageManager is told which
        // package and signature this archive reports.
        File apk = write(activity.getExternalCacheDir(), "apks/baby_logger_update.apk", bytes);
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[]{signature};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        // Download id 0 is the first request made in the test. Marking it successful before the
        // completion broadcast lets the receiver find it finished.
        shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // Runs the receiver, and anything it posts to the main thread, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the installed app the OURS signature and allows package installs before clicking, so
     * accepting starts the download at once. A forced update's dialog cannot be cancelled and
     * hides its negative button.
     */
    private static MainActivity acceptForcedUpdate(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.get();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .signatures = new Signature[]{OURS};
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog dialog = awaitDialog();
        assertEquals("发现新版本: 1.2", shadowOf(dialog).getTitle().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndInstalled() throws Exception {
        MainActivity activity = acceptForcedUpdate(launchWithRelease(2, true));
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        // The download goes to API_URL joined with the relative downloadUrl. Its destination is
        // the fixed apks/baby_logger_update.apk in the external cache.
        assertEquals(AppConfig.API_URL + "/apk/growth.apk", shadowOf(request).getUri().toString());
        File apk = new File(activity.getExternalCacheDir(), "apks/baby_logger_update.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(request).getDestination());

        completeDownload(activity, APK, OURS);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.dorrerix.growth.fileprovider/apks/baby_logger_update.apk", install.getDataString());
    }

    @Test
    public void shortUnzippedOrForeignDownloadsAreNotInstalled() throws Exception {
        MainActivity activity = acceptForcedUpdate(launchWithRelease(2, true));
        // Three downloads are tried in turn. Four bytes fail the size check, 200 KiB of zeros fail
        // the ZIP header check, and a proper archive with another signature fails the signature
        // check. None of them starts the installer.
        completeDownload(activity, new byte[]{'P', 'K', 3, 4}, OURS);
        assertEquals("下载的文件可能不完整，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        completeDownload(activity, new byte[APK.length], OURS);
        assertEquals("下载的文件不是有效的APK，请检查网络后重试", ShadowToast.getTextOfLatestToast());
        completeDownload(activity, APK, new Signature("0d0e0f"));
        assertEquals("更新包签名校验失败，已取消安装", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionTheDownloadStartsOnResume() {
        ActivityController<MainActivity> controller = launchWithRelease(2, false);
        MainActivity activity = controller.get();
        // Robolectric keeps this answer from test to test.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AlertDialog dialog = awaitDialog();
        // A non-forced update keeps its negative button visible.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without install permission, accepting opens the unknown-sources settings screen and
        // queues no download yet.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once permission is granted, a pause followed by a resume makes the service queue the
        // download it put off.
        controller.pause().resume();
        File apk = new File(activity.getExternalCacheDir(), "apks/baby_logger_update.apk");
        assertEquals(Uri.fromFile(apk), shadowOf(shadowOf(downloads).getRequest(0)).getDestination());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        launchWithRelease(1, false);
        // Waits for the server's answer, gives the app 300 ms to handle it, and runs the main
        // looper before checking that no dialog appeared.
        waitFor(() -> checks.get() > 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
