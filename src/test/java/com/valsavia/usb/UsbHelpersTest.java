/*
 * Robolectric tests for the USB helper classes and for a click debouncer. Each USB test plugs a 40
 * MB FAT32 image from the temporary folder as a mass-storage device through Host, with permission
 * granted or not. It then calls one helper (diagnosis, device setup, recovery, disk name and type,
 * or NTFS check) and checks its result or report text. The debouncer test drives the main looper's
 * clock by hand to see which clicks run.
 */
package com.valsavia.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.valsavia.usb.host.Host;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.jahnen.libaums.core.UsbMassStorageDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbHelpersTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards. Host.image formats only when
     * the file is missing, so every test starts from a newly formatted image.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Host.plug registers the device under the image's path, so a second call with the same image
     * updates that entry's permission instead of adding a device. Index 0 is therefore always this
     * stick.
     */
    private UsbMassStorageDevice plugged(Activity page, boolean granted) throws Exception {
        Host.plug(page, Host.image(new File(tmp.getRoot(), "stick.img"), 40), granted);
        return UsbMassStorageDevice.getMassStorageDevices(page)[0];
    }

    @Test
    public void diagnosisReportsTheStick() throws Exception {
        Activity page = Host.page();
        // The first plug withholds permission, so the report should show one device found but a
        // failed initialisation.
        plugged(page, false);
        String denied = UsbDiagnosticTool.performFullDiagnosis(page);
        assertTrue(denied.contains("检测到 1 个大容量存储设备"));
        assertTrue(denied.contains("❌ 设备初始化失败"));

        // This reuses the existing image unchanged and only flips the device's permission to
        // granted.
        plugged(page, true);
        String report = UsbDiagnosticTool.performFullDiagnosis(page);
        assertTrue(report.contains("✅ 设备初始化成功"));
        assertTrue(report.contains("✅ 找到 1 个分区"));
        assertTrue(report.endsWith("=== 诊断完成 ===\n"));
        // the diagnosis let go of the stick
        UsbMassStorageDevice stick = UsbMassStorageDevice.getMassStorageDevices(page)[0];
        // The test only passes if init succeeds here and the stick is closed again at the end.
        stick.init();
        stick.close();
    }

    @Test
    public void deviceHelperOpensTheStickAndFindsItsPartition() throws Exception {
        UsbMassStorageDevice device = plugged(Host.page(), true);
        assertTrue(UsbDeviceHelper.initializeDevice(device));
        assertNotNull(UsbDeviceHelper.findUsablePartition(device));
        assertTrue(UsbDeviceHelper.isDeviceUsable(device));
        String info = UsbDeviceHelper.getDeviceInfo(device);
        // Passing info as the assertion message makes a failure print the whole text.
        assertTrue(info, info.contains("Partitions: 1"));
        // STICK is the volume label that Host.image formats the image with.
        assertTrue(info, info.contains("Partition 0: STICK"));
        device.close();
    }

    @Test
    public void recoveryReopensAHealthyStick() throws Exception {
        Activity page = Host.page();
        assertTrue(UsbRecoveryManager.attemptDeviceRecovery(plugged(page, true), page));
        // The test expects an upper-case "TIMEOUT" to count as recoverable and null to give false
        // rather than throw.
        assertTrue(UsbRecoveryManager.isRecoverableError("Read TIMEOUT"));
        assertFalse(UsbRecoveryManager.isRecoverableError("no space left"));
        assertFalse(UsbRecoveryManager.isRecoverableError(null));
    }

    @Test
    public void diskNameAndTypeComeFromTheDevice() throws Exception {
        Activity page = Host.page();
        plugged(page, true);
        // These values come from the product name "Cruzer Blade" and version "2.0" that Host.plug
        // builds the device with.
        assertEquals("Cruzer Blade", UsbDiskNameUtil.getUsbDiskName(page));
        assertEquals("USB 2.0", UsbDiskNameUtil.getUsbDiskTypeString(page));
        // The image is FAT32, so the NTFS check must be false; a null context must also give
        // false.
        assertFalse(CheckUsbUtil.isNTFSFormat(page));
        assertFalse(CheckUsbUtil.isNTFSFormat(null));
    }

    @Test
    public void clickDebouncerRunsOnlyTheLastClick() {
        View view = new View(Host.page());
        List<String> runs = new ArrayList<>();
        ClickDebouncer debouncer = new ClickDebouncer();
        debouncer.setOnClickListener(view, v -> runs.add("click"));
        view.performClick();
        view.performClick();
        // Two clicks arrive at time 0. Nothing has run at 100 ms, and exactly one run has happened
        // by 300 ms, so only the last click runs, after a delay between 100 and 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(runs.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, runs.size());

        debouncer.execute(() -> runs.add("late"));
        // cancel drops the pending task, so 300 ms later the count is still the single earlier
        // click.
        debouncer.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, runs.size());
    }
}
