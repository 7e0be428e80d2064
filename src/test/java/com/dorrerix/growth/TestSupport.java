package com.dorrerix.growth;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.dorrerix.growth.bridge.BridgeHandler;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the app as its launcher does and reads what it sends to the page. */
final class TestSupport {
    private TestSupport() {}

    static ActivityController<MainActivity> launch() {
        // FileProvider keeps its roots in a static cache, and each test has other folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity startMain() {
        return launch().get();
    }

    static WebView webViewOf(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The object that the page calls as `Android`. */
    static BridgeHandler bridgeOf(Activity activity) {
        return (BridgeHandler) shadowOf(webViewOf(activity)).getJavascriptInterface("Android");
    }

    /** Runs the main looper until the page gets a new callback of this type; returns its data. */
    static String awaitCallback(Activity activity, String type) {
        ShadowWebView web = shadowOf(webViewOf(activity));
        String before = web.getLastEvaluatedJavascript();
        // Each script is a new string, so identity tells a new callback from the one before.
        waitFor(() -> web.getLastEvaluatedJavascript() != before
                && web.getLastEvaluatedJavascript().startsWith("javascript:Android.triggerCallback('" + type + "', '"));
        String script = web.getLastEvaluatedJavascript();
        return script.substring(script.indexOf("', '") + 4, script.length() - 2)
                .replace("\\'", "'").replace("\\\\", "\\");
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static File write(File dir, String name, byte[] bytes) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** A content:// uri for a file in the cache, served by the app's own FileProvider. */
    static Uri contentUri(Activity activity, String name, byte[] bytes) throws IOException {
        File file = write(activity.getCacheDir(), name, bytes);
        return FileProvider.getUriForFile(activity, "com.dorrerix.growth.fileprovider", file);
    }

    /** A server at the API address that the build gives the tests (growth.api.url). */
    static HttpServer startServer(String path, HttpHandler handler) throws IOException {
        int port = URI.create(AppConfig.REMOTE_API_URL).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }
}
