/*
 * Robolectric tests of MainActivity and its JavaScript bridge, seen from the page's side. They
 * cover the loaded URL and WebView settings, how the API address follows the network, and how
 * permission and picker results turn into page callbacks. They also cover the video player dialog
 * and message logging. Each test starts a fresh activity through TestSupport, calls the bridge
 * directly, and reads the payload sent to a named callback.
 */
package com.dorrerix.growth;

import static com.dorrerix.growth.TestSupport.awaitCallback;
import static com.dorrerix.growth.TestSupport.bridgeOf;
import static com.dorrerix.growth.TestSupport.startMain;
import static com.dorrerix.growth.TestSupport.webViewOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.dorrerix.growth.activity.VideoRecordActivity;
import com.dorrerix.growth.bridge.BridgeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageWithTheBridge() {
        MainActivity activity = startMain();
        WebView webView = webViewOf(activity);
        // On the default network the page comes from REMOTE_API_URL, and both WebView settings
        // made in onCreate are checked.
        assertEquals(AppConfig.REMOTE_API_URL + "/public/baby/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(bridgeOf(activity) instanceof BridgeHandler);
    }

    @Test
    public void apiAddressIsLocalOnlyOnA192168WifiNetwork() {
        // Only wifi with a 192.168.0.x address selects LOCAL_API_URL. WEBVIEW_URL is checked right
        // after that case, before the later refreshes move it back. A 192.168.1.x address on wifi,
        // or 192.168.0.x on cellular, keeps the remote address.
        assertEquals(AppConfig.LOCAL_API_URL, apiUrlOn(NetworkCapabilities.TRANSPORT_WIFI, "192.168.0.23/24"));
        assertEquals(AppConfig.LOCAL_API_URL + "/public/baby/index.html", AppConfig.WEBVIEW_URL);
        assertEquals(AppConfig.REMOTE_API_URL, apiUrlOn(NetworkCapabilities.TRANSPORT_WIFI, "192.168.1.23/24"));
        assertEquals(AppConfig.REMOTE_API_URL, apiUrlOn(NetworkCapabilities.TRANSPORT_CELLULAR, "192.168.0.23/24"));
    }

    /** The page's API address once the second network has this transport and address. */
    private static String apiUrlOn(int transport, String address) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Index 1 is the second network Robolectric's ConnectivityManager lists. Its capabilities
        // and link address are replaced before AppConfig.refresh recomputes the address.
        Network network = cm.getAllNetworks()[1];
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(network, capabilities);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(address));
        shadowOf(cm).setLinkProperties(network, lp);
        AppConfig.refresh(context);
        // A BridgeHandler with no bridge and no callback is enough to read getApiUrl.
        return new BridgeHandler(context, null, null).getApiUrl();
    }

    @Test
    public void permissionAnswerGoesBackToThePage() {
        MainActivity activity = startMain();
        bridgeOf(activity).requestPermission("camera", "cameraPermission");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                request.requestedPermissions);
        // The answer is fed back with the same request code, which MainActivity checks before
        // replying.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("{\"granted\":true}", awaitCallback(activity, "cameraPermission"));

        // A non-camera type asks for media reads. The expected pair shows the test runs at API 33
        // or later, and one denial makes granted false.
        bridgeOf(activity).requestPermission("album", "albumPermission");
        request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("{\"granted\":false}", awaitCallback(activity, "albumPermission"));
    }

    @Test
    public void chosenMediaGoesBackToThePage() throws Exception {
        MainActivity activity = startMain();
        bridgeOf(activity).openGalleryOrCamera("video");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("video/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        Intent recorder = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(VideoRecordActivity.class.getName(), recorder.getComponent().getClassName());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(VideoRecordActivity.EXTRA_VIDEO_PATH, "/data/clip.mp4"));
        assertEquals("{\"localPath\":\"file:///data/clip.mp4\",\"from\":\"camera\"}", awaitCallback(activity, "chooseMedia"));

        bridgeOf(activity).openGalleryOrCamera("image");
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        // A gallery pick returns its URI as data, which is reported unchanged and marked gallery.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/7")));
        assertEquals("{\"localPath\":\"content://media/external/images/7\",\"from\":\"gallery\"}",
                awaitCallback(activity, "chooseMedia"));

        // A photo taken with the camera lands in the file that the capture intent named.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // The capture intent's EXTRA_OUTPUT target is written first. Then a result with null data
        // reports that file, matched by pattern because its name varies.
        try (OutputStream out = activity.getContentResolver()
                .openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8});
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        String photo = awaitCallback(activity, "chooseMedia");
        assertTrue(photo, photo.matches("\\{\"localPath\":\"file://.*/image_.*\\.jpg\",\"from\":\"camera\"}"));
    }

    @Test
    public void playVideoShowsAPlayerThatClosesOnCompletionOrError() {
        MainActivity activity = startMain();
        // The same checks run twice, closing the player first by completion and then by an error.
        for (boolean completes : new boolean[]{true, false}) {
            bridgeOf(activity).playVideo("http://127.0.0.1/v.mp4");
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The VideoView is expected as the first child of the dialog's content frame.
            VideoView video = (VideoView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://127.0.0.1/v.mp4", shadowOf(video).getVideoURIString());
            if (completes) {
                shadowOf(video).getOnCompletionListener().onCompletion(null);
            } else {
                // Only the dialog closing is checked, not onError's return value.
                shadowOf(video).getOnErrorListener().onError(null, 1, 0);
            }
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void messageFromThePageIsLogged() {
        // The page's text is expected in a log under the BridgeHandler tag, prefixed with
        // sendMessage: .
        bridgeOf(startMain()).sendMessage("宝宝长高了");
        assertTrue(ShadowLog.getLogsForTag("BridgeHandler").stream()
                .anyMatch(log -> log.msg.equals("sendMessage: 宝宝长高了")));
    }
}
