package com.dorrerix.growth;

import static com.dorrerix.growth.TestSupport.awaitCallback;
import static com.dorrerix.growth.TestSupport.bridgeOf;
import static com.dorrerix.growth.TestSupport.startMain;
import static com.dorrerix.growth.TestSupport.startServer;
import static com.dorrerix.growth.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class VideoUploadServiceTest {

    @Test
    public void uploadSendsTitleAndBytesAndReturnsTheAnswer() throws Exception {
        byte[] clip = new byte[256];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) i;
        AtomicReference<String> received = new AtomicReference<>();
        AtomicInteger status = new AtomicInteger(200);
        HttpServer server = startServer("/baby/uploadVideo", exchange -> {
            received.set(exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] answer = "{\"success\":true,\"data\":{\"url\":\"/uploads/clip.mp4\"}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        try {
            MainActivity activity = startMain();
            File file = write(activity.getCacheDir(), "clip.mp4", clip);
            bridgeOf(activity).uploadVideo(Uri.fromFile(file).toString(), "翻身");
            assertEquals("{\"success\":true,\"data\":{\"url\":\"/uploads/clip.mp4\"}}", awaitCallback(activity, "uploadVideo"));
            String request = received.get();
            String boundary = request.substring(request.indexOf("boundary=") + 9, request.indexOf('\n'));
            String title = new String("翻身".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
            assertTrue(request.startsWith("multipart/form-data"));
            assertTrue(request.contains("name=\"title\"\r\n\r\n" + title + "\r\n--" + boundary + "\r\n"));
            assertTrue(request.contains("name=\"file\"; filename=\"clip.mp4\"\r\nContent-Type: application/octet-stream\r\n\r\n"
                    + new String(clip, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n"));

            status.set(413);
            bridgeOf(activity).uploadVideo(file.getAbsolutePath(), "翻身");
            assertEquals("{\"success\":false,\"message\":\"上传失败: HTTP 413\"}", awaitCallback(activity, "uploadVideo"));

            server.stop(0);
            bridgeOf(activity).uploadVideo(file.getAbsolutePath(), "翻身");
            assertEquals(false, new JSONObject(awaitCallback(activity, "uploadVideo")).getBoolean("success"));
        } finally {
            server.stop(0);
        }
    }
}
