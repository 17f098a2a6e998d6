/*
 * Drives the activities that Copy2USB launches, and NativePageActivity, through their views.
 * open() runs init, a plug without permission, the module call and a granted request in order,
 * then builds the activity from the intent the module started and keeps its controller for
 * destroyFreesTheStick. Rows are found by their shown name; a click waits 600 ms, and copy() waits
 * for the progress dialog's finish layout. The tests cover browsing, folder creation, skipping or
 * covering existing files, listing and retrying failures, a cut, the folder chosen at confirm, a
 * detach, a long-press delete and an empty native page.
 */
package com.valsavia.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.valsavia.usb.host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.jahnen.libaums.core.UsbMassStorageDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity page;
    private Copy2USB module;
    private File image;
    private final Host.Callback events = new Host.Callback();
    /** The last screen that open launched. */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws IOException {
        page = Host.page();
        module = Host.uni(new Copy2USB(), page);
        image = Host.image(new File(tmp.getRoot(), "stick.img"), 40);
    }

    @After
    public void tearDown() {
        module.destroy();
    }

    /** Plugs the stick, makes the module call, grants permission and launches what it started. */
    private <A extends Activity> A open(Class<A> screen, Runnable call) {
        module.init(events);
        Host.settle(100);
        Host.plug(page, image, false);
        events.await(2);
        call.run();
        // Lets the module's permission request go out before the answer, so the answer has a
        // request to match.
        Host.settle(100);
        Host.answerPermission(page, true);
        Host.settle(100);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, as the system would for the
        // started intent.
        ActivityController<A> launched = Robolectric.buildActivity(screen, started).setup();
        controller = launched;
        return launched.get();
    }

    /** Destroys the last screen; the stick is then free for others to open. */
    private void destroyFreesTheStick() throws IOException {
        controller.destroy();
        // Opening and closing the first device directly raises an exception, failing the test, if
        // it cannot be opened after the screen is gone.
        UsbMassStorageDevice stick = UsbMassStorageDevice.getMassStorageDevices(page)[0];
        stick.init();
        stick.close();
    }

    /** A finger held on the view past the long-press time, then lifted. */
    private void longPress(View view) {
        long down = SystemClock.uptimeMillis();
        // Both events share down as their down time, so the view treats them as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Holds the finger for one second, longer than the system long-press timeout, so the long
        // press fires before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        Host.settle(600);
    }

    private List<String> names(Activity screen) {
        List<String> names = new ArrayList<>();
        for (View row : Host.rows(screen)) {
            names.add(Host.name(row));
        }
        return names;
    }

    private View row(Activity screen, String name) {
        for (View row : Host.rows(screen)) {
            if (Host.name(row).equals(name)) {
                return row;
            }
        }
        // Listing the names shown makes a missing row easy to diagnose.
        throw new AssertionError("no row " + name + " in " + names(screen));
    }

    private void click(View view) {
        view.performClick();
        Host.settle(600);
    }

    private void createFolder(Activity screen, String name) {
        click(screen.findViewById(R.id.im_new_file));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(name);
        click(dialog.findViewById(R.id.tv_confirm));
    }

    /** Confirms the copy on the screen and waits for the progress dialog's finished layout. */
    private Dialog copy(SelectFileActivity screen, int exitDialogButton) {
        click(screen.findViewById(R.id.tv_confirm));
        if (exitDialogButton != 0) {
            click(ShadowDialog.getLatestDialog().findViewById(exitDialogButton));
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 100 && progress.findViewById(R.id.ll_finish).getVisibility() != View.VISIBLE; i++) {
            Host.settle(100);
        }
        assertEquals(View.VISIBLE, progress.findViewById(R.id.ll_finish).getVisibility());
        return progress;
    }

    /**
     * The root lists only music, because the local songs are not on the stick yet. The copy goes
     * into the folder opened at confirm, and the sources stay in place, since startCopy copies and
     * does not cut.
     */
    @Test
    public void selectScreenBrowsesCreatesAFolderAndCopiesIntoIt() throws IOException {
        Host.put(image, "music/old.mp3", new byte[10]);
        File a = Host.local(tmp.getRoot(), "a.mp3", 300_000);
        File b = Host.local(tmp.getRoot(), "b.mp3", 7);
        SelectFileActivity screen = open(SelectFileActivity.class, () -> module.startCopy(Host.musicList(a, b)));
        assertEquals(List.of("music"), names(screen));
        click(row(screen, "music"));
        assertEquals(List.of("old.mp3"), names(screen));
        click(screen.findViewById(R.id.im_back));
        assertEquals(List.of("music"), names(screen));

        createFolder(screen, "songs");
        assertTrue(Host.isFolder(image, "songs"));
        click(row(screen, "songs"));
        Dialog progress = copy(screen, 0);
        assertEquals(View.VISIBLE, progress.findViewById(R.id.tv_success).getVisibility());
        assertArrayEquals(Files.readAllBytes(a.toPath()), Host.read(image, "songs/a.mp3"));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Host.read(image, "songs/b.mp3"));
        assertTrue(a.exists());
    }

    /**
     * a.mp3 already holds 5000 bytes of 9. Skipping keeps those bytes, while b.mp3, which had no
     * clash, is still written with its 40 bytes. The second run chooses to cover, so the stick
     * then holds the 3000 local bytes.
     */
    @Test
    public void existingFilesAreSkippedOrCovered() throws IOException {
        byte[] old = new byte[5000];
        java.util.Arrays.fill(old, (byte) 9);
        Host.put(image, "a.mp3", old);
        File a = Host.local(tmp.getRoot(), "a.mp3", 3000);
        File b = Host.local(tmp.getRoot(), "b.mp3", 40);
        SelectFileActivity screen = open(SelectFileActivity.class, () -> module.startCopy(Host.musicList(a, b)));

        copy(screen, R.id.tv_confirm);
        assertArrayEquals(old, Host.read(image, "a.mp3"));
        assertEquals(40, Host.read(image, "b.mp3").length);

        copy(screen, R.id.tv_cancel);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Host.read(image, "a.mp3"));
    }

    /**
     * late.mp3 does not exist when the copy runs, so the finish shows the failure layout and the
     * stick keeps an empty late.mp3, read back as length 0. The details list holds both files.
     * Once late.mp3 exists, retrying the failed files writes its 2 bytes over the empty file.
     */
    @Test
    public void failedFilesAreListedAndRetried() throws IOException {
        File a = Host.local(tmp.getRoot(), "a.mp3", 100);
        File late = new File(tmp.getRoot(), "late.mp3");
        SelectFileActivity screen = open(SelectFileActivity.class, () -> module.startCopy(Host.musicList(a, late)));
        Dialog progress = copy(screen, 0);
        assertEquals(View.VISIBLE, progress.findViewById(R.id.ll_has_fail).getVisibility());
        assertEquals(0, Host.read(image, "late.mp3").length);

        click(progress.findViewById(R.id.tv_view_details));
        Dialog details = ShadowDialog.getLatestDialog();
        RecyclerView files = details.findViewById(R.id.rv_file_list);
        assertEquals(2, files.getAdapter().getItemCount());
        Files.write(late.toPath(), new byte[]{5, 6});
        click(details.findViewById(R.id.tv_retry_failed));
        for (int i = 0; i < 50 && Host.read(image, "late.mp3").length == 0; i++) {
            Host.settle(100);
        }
        assertArrayEquals(new byte[]{5, 6}, Host.read(image, "late.mp3"));
    }

    /**
     * A cut copies the 1234 bytes and then deletes the local file.
     */
    @Test
    public void cutDeletesTheLocalSource() throws IOException {
        File a = Host.local(tmp.getRoot(), "a.mp3", 1234);
        SelectFileActivity screen = open(SelectFileActivity.class, () -> module.startCut(Host.musicList(a)));
        copy(screen, 0);
        assertEquals(1234, Host.read(image, "a.mp3").length);
        assertFalse(a.exists());
        destroyFreesTheStick();
    }

    /**
     * 24,000,000 bytes keep a.mp3 being written while the user opens another folder. These clicks
     * do not wait the usual 600 ms, so they happen during the copy. b.mp3 must still go into
     * songs, the folder chosen at confirm, and not into other.
     */
    @Test
    public void filesGoIntoTheFolderChosenAtConfirmWhenAnotherIsOpenedMeanwhile() throws IOException {
        Host.put(image, "songs/x.txt", new byte[1]);
        Host.put(image, "other/y.txt", new byte[1]);
        File a = Host.local(tmp.getRoot(), "a.mp3", 24_000_000);
        File b = Host.local(tmp.getRoot(), "b.mp3", 7);
        SelectFileActivity screen = open(SelectFileActivity.class, () -> module.startCopy(Host.musicList(a, b)));
        click(row(screen, "songs"));
        screen.findViewById(R.id.tv_confirm).performClick();
        // Waits in 10 ms steps, up to 500, for the progress dialog that has ll_finish, so the copy
        // has started before the user navigates.
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.ll_finish) == null); i++) {
            Host.settle(10);
        }
        // while a.mp3 is written, the user goes back and opens another folder
        screen.findViewById(R.id.im_back).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        row(screen, "other").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of("y.txt"), names(screen));
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 300 && progress.findViewById(R.id.ll_finish).getVisibility() != View.VISIBLE; i++) {
            Host.settle(100);
        }
        assertArrayEquals(Files.readAllBytes(b.toPath()), Host.read(image, "songs/b.mp3"));
        assertNull(Host.read(image, "other/b.mp3"));
    }

    /**
     * A detach sends 202 to the init callback and finishes the open screen.
     */
    @Test
    public void aDetachClosesOpenScreens() throws IOException {
        File a = Host.local(tmp.getRoot(), "a.mp3", 1);
        SelectFileActivity screen = open(SelectFileActivity.class, () -> module.startCopy(Host.musicList(a)));
        Host.unplug(page);
        Host.settle(100);
        assertEquals(202, events.code());
        assertTrue(screen.isFinishing());
    }

    /**
     * The delete screen lists music and b.mp3. A long press on either a folder or a file only asks
     * for confirmation: cancel keeps the row, confirm removes it from the stick and the list. A
     * plain click still opens a folder. Going back from the root sends event 2010 and finishes the
     * screen.
     */
    @Test
    public void deleteScreenDeletesAfterALongPressAndConfirm() throws IOException {
        Host.put(image, "music/a.mp3", new byte[10]);
        Host.put(image, "b.mp3", new byte[10]);
        DeleteFileActivity screen = open(DeleteFileActivity.class, module::deleteUsbFile);
        assertEquals(2, names(screen).size());
        createFolder(screen, "new");
        assertTrue(Host.isFolder(image, "new"));

        // a long press only asks whether to delete; it does not open the folder too
        longPress(row(screen, "music"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel));
        assertTrue(names(screen).contains("music"));

        row(screen, "b.mp3").performLongClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm));
        assertNull(Host.read(image, "b.mp3"));
        assertFalse(names(screen).contains("b.mp3"));

        click(row(screen, "music"));
        assertEquals(List.of("a.mp3"), names(screen));

        click(screen.findViewById(R.id.im_back));
        assertEquals(2010, events.code());
        assertTrue(screen.isFinishing());
        destroyFreesTheStick();
    }

    @Test
    public void nativePageOpensEmpty() {
        NativePageActivity screen = Robolectric.buildActivity(NativePageActivity.class).setup().get();
        FrameLayout content = screen.findViewById(android.R.id.content);
        // The screen's only view inside the content frame is a container, and it holds no
        // children.
        FrameLayout container = (FrameLayout) content.getChildAt(0);
        assertEquals(0, container.getChildCount());
    }
}
