/*
 * Robolectric tests for VideoCompressModule on a temporary 1234-byte clip with one frame
 * registered at 2,000,000 microseconds and registered duration, width and height metadata. Each
 * call gets separate success and error callbacks, and the checks read the latest result of one of
 * them. They cover thumbnails as base64 and as files, media info, deleting twice, blank paths and
 * other input errors, and compressing with deletion of the source.
 */
package com.calrevik.video_compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.valsavia.usb.host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity page;
    private VideoCompressModule module;
    private String video;
    /**
     * Results pile up across calls within one test, so checks read last() or the full got list.
     */
    private final Host.Callback success = new Host.Callback();
    private final Host.Callback error = new Host.Callback();

    @Before
    public void setUp() throws Exception {
        page = Host.page();
        module = Host.uni(new VideoCompressModule(), page);
        File file = tmp.newFile("clip.mp4");
        Files.write(file.toPath(), new byte[1234]);
        video = file.getAbsolutePath();
        // 2,000,000 microseconds is where the 2000 ms position in options lands once converted, as
        // ThumbnailUtils multiplies by 1000.
        ShadowMediaMetadataRetriever.addFrame(video, 2_000_000L, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // Metadata is keyed by a data source built from the file URI, the form in which
        // getMediaInfoJson opens files.
        DataSource source = DataSource.toDataSource(page, Uri.fromFile(file));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
    }

    private JSONObject options(String path) {
        JSONObject options = new JSONObject();
        options.put("path", path);
        options.put("position", 2000);
        options.put("quality", 80);
        return options;
    }

    @Test
    public void thumbnailsAreTheFrameAtThePosition() throws Exception {
        module.getThumbnailBase64(options(video), success, error);
        // The base64 text must decode back to a 64x48 image, the size of the registered frame.
        byte[] jpeg = Base64.decode(success.last().getString("frameBase64"), Base64.DEFAULT);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());

        module.getThumbnailPath(options(video), success, error);
        // filePath must name a written JPEG that decodes at the frame's width.
        Bitmap saved = BitmapFactory.decodeFile(success.last().getString("filePath"));
        assertEquals(64, saved.getWidth());
        assertTrue(error.got.isEmpty());

        // No frame is registered at 1000 ms, and the error callback must then get the thumbnail
        // failure message.
        JSONObject elsewhere = options(video);
        elsewhere.put("position", 1000);
        module.getThumbnailBase64(elsewhere, success, error);
        assertEquals("获取视频缩略图失败", error.last().getString("msg"));
    }

    @Test
    public void mediaInfoAndDelete() {
        module.getMediaInfo(options(video), success, error);
        JSONObject info = success.last();
        // filesize comes from the file's 1234 bytes; duration, width and height come from the
        // registered strings.
        assertEquals(1234, info.getLongValue("filesize"));
        assertEquals(5000, info.getLongValue("duration"));
        assertEquals(1920, info.getIntValue("width"));
        assertEquals(1080, info.getIntValue("height"));

        // The first delete removes the file and reports success; the second finds nothing and
        // reports through error.
        module.deleteVideo(options(video), success, error);
        assertEquals("删除成功", success.last().getString("msg"));
        assertFalse(new File(video).exists());
        module.deleteVideo(options(video), success, error);
        assertEquals("文件不存在", error.last().getString("msg"));
    }

    @Test
    public void blankPathsNoDurationAndNoTaskAreErrors() {
        // A path of one space must count as blank, just as the empty path below does.
        module.getThumbnailPath(options(" "), success, error);
        assertEquals("文件路径不能为空", error.last().getString("msg"));
        JSONObject noDuration = new JSONObject();
        // plain.mp4 is never created and has no registered duration, so compress must fail with
        // the duration message.
        noDuration.put("inPath", new File(tmp.getRoot(), "plain.mp4").getAbsolutePath());
        module.compress(noDuration, success, error);
        assertEquals("无法读取视频时长", error.last().getString("msg"));
        module.getMediaInfo(options(""), success, error);
        assertEquals("文件路径不能为空", error.last().getString("msg"));
        // With no compression started, cancelling must report through error.
        module.cancelCompression(new JSONObject(), success, error);
        assertEquals("没有压缩任务", error.last().getString("msg"));
        // None of these calls may reach the success callback.
        assertTrue(success.got.isEmpty());
    }

    @Test
    public void compressReachesTranscoderAndDeletesTheOrigin() {
        JSONObject options = new JSONObject();
        options.put("inPath", video);
        options.put("outPath", new File(tmp.getRoot(), "out.mp4").getAbsolutePath());
        // The success result must carry done and the same outPath, and the input file must be gone
        // afterwards.
        options.put("quality", 6);
        options.put("deleteOrigin", true);
        module.compress(options, success, error);
        JSONObject done = success.await(1).last();
        assertTrue(done.getBooleanValue("done"));
        assertEquals(options.getString("outPath"), done.getString("outPath"));
        assertFalse(new File(video).exists());

        // missing.mp4 gets a duration but no file, so the run must end with the source-deletion
        // message, and success must hold exactly two results in total.
        File missing = new File(tmp.getRoot(), "missing.mp4");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(page, Uri.fromFile(missing)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        options.put("inPath", missing.getAbsolutePath());
        module.compress(options, success, error);
        assertEquals("删除源文件失败", error.await(1).last().getString("msg"));
        assertEquals(2, success.got.size());
    }
}
