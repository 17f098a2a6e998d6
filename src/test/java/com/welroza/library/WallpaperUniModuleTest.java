/*
 * Robolectric tests for WallpaperUniModule, with each answer arriving as a coded event on one
 * recording callback. Every test gets a fresh page, a module bound to it through Host.uni, and a
 * local HTTP server that serves a 40×30 PNG at /cover.png. setUp consumes init's answer at index
 * 0, so each test checks codes from index 1 on. Graphics run in native mode, so the PNG is really
 * encoded and decoded and its width can be checked on the set wallpaper.
 */
package com.welroza.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.valsavia.usb.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperUniModuleTest {
    private Activity page;
    private WallpaperUniModule module;
    private final Host.Callback events = new Host.Callback();
    private HttpServer server;
    /**
     * This is the same 40×30 image the server serves, as single-line base64.
     */
    private final String png = Base64.encodeToString(Host.png(40, 30), Base64.NO_WRAP);

    @Before
    public void setUp() throws Exception {
        page = Host.page();
        module = Host.uni(new WallpaperUniModule(), page);
        server = Host.serve(Host.png(40, 30));
        module.init(events);
        // Waiting for and checking init's 1000 here means every test starts counting events at
        // index 1.
        assertEquals(1000, events.await(1).code());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Host.serve binds port 0 so the system picks a free port; the URL reads that port back.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * This waits until at least from + codes.length answers exist, then compares each one starting
     * at index from. For example, assertCodes(3, 1001, 1002) waits for 5 answers and checks
     * indices 3 and 4. Extra later answers are not rejected.
     */
    private void assertCodes(int from, int... codes) {
        events.await(from + codes.length);
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], events.answer(from + i).getIntValue("code"));
        }
    }

    @Test
    public void base64SetsTheWallpaperForEachType() {
        WallpaperManager manager = WallpaperManager.getInstance(page);
        module.setWallpaperFromBase64(png, 2);
        assertCodes(1, 1001, 1002);
        assertEquals(2, events.last().getIntValue("wallpaperType"));
        // Type 2 is expected to set only the lock-screen bitmap and leave the system one null.
        assertNotNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_LOCK));
        assertNull(shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM));

        module.setWallpaperFromBase64(png, 3);
        assertCodes(3, 1001, 1002);
        // Type 3 must set the system wallpaper, and its width of 40 shows the sent image was
        // decoded.
        assertEquals(40, shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());

        module.setWallpaperFromBase64(png, 1);
        assertCodes(5, 1001, 1002);
    }

    @Test
    public void urlDownloadsThenSets() {
        module.setWallpaperFromUrl(url("/cover.png"), 1);
        // A URL first yields 1004 and 1005 for the download, then the same 1001 and 1002 as a
        // base64 set.
        assertCodes(1, 1004, 1005, 1001, 1002);
    }

    @Test
    public void eachModuleGetsItsOwnEvents() {
        Host.Callback other = new Host.Callback();
        WallpaperUniModule second = Host.uni(new WallpaperUniModule(), page);
        second.init(other);
        assertEquals(1000, other.await(1).code());
        module.setWallpaperFromBase64(png, 1);
        assertCodes(1, 1001, 1002);
        // The second module's callback still holds only its own init answer, so the first module's
        // events did not reach it.
        assertEquals(1, other.got.size());

        second.stopOperation();
        module.setWallpaperFromBase64(png, 1);
        // Stopping the second module must leave the first one working, with its next answers at
        // indices 3 and 4.
        assertCodes(3, 1001, 1002);
    }

    @Test
    public void badInputAndStopAreReported() {
        module.setWallpaperFromBase64("", 1);
        assertEquals("图片数据不能为空", events.await(2).last().getString("message"));
        module.setWallpaperFromBase64(Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP), 1);
        assertEquals("图片数据解析失败", events.await(3).last().getString("message"));
        module.setWallpaperFromBase64(png, 4);
        // The code 1001 arrives before the 1003 rejection, so an unsupported type such as 4 is
        // reported only after the image step has started.
        assertCodes(3, 1001, 1003);
        assertEquals("不支持的壁纸类型", events.last().getString("message"));
        module.setWallpaperFromUrl("", 1);
        // An empty URL is rejected at once with 1006 and no preceding 1004.
        assertCodes(5, 1006);
        module.setWallpaperFromUrl(url("/missing.png"), 1);
        // A 404 from the server still reports 1004 before failing with 1006.
        assertCodes(6, 1004, 1006);

        module.stopOperation();
        assertCodes(8, 1007);
        module.setWallpaperFromBase64(png, 1);
        // After stop's 1007 at index 8, a further set answers at index 9 with the not-initialised
        // message.
        assertEquals("壁纸模块未初始化", events.await(10).last().getString("message"));
    }
}
