/*
 * Robolectric tests that call BridgeHandler's file methods the way the page would, then read the
 * JSON each one sends back to a named callback. One 100 KiB byte pattern is used as file content,
 * either registered under content URIs or written as files. Durations and frames are supplied
 * through ShadowMediaMetadataRetriever. The tests cover the bitrate check, thumbnails taken from
 * an app-side copy, and Base64 reads of file and content URIs, including reads that must give an
 * empty answer.
 */
package com.dorrerix.growth;

import static com.dorrerix.growth.TestSupport.awaitCallback;
import static com.dorrerix.growth.TestSupport.bridgeOf;
import static com.dorrerix.growth.TestSupport.contentUri;
import static com.dorrerix.growth.TestSupport.startMain;
import static com.dorrerix.growth.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.dorrerix.growth.bridge.BridgeHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

/** Check, thumbnail and read of a file that the page picked. */
@RunWith(RobolectricTestRunner.class)
public class BridgeFilesTest {
    /**
     * Each byte is the low byte of its index, so a shifted or cut-short copy fails the byte
     * comparisons.
     */
    private static final byte[] CLIP = new byte[100 * 1024];

    static {
        for (int i = 0; i < CLIP.length; i++) CLIP[i] = (byte) i;
    }

    @Test
    public void checkVideoPassesUpTo25MiBPerMinute() throws Exception {
        MainActivity activity = startMain();
        BridgeHandler bridge = bridgeOf(activity);
        Uri minute = contentUri(activity, "minute.mp4", CLIP);
        // A 60000 ms duration means 100 KiB per minute, far under the 25 MiB per minute limit.
        ShadowMediaMetadataRetriever.addMetadata(minute.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        bridge.checkVideo(minute.toString());
        assertEquals("{\"success\":true}", awaitCallback(activity, "checkVideo"));

        // 100 KiB in a tenth of a second is about 59 MiB per minute.
        Uri dense = contentUri(activity, "dense.mp4", CLIP);
        ShadowMediaMetadataRetriever.addMetadata(dense.toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "100");
        bridge.checkVideo(dense.toString());
        assertEquals("{\"success\":false,\"message\":\"视频码率过高，请压缩后再选择\"}", awaitCallback(activity, "checkVideo"));
    }

    @Test
    public void thumbnailIsTheFirstFrameOfTheCopiedVideo() throws Exception {
        MainActivity activity = startMain();
        BridgeHandler bridge = bridgeOf(activity);
        Uri video = contentUri(activity, "clip.mp4", CLIP);
        // The frame is registered for the copy in getFilesDir, named after the content's display
        // name, not for the content URI. The thumbnail therefore only comes out if it is taken
        // from that copy.
        String copy = new File(activity.getFilesDir(), "clip.mp4").getAbsolutePath();
        ShadowMediaMetadataRetriever.addFrame(copy, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        bridge.generateThumbnail(video.toString());
        JSONObject result = new JSONObject(awaitCallback(activity, "thumbnail"));
        assertTrue(result.getBoolean("success"));
        // localPath is the absolute path of the copy, and its bytes must equal the source.
        assertEquals(copy, result.getString("localPath"));
        assertArrayEquals(CLIP, Files.readAllBytes(new File(copy).toPath()));
        String path = result.getString("path");
        assertTrue(path, path.startsWith("file://") && path.endsWith(".jpg"));
        assertTrue(new File(path.substring(7)).length() > 0);

        // A path with no file behind it gives success false and a message that starts with
        // 视频文件不存在.
        bridge.generateThumbnail(activity.getCacheDir() + "/missing.mp4");
        result = new JSONObject(awaitCallback(activity, "thumbnail"));
        assertFalse(result.getBoolean("success"));
        assertTrue(result.getString("message").startsWith("视频文件不存在"));
    }

    @Test
    public void readFileGivesNameTimesAndExactBytes() throws Exception {
        MainActivity activity = startMain();
        BridgeHandler bridge = bridgeOf(activity);
        String base64 = Base64.getEncoder().encodeToString(CLIP);

        File file = write(activity.getCacheDir(), "growth.bin", CLIP);
        // A file URI reports its own name, a lastModified equal to File.lastModified, a positive
        // createdAt and the full Base64 text.
        bridge.readFileAsBase64(Uri.fromFile(file).toString());
        JSONObject result = new JSONObject(awaitCallback(activity, "readFileAsBase64"));
        assertEquals("growth.bin", result.getString("name"));
        assertEquals(file.lastModified(), result.getLong("lastModified"));
        assertTrue(result.getLong("createdAt") > 0);
        assertEquals(base64, result.getString("base64"));

        // For a content URI, only the display name and the bytes are checked.
        bridge.readFileAsBase64(contentUri(activity, "shared.bin", CLIP).toString());
        result = new JSONObject(awaitCallback(activity, "readFileAsBase64"));
        assertEquals("shared.bin", result.getString("name"));
        assertEquals(base64, result.getString("base64"));

        // A missing file answers with an empty payload, not with a JSON error.
        bridge.readFileAsBase64("file:///no/such/file");
        assertEquals("", awaitCallback(activity, "readFileAsBase64"));

        // Only the cache, where the app puts what it hands the page, may be read, not its other files.
        write(activity.getFilesDir(), "private.bin", CLIP);
        // The ../ segment climbs from getCacheDir into the sibling files directory, so the read
        // must be refused even though the file exists.
        bridge.readFileAsBase64(Uri.fromFile(new File(activity.getCacheDir(), "../files/private.bin")).toString());
        assertEquals("", awaitCallback(activity, "readFileAsBase64"));
    }
}
