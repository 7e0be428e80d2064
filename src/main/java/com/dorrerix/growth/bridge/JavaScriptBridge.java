/*
 * Delivers native results to page script. triggerCallback wraps a type and data into a call to
 * Android.triggerCallback, and sendToJavaScript evaluates that script on the WebView's thread.
 */
package com.dorrerix.growth.bridge;

import android.util.Log;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class JavaScriptBridge {
    private static final String TAG = "JavaScriptBridge";

    private WebView webView;
    private Map<String, String> callbacks = new HashMap<>();

    public JavaScriptBridge(WebView webView) {
        this.webView = webView;
    }

    public void registerCallback(String type, String callbackName) {
        callbacks.put(type, callbackName);
        Log.d(TAG, "注册回调: " + type);
    }

    /**
     * Backslashes are doubled first so that the backslashes added for quotes and line breaks are
     * not doubled again; it's becomes it\'s. Null data becomes the text null inside the quotes.
     */
    public void triggerCallback(String type, String data) {
        // 转义为JS单引号字符串字面量，防止数据破坏脚本
        String escaped = data == null ? null : data.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        String script = "javascript:Android.triggerCallback('" + type + "', '" + escaped + "')";
        sendToJavaScript(script);
    }

    public void sendToJavaScript(String script) {
        if (webView != null) {
            // post moves evaluation onto the WebView's own thread, so callers may be worker
            // threads.
            webView.post(() -> webView.evaluateJavascript(script, null));
        } else {
            Log.e(TAG, "webView 为空");
        }
    }
}
