/*
 * Tests the copy path in which Copy2USB hands a music list to CopyService. Robolectric acts as the
 * system: setUp creates the service and registers its binder so that the module's bindService
 * reaches it. Progress answers go to the progress callback. finished() waits for the answer that
 * names all_completed, and the answer just before it carries the last per-file list. The tests
 * cover success, a missing source, a detach, the page closing, a second copy during a pending
 * stop, stopOperator, and cancel, rebind and unbind.
 */
package com.valsavia.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CopyServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity page;
    private Copy2USB module;
    /**
     * The one service instance created in setUp, so the tests can ask it directly whether it is
     * copying.
     */
    private CopyService service;
    private File image;
    /**
     * Receives init's answer and the later plug and unplug events.
     */
    private final Host.Callback events = new Host.Callback();
    /**
     * Receives the answers from startCopyWithProgress.
     */
    private final Host.Callback progress = new Host.Callback();

    @Before
    public void setUp() throws IOException {
        page = Host.page();
        module = Host.uni(new Copy2USB(), page);
        image = Host.image(new File(tmp.getRoot(), "stick.img"), 40);
        module.init(events);
        Host.settle(100);
        Host.plug(page, image, true);
        // Answer 1 is init and answer 2 is the plug's 201, so after this the stick is attached and
        // granted.
        events.await(2);
        // The system's part: the service exists, and bindService hands out its binder.
        service = Robolectric.buildService(CopyService.class).create().get();
        // Without this, bindService for the CopyService component would not connect, and the
        // module could not reach the service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(page, CopyService.class), service.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        module.destroy();
    }

    /**
     * Waits, up to 2000 times, for one more answer than has arrived so far, until some answer
     * mentions all_completed. It returns the latest answer even when that never happens, so the
     * caller's assertion reports the failure.
     */
    private JSONObject finished() {
        for (int i = 0; i < 2000 && !progress.got.toString().contains("all_completed"); i++) {
            progress.await(progress.got.size() + 1);
        }
        return progress.last();
    }

    @Test
    public void copiesEachFileIntoTheRootThroughTheService() throws IOException {
        File a = Host.local(tmp.getRoot(), "a.mp3", 300_000);
        File b = Host.local(tmp.getRoot(), "b.mp3", 5);
        module.startCopyWithProgress(Host.musicList(a, b), progress);
        Host.settle(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CopyService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start, so onStartCommand is run here by hand. Once it has
        // run, the service has gone to the foreground with a notification.
        service.onStartCommand(started, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        assertEquals("all_completed", finished().getString("status"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), Host.read(image, "a.mp3"));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Host.read(image, "b.mp3"));
        // The answer before all_completed holds the final data.fileList, with entries in the order
        // of the music list.
        JSONObject last = progress.answer(progress.got.size() - 2).getJSONObject("data");
        assertEquals("completed", last.getJSONArray("fileList").getJSONObject(0).getString("status"));
        NotificationManager manager = (NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1001 is the one the service updates, and after the run its text is the
        // all-files-done message.
        Notification done = shadowOf(manager).getNotification(1001);
        assertEquals("所有文件复制完成", done.extras.getString(Notification.EXTRA_TEXT));

        Host.Callback status = new Host.Callback();
        module.checkCopyStatus(status);
        assertEquals("completed", status.last().getString("status"));
        // clearCopyStatus resets the stored result, so the next check reports idle instead of
        // completed.
        module.clearCopyStatus(status);
        module.checkCopyStatus(status);
        assertEquals("idle", status.last().getString("status"));
    }

    /**
     * gone.mp3 does not exist, so only its entry fails, with the missing-source message. b.mp3
     * after it is still copied in full, and no gone.mp3 appears on the stick.
     */
    @Test
    public void aMissingSourceFailsOnlyItsOwnFile() throws IOException {
        File b = Host.local(tmp.getRoot(), "b.mp3", 1000);
        module.startCopyWithProgress(Host.musicList(new File(tmp.getRoot(), "gone.mp3"), b), progress);
        assertEquals("all_completed", finished().getString("status"));
        JSONArray files = progress.answer(progress.got.size() - 2).getJSONObject("data").getJSONArray("fileList");
        assertEquals("failed", files.getJSONObject(0).getString("status"));
        assertEquals("源文件不存在", files.getJSONObject(0).getString("message"));
        assertEquals("completed", files.getJSONObject(1).getString("status"));
        assertNull(Host.read(image, "gone.mp3"));
        assertEquals(1000, Host.read(image, "b.mp3").length);
    }

    /**
     * 4,000,000 bytes keep the copy running after the first progress answer. The unplug sends 202
     * and the service stops copying, and even after more time no all_completed arrives.
     */
    @Test
    public void aDetachStopsARunningCopy() throws IOException {
        module.startCopyWithProgress(Host.musicList(Host.local(tmp.getRoot(), "a.mp3", 4_000_000)), progress);
        progress.await(1);
        assertTrue(service.isCopying());
        Host.unplug(page);
        Host.settle(100);
        assertEquals(202, events.code());
        assertFalse(service.isCopying());
        Host.settle(300);
        assertFalse(progress.got.toString().contains("all_completed"));
    }

    /**
     * onActivityDestroy unbinds exactly one connection but does not stop the service. The loop
     * allows up to 200 × 50 ms for the copy to end, and all 4,000,000 bytes must then be on the
     * stick.
     */
    @Test
    public void theHostClosingThePageUnbindsButTheCopyGoesOn() throws IOException {
        module.startCopyWithProgress(Host.musicList(Host.local(tmp.getRoot(), "a.mp3", 4_000_000)), progress);
        progress.await(1);
        module.onActivityDestroy();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        assertTrue(service.isCopying());
        for (int i = 0; i < 200 && service.isCopying(); i++) {
            Host.settle(50);
        }
        assertEquals(4_000_000, Host.read(image, "a.mp3").length);
    }

    /**
     * The first copy of 5 bytes ends at once. The second, of 16,000,000 bytes, starts before the
     * first one's delayed stop has run, so the service must still be copying and must not have
     * stopped itself.
     */
    @Test
    public void aCopyStartedRightAfterTheLastOneKeepsTheService() throws IOException {
        module.startCopyWithProgress(Host.musicList(Host.local(tmp.getRoot(), "a.mp3", 5)), progress);
        assertEquals("all_completed", finished().getString("status"));
        Host.Callback second = new Host.Callback();
        module.startCopyWithProgress(Host.musicList(Host.local(tmp.getRoot(), "b.mp3", 16_000_000)), second);
        second.await(1);
        // the first copy's delayed stop comes due while the second one runs
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(service.isCopying());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    /**
     * stopOperator does not cancel a copy that is running. The loop waits up to 400 × 50 ms for
     * all_completed or a failed status, and expects completion, which checkCopyStatus then reports
     * as completed.
     */
    @Test
    public void stopOperatorDuringACopyStillCompletesIt() throws IOException {
        module.startCopyWithProgress(Host.musicList(Host.local(tmp.getRoot(), "a.mp3", 4_000_000)), progress);
        progress.await(1);
        module.stopOperator();
        for (int i = 0; i < 400 && !progress.got.toString().matches(".*(all_completed|\"failed\").*"); i++) {
            Host.settle(50);
        }
        assertEquals("all_completed", progress.last().getString("status"));
        Host.Callback status = new Host.Callback();
        module.checkCopyStatus(status);
        assertEquals("completed", status.last().getString("status"));
    }

    /**
     * cancelCopy with nothing running gives 207. rebindCopyService before the start attaches the
     * progress callback. A cancel during the copy gives the cancelled message and stops the
     * service's copy. unbindCopyService leaves exactly one unbound connection.
     */
    @Test
    public void theServiceCanBeCancelledRejoinedAndLeft() throws IOException {
        Host.Callback answers = new Host.Callback();
        module.cancelCopy(answers);
        assertEquals(207, answers.last().getIntValue("code"));

        module.rebindCopyService(progress);
        Host.settle(100);
        module.startCopyWithProgress(Host.musicList(Host.local(tmp.getRoot(), "a.mp3", 4_000_000)), progress);
        progress.await(1);
        module.checkCopyStatus(answers);
        assertEquals("copying", answers.last().getString("status"));
        module.cancelCopy(answers);
        assertEquals("复制任务已取消", answers.last().getString("message"));
        assertFalse(service.isCopying());
        // the cut-short file is removed, not reported as copied
        Host.settle(300);
        assertNull(Host.read(image, "a.mp3"));
        assertFalse(progress.got.toString().contains("\"completed\""));

        module.unbindCopyService();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
