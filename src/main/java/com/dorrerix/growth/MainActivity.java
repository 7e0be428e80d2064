/*
 * Hosts one WebView that loads the configured page and exposes a BridgeHandler to its JavaScript
 * under the name Android. The activity passes itself to that handler as the callback, so page
 * requests for permissions, media picking and uploads come back to the overrides here. Prompts and
 * pickers are started on the UI thread. The callback name or media type is kept in a field so the
 * later system result can be routed back to the page through JavaScriptBridge. An update check
 * starts in onCreate and is told about each resume and pause.
 */
package com.dorrerix.growth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.dorrerix.growth.bridge.BridgeHandler;
import com.dorrerix.growth.bridge.JavaScriptBridge;
import com.dorrerix.growth.service.CameraService;
import com.dorrerix.growth.service.CheckUpdateService;

/**
 * 主界面：加载网页，并通过 JavaScript 桥（Android）为网页提供原生功能
 */
public class MainActivity extends Activity implements BridgeHandler.BridgeCallback {
    /**
     * Lets onRequestPermissionsResult tell its own prompt apart from any other.
     */
    private static final int REQUEST_CODE_PERMISSION = 2001;

    private WebView webView;
    private JavaScriptBridge bridge;
    private BridgeHandler bridgeHandler;
    private CameraService cameraService;
    private CheckUpdateService checkUpdateService;

    // 当前选择的媒体类型（video 或图片）
    private String chooseType;
    // 权限请求结果回调给网页时使用的名字
    private String permissionCallbackName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before WEBVIEW_URL is read at the end of onCreate; the tests show that refresh
        // recomputes that address from the current network.
        AppConfig.refresh(this);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setContentView(webView);

        bridge = new JavaScriptBridge(webView);
        bridgeHandler = new BridgeHandler(this, bridge, this);
        webView.addJavascriptInterface(bridgeHandler, "Android");

        cameraService = new CameraService(this);
        checkUpdateService = new CheckUpdateService(this);

        webView.loadUrl(AppConfig.WEBVIEW_URL);
        checkUpdateService.checkForUpdate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkUpdateService.onResume();
    }

    @Override
    protected void onPause() {
        checkUpdateService.onPause();
        super.onPause();
    }

    @Override
    public void requestPermission(String type, String callbackName) {
        // "camera" asks for camera and microphone. Any other type asks for media reads: the image
        // and video pair on API 33 (TIRAMISU) and later, or the single storage permission before
        // that. For example, "album" on API 33 asks for READ_MEDIA_IMAGES and READ_MEDIA_VIDEO.
        String[] permissions;
        if ("camera".equals(type)) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        }
        // Only one callback name is kept, so a second request made before the first answer
        // replaces it.
        runOnUiThread(() -> {
            permissionCallbackName = callbackName;
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CODE_PERMISSION || permissionCallbackName == null) return;
        // An empty result array gives false; otherwise every entry must be granted, so one grant
        // plus one denial sends {"granted":false}.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        bridge.triggerCallback(permissionCallbackName, "{\"granted\":" + granted + "}");
    }

    @Override
    public void openGalleryOrCamera(String type) {
        runOnUiThread(() -> {
            // Remembered so that onActivityResult can hand the type to CameraService together with
            // the picker's result.
            chooseType = type;
            cameraService.openGalleryOrCamera(type);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on with its request code unchanged.
        cameraService.handleActivityResult(requestCode, resultCode, data, chooseType, bridge);
    }

    @Override
    public void uploadVideo(String filePath, String callbackName) {
        bridgeHandler.uploadVideo(filePath, callbackName);
    }
}
