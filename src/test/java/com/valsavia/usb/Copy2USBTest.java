/*
 * Tests the Copy2USB module under Robolectric through its callback API, with an image file in a
 * temporary folder that the Host helpers plug in as a USB stick. setUp gives each test a new
 * module bound to a page, and tearDown destroys it. plugged() runs init, the plug and the first
 * two answers in order, so the shared events callback counts answers across the whole test: 1 is
 * init's 200 and 2 is the plug's 201. call() gives one method call its own callback and returns
 * the answer it sends. The tests check codes and messages: 200 success, 201 plugged, 202
 * unplugged, 203 denied, 204 granted, 205 stopped, 206 no stick, 207 failure, 208 status.
 */
package com.valsavia.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valsavia.usb.host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Copy2USBTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity page;
    private Copy2USB module;
    /**
     * Callback handed to init. Later USB events also arrive on it, so each await on it names the
     * running total of answers expected so far, not the number of new ones.
     */
    private Host.Callback events;
    private File image;

    @Before
    public void setUp() throws IOException {
        page = Host.page();
        module = Host.uni(new Copy2USB(), page);
        events = new Host.Callback();
        // The size argument gives a stick whose reported total lies between 39 and 40 MiB, as
        // getUsbStatusReportsSizesAndFileSystem asserts.
        image = Host.image(new File(tmp.getRoot(), "stick.img"), 40);
    }

    @After
    public void tearDown() {
        // A second module's init reuses the registration left by the first, so each test ends its
        // own here; otherwise the next test's init could get the reuse answer.
        module.destroy();
    }

    /** init, then the stick is plugged (201), with or without the app's permission. */
    private void plugged(boolean granted) {
        module.init(events);
        // Waiting for init's answer first makes the plug's 201 the second answer, which the
        // await(2) below depends on.
        events.await(1);
        // Lets queued looper work run before the plug, so the module is ready when the attach
        // event arrives.
        Host.settle(100);
        Host.plug(page, image, granted);
        assertEquals(201, events.await(2).code());
    }

    /**
     * Wraps a call that answers through a callback and returns the first answer it sends; it
     * blocks in await(1), so it only suits calls that answer at least once.
     */
    private JSONObject call(java.util.function.Consumer<Host.Callback> call) {
        Host.Callback cb = new Host.Callback();
        call.accept(cb);
        return cb.await(1).last();
    }

    /**
     * A second Copy2USB instance on the same page still answers 200, but with the reuse message,
     * because the registration made by the first init is still there.
     */
    @Test
    public void initAnswers200AndASecondInitReusesTheRegistration() {
        module.init(events);
        assertEquals(200, events.await(1).code());
        assertEquals("初始化", events.last().getString("message"));

        Host.Callback again = new Host.Callback();
        Host.uni(new Copy2USB(), page).init(again);
        assertEquals(200, again.await(1).code());
        assertEquals("初始化（复用已有实例）", again.last().getString("message"));
    }

    /**
     * Permission answers and the unplug go to the init callback: a denial is answer 3 (203) and a
     * grant is answer 4 (204). After the unplug the latest code is read without waiting, so the
     * settle before it must give the 202 time to arrive.
     */
    @Test
    public void usbEventsReachTheInitCallback() {
        plugged(false);
        module.showUsbPermission();
        Host.settle(200);
        Host.answerPermission(page, false);
        assertEquals(203, events.await(3).code());
        Host.answerPermission(page, true);
        assertEquals(204, events.await(4).code());
        Host.unplug(page);
        Host.settle(200);
        // code() with no await reads the latest answer, which must now be the detach.
        assertEquals(202, events.code());
    }

    /**
     * The 100,000-byte file is written before the plug, so the used space must include it. Used
     * plus free must equal the total exactly, with no rounding between the three values.
     */
    @Test
    public void getUsbStatusReportsSizesAndFileSystem() throws IOException {
        Host.put(image, "song.mp3", new byte[100_000]);
        plugged(true);
        JSONObject status = call(module::getUsbStatus);
        assertEquals(208, status.getIntValue("code"));
        JSONObject data = status.getJSONObject("data");
        assertEquals("FAT32", data.getString("fileSystem"));
        assertTrue(data.getBooleanValue("supported"));
        long total = data.getLongValue("totalSize");
        assertTrue(total > 39L * 1024 * 1024 && total <= 40L * 1024 * 1024);
        assertEquals(total, data.getLongValue("usedSpace") + data.getLongValue("freeSpace"));
        assertTrue(data.getLongValue("usedSpace") >= 100_000);
        assertEquals("USB 2.0", data.getString("usbDiskType"));
    }

    /**
     * Without permission, getUsbStatus first asks for it and answers nothing until the user
     * responds: a grant gives 208 on the same callback and a denial gives 203. The stick is
     * plugged again, without a grant, so that the second request starts from no permission.
     */
    @Test
    public void getUsbStatusAsksForPermissionFirst() {
        plugged(false);
        Host.Callback granted = new Host.Callback();
        module.getUsbStatus(granted);
        Host.settle(300);
        // got is empty here: nothing may be answered while the request is still open.
        assertTrue(granted.got.isEmpty());
        Host.answerPermission(page, true);
        assertEquals(208, granted.await(1).code());

        Host.plug(page, image, false);
        Host.Callback denied = new Host.Callback();
        module.getUsbStatus(denied);
        Host.settle(300);
        Host.answerPermission(page, false);
        assertEquals(203, denied.await(1).code());
    }

    /**
     * Before any plug, both calls answer 206 at once. Overwriting the image with 1 MiB of zero
     * bytes removes any partition table, so a plugged and granted stick gives 207 with the
     * no-partition message.
     */
    @Test
    public void noStickIs206AndNoFileSystemIs207() throws IOException {
        module.init(events);
        assertEquals(206, call(module::getUsbStatus).getIntValue("code"));
        assertEquals(206, call(module::isFAT32).getIntValue("code"));

        Files.write(image.toPath(), new byte[1024 * 1024]);
        Host.plug(page, image, true);
        // Answer 1 is init and answer 2 is the plug; there was no plug before this one.
        events.await(2);
        JSONObject status = call(module::getUsbStatus);
        assertEquals(207, status.getIntValue("code"));
        assertEquals("U盘没有可用分区", status.getString("message"));
    }

    @Test
    public void fileSystemTypeIsFat32() {
        plugged(true);
        JSONObject type = call(module::getFileSystemType);
        assertEquals(200, type.getIntValue("code"));
        assertEquals("FAT32", type.getJSONObject("data").getString("fileSystem"));
        JSONObject fat32 = call(module::isFAT32);
        assertEquals(200, fat32.getIntValue("code"));
        assertTrue(fat32.getJSONObject("data").getBooleanValue("isFAT32"));
    }

    /**
     * The root holds music and readme.txt, so it lists 2 entries. fileCount of music is 2 (a.mp3
     * and sub), so it counts direct children, folders included, not b.mp3 inside sub. Paths are
     * relative to the root and have no leading slash. The order of entries is not fixed, so each
     * entry is picked by name.
     */
    @Test
    public void getUsbFileListListsAFolder() throws IOException {
        Host.put(image, "music/a.mp3", new byte[3]);
        Host.put(image, "music/sub/b.mp3", new byte[1]);
        Host.put(image, "readme.txt", new byte[7]);
        plugged(true);

        JSONObject root = call(cb -> module.getUsbFileList("", cb));
        assertEquals(200, root.getIntValue("code"));
        JSONArray entries = root.getJSONArray("data");
        assertEquals(2, entries.size());
        JSONObject music = entries.getJSONObject(0).getString("name").equals("music") ? entries.getJSONObject(0) : entries.getJSONObject(1);
        assertTrue(music.getBooleanValue("isDirectory"));
        assertEquals(2, music.getIntValue("fileCount"));
        assertEquals("music", music.getString("path"));
        assertTrue(music.getLongValue("lastModified") > 0);

        JSONObject inner = call(cb -> module.getUsbFileList("music", cb));
        JSONObject song = inner.getJSONArray("data").getJSONObject(0).getString("name").equals("a.mp3")
                ? inner.getJSONArray("data").getJSONObject(0) : inner.getJSONArray("data").getJSONObject(1);
        assertEquals(3, song.getLongValue("size"));
        assertEquals("music/a.mp3", song.getString("path"));
        assertTrue(song.getLongValue("createdAt") > 0);

        // A path that does not exist gives 207, and its message ends with the path as given.
        JSONObject missing = call(cb -> module.getUsbFileList("nothing", cb));
        assertEquals(207, missing.getIntValue("code"));
        assertEquals("目录不存在: nothing", missing.getString("message"));
    }

    /**
     * Without permission, listing, creating a folder and counting all answer 203 straight away,
     * with no prompt left open and no read of the stick.
     */
    @Test
    public void withoutPermissionTheStickIsNotRead() {
        plugged(false);
        assertEquals(203, call(cb -> module.getUsbFileList("", cb)).getIntValue("code"));
        assertEquals(203, call(cb -> module.createUsbFolder("", "a", cb)).getIntValue("code"));
        assertEquals(203, call(module::countUsbAudioFiles).getIntValue("code"));
    }

    /**
     * Creating the same folder twice gives the name-exists message. A name made only of spaces
     * gives the empty-name message, so the name is trimmed before the check.
     */
    @Test
    public void createUsbFolderMakesTheFolderOnce() throws IOException {
        Host.put(image, "music/a.mp3", new byte[1]);
        plugged(true);
        assertEquals(200, call(cb -> module.createUsbFolder("music", "new", cb)).getIntValue("code"));
        assertTrue(Host.isFolder(image, "music/new"));
        assertEquals("同名文件夹已存在", call(cb -> module.createUsbFolder("music", "new", cb)).getString("message"));
        assertEquals("文件夹名称不能为空", call(cb -> module.createUsbFolder("", " ", cb)).getString("message"));
    }

    /**
     * Deleting a folder removes what it holds as well, so free space grows by at least the 300,000
     * bytes under music/sub. In a batch each path stands alone: a missing path counts as one
     * failure and does not stop b.txt from being deleted, and c.txt, which was not named, is left
     * as it was.
     */
    @Test
    public void deleteRemovesAFolderWithAllItHoldsAndFreesItsSpace() throws IOException {
        Host.put(image, "music/sub/a.mp3", new byte[300_000]);
        Host.put(image, "b.txt", new byte[10]);
        Host.put(image, "c.txt", new byte[10]);
        plugged(true);
        long free = call(module::getUsbStatus).getJSONObject("data").getLongValue("freeSpace");

        assertEquals(200, call(cb -> module.deleteUsbFileAtPath("music", cb)).getIntValue("code"));
        assertFalse(Host.isFolder(image, "music"));
        long after = call(module::getUsbStatus).getJSONObject("data").getLongValue("freeSpace");
        assertTrue(after - free >= 300_000);

        JSONObject batch = call(cb -> module.batchDeleteUsbFiles("[\"b.txt\",\"nothing.txt\"]", cb));
        assertEquals(1, batch.getJSONObject("data").getIntValue("successCount"));
        assertEquals(1, batch.getJSONObject("data").getIntValue("failureCount"));
        assertNull(Host.read(image, "b.txt"));
        assertEquals(10, Host.read(image, "c.txt").length);
    }

    /**
     * A moved folder keeps its content under the destination. A name clash stops the move and
     * leaves the source in place. A batch takes objects with sourcePath and destinationPath, and
     * the missing entry does not stop the good one. Moving a folder into its own subfolder is
     * refused, and nothing is copied into it.
     */
    @Test
    public void moveCarriesFilesAndFoldersWithTheirContent() throws IOException {
        Host.put(image, "a.mp3", new byte[]{1, 2, 3});
        Host.put(image, "album/b.mp3", new byte[]{4, 5});
        Host.put(image, "dest/a.mp3", new byte[]{9});
        Host.put(image, "other/x.txt", new byte[]{7});
        plugged(true);

        assertEquals(200, call(cb -> module.moveUsbFile("album", "dest", cb)).getIntValue("code"));
        assertArrayEquals(new byte[]{4, 5}, Host.read(image, "dest/album/b.mp3"));
        assertFalse(Host.isFolder(image, "album"));

        JSONObject clash = call(cb -> module.moveUsbFile("a.mp3", "dest", cb));
        assertEquals("目标目录已存在同名文件或文件夹", clash.getString("message"));
        assertArrayEquals(new byte[]{1, 2, 3}, Host.read(image, "a.mp3"));

        JSONObject batch = call(cb -> module.batchMoveUsbFiles(
                "[{\"sourcePath\":\"a.mp3\",\"destinationPath\":\"other\"},{\"sourcePath\":\"none\",\"destinationPath\":\"other\"}]", cb));
        assertEquals(1, batch.getJSONObject("data").getIntValue("successCount"));
        assertArrayEquals(new byte[]{1, 2, 3}, Host.read(image, "other/a.mp3"));
        assertNull(Host.read(image, "a.mp3"));

        JSONObject intoItself = call(cb -> module.moveUsbFile("dest", "dest/album", cb));
        assertEquals("移动失败: 不能移动到自身或其子文件夹", intoItself.getString("message"));
        assertArrayEquals(new byte[]{4, 5}, Host.read(image, "dest/album/b.mp3"));
        assertFalse(Host.isFolder(image, "dest/album/dest"));
    }

    /**
     * Renaming to the current name succeeds as a no-op. Renaming to a sibling's name or to an
     * empty name is refused. A real rename keeps the bytes under the new name and leaves no file
     * under the old one.
     */
    @Test
    public void renameChecksTheNewName() throws IOException {
        Host.put(image, "a.mp3", new byte[]{1});
        Host.put(image, "b.mp3", new byte[]{2});
        plugged(true);
        assertEquals(200, call(cb -> module.renameUsbFile("a.mp3", "a.mp3", cb)).getIntValue("code"));
        assertEquals("同名文件或文件夹已存在", call(cb -> module.renameUsbFile("a.mp3", "b.mp3", cb)).getString("message"));
        assertEquals("新名称不能为空", call(cb -> module.renameUsbFile("a.mp3", "", cb)).getString("message"));
        assertEquals(200, call(cb -> module.renameUsbFile("a.mp3", "c.mp3", cb)).getIntValue("code"));
        assertArrayEquals(new byte[]{1}, Host.read(image, "c.mp3"));
        assertNull(Host.read(image, "a.mp3"));
    }

    /**
     * a.mp3 (3 bytes) and deep/er/b.FLAC (5 bytes) count, but c.txt does not. That gives
     * audioCount 2 and audioTotalSize 3 + 5 = 8, so nested folders are searched and upper-case
     * extensions are matched.
     */
    @Test
    public void countUsbAudioFilesWalksTheWholeTree() throws IOException {
        Host.put(image, "a.mp3", new byte[3]);
        Host.put(image, "deep/er/b.FLAC", new byte[5]);
        Host.put(image, "c.txt", new byte[11]);
        plugged(true);
        JSONObject data = call(module::countUsbAudioFiles).getJSONObject("data");
        assertEquals(2, data.getIntValue("audioCount"));
        assertEquals(8, data.getLongValue("audioTotalSize"));
        // the count let go of the stick, so the next call can open it
        assertEquals(200, call(cb -> module.getUsbFileList("", cb)).getIntValue("code"));
    }

    /**
     * After eject the module no longer has a stick, so isFAT32 gives 206. stopOperator then sends
     * 205 as answer 3 on the init callback, and destroy sends answer 4 with the destroyed message.
     */
    @Test
    public void ejectStopAndDestroyEndTheSession() {
        plugged(true);
        assertEquals(200, call(module::ejectUsb).getIntValue("code"));
        assertEquals(206, call(module::isFAT32).getIntValue("code"));
        module.stopOperator();
        assertEquals(205, events.await(3).code());
        module.destroy();
        assertEquals("插件已销毁", events.await(4).last().getString("message"));
    }
}
