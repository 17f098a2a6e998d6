/*
 * Tests FileCopy2USB: copying a fixed song from external storage into ceshi on the stick once the
 * user grants USB permission, the folder picker, copyFile, the fSize formatting and moveFileToUsb.
 * doCopy runs each copy in a set order: image, module, plug without permission, registerReceiver,
 * doCopy, the user's answer, a settle, then unRegister. Results are read back from the image and
 * from the latest toast.
 */
package com.valsavia.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.valsavia.usb.host.Host;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileCopy2USBTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Activity page = Host.page();

    /** Plugs a stick, then doCopy asks for permission and the user answers. */
    private File doCopy(boolean grant) throws Exception {
        // Every call uses the same file path, so a File returned by an earlier call still names
        // the stick's image.
        File image = Host.image(new File(tmp.getRoot(), "stick.img"), 40);
        FileCopy2USB module = Host.uni(new FileCopy2USB(), page);
        Host.plug(page, image, false);
        module.registerReceiver();
        module.doCopy();
        // The answer comes after doCopy has asked, so the module's receiver gets the grant or
        // denial.
        Host.answerPermission(page, grant);
        Host.settle(200);
        // Called after the settle so the receiver is still registered while the copy runs.
        module.unRegister();
        return image;
    }

    @Test
    public void doCopyPutsTheSongIntoCeshiAfterTheGrant() throws Exception {
        byte[] song = new byte[20000];
        // One non-zero byte at the end, so a copy missing its tail would not match.
        song[19999] = 42;
        Files.write(new File(Environment.getExternalStorageDirectory(), "aaaaa.mp3").toPath(), song);
        File image = doCopy(true);
        assertEquals("结束", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(song, Host.read(image, "ceshi/aaaaa.mp3"));
        // the permission request comes back to this app only
        assertNotNull(PendingIntent.getBroadcast(page, 0, new Intent(Host.USB_PERMISSION).setPackage(page.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

        // a second copy replaces the first
        song = new byte[5000];
        // Shorter than the first song and with a different first byte, so leftover bytes from the
        // first copy would break the match.
        song[0] = 7;
        Files.write(new File(Environment.getExternalStorageDirectory(), "aaaaa.mp3").toPath(), song);
        doCopy(true);
        assertEquals("结束", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(song, Host.read(image, "ceshi/aaaaa.mp3"));
    }

    @Test
    public void aDeniedRequestOnlyToasts() throws Exception {
        File image = doCopy(false);
        assertEquals("您已拒绝USB设备访问权限", ShadowToast.getTextOfLatestToast());
        assertEquals(false, Host.isFolder(image, "ceshi"));
    }

    @Test
    public void thePickedFolderIsToastedAsAPath() {
        FileCopy2USB module = Host.uni(new FileCopy2USB(), page);
        module.getFilePath();
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // A tree document for volume 1234-ABCD, folder Music. The toast must show it as
        // /storage/1234-ABCD/Music after the fixed prefix.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-ABCD:Music");
        module.onActivityResult(FileCopy2USB.REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("我是路径/storage/1234-ABCD/Music", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyFileFSizeAndMoveFileToUsb() throws Exception {
        File source = tmp.newFile("a.bin");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        File target = new File(tmp.getRoot(), "b.bin");
        new FileCopy2USB().copyFile(source.getAbsolutePath(), target.getAbsolutePath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));

        // Below 1024 the number is shown bare, with no unit. Above that it is divided by the unit
        // and given two decimals: 1536 / 1024 = 1.50KB.
        assertEquals("1023", FileCopy2USB.fSize(1023));
        assertEquals("1.50KB", FileCopy2USB.fSize(1536));
        assertEquals("2.00MB", FileCopy2USB.fSize(2L * 1024 * 1024));
        assertEquals("3.00GB", FileCopy2USB.fSize(3L * 1024 * 1024 * 1024));

        // Without WRITE_EXTERNAL_STORAGE the call stops with the no-permission toast.
        Host.uni(new FileCopy2USB(), page).moveFileToUsb(page, "aaaaa.mp3");
        assertEquals("没权限拦截了", ShadowToast.getTextOfLatestToast());

        // with the permission, the file goes into usbexport/ at the removable volume's root
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String appFiles = "Android/data/" + page.getPackageName() + "/files";
        File volume = tmp.newFolder("sdcard1");
        assertTrue(new File(volume, appFiles).mkdirs());
        // Reports a second external files dir on another volume. The module takes that volume's
        // root from it: volume/Android/data/<package>/files becomes volume, and the file lands in
        // volume/usbexport/aaaaa.mp3.
        Context volumes = new ContextWrapper(page) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[]{new File(Environment.getExternalStorageDirectory(), appFiles), new File(volume, appFiles)};
            }
        };
        Files.write(new File(Environment.getExternalStorageDirectory(), "aaaaa.mp3").toPath(), new byte[]{4, 5});
        Host.uni(new FileCopy2USB(), page).moveFileToUsb(volumes, "aaaaa.mp3");
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(volume, "usbexport/aaaaa.mp3").toPath()));
    }
}
