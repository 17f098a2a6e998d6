package com.valsavia.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

    /** Plugs a stick, then doCopy asks for permission and the user answers. */
    private File doCopy(boolean grant) throws Exception {
        File image = Host.image(new File(tmp.getRoot(), "stick.img"), 40);
        Activity page = Host.page();
        FileCopy2USB module = Host.uni(new FileCopy2USB(), page);
        Host.plug(page, image, false);
        module.registerReceiver();
        module.doCopy();
        Host.answerPermission(page, grant);
        Host.settle(200);
        module.unRegister();
        return image;
    }

    @Test
    public void doCopyPutsTheSongIntoCeshiAfterTheGrant() throws Exception {
        byte[] song = new byte[20000];
        song[19999] = 42;
        Files.write(new File(Environment.getExternalStorageDirectory(), "aaaaa.mp3").toPath(), song);
        File image = doCopy(true);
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
        Activity page = Host.page();
        FileCopy2USB module = Host.uni(new FileCopy2USB(), page);
        module.getFilePath();
        Intent picker = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1234-ABCD:Music");
        module.onActivityResult(FileCopy2USB.REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals("我是路径/storage/1234-ABCD/Music", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyFileFSizeAndMoveWithoutPermission() throws Exception {
        File source = tmp.newFile("a.bin");
        Files.write(source.toPath(), new byte[]{1, 2, 3});
        File target = new File(tmp.getRoot(), "b.bin");
        new FileCopy2USB().copyFile(source.getAbsolutePath(), target.getAbsolutePath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(target.toPath()));

        assertEquals("1023", FileCopy2USB.fSize(1023));
        assertEquals("1.50KB", FileCopy2USB.fSize(1536));
        assertEquals("2.00MB", FileCopy2USB.fSize(2L * 1024 * 1024));
        assertEquals("3.00GB", FileCopy2USB.fSize(3L * 1024 * 1024 * 1024));

        Activity page = Host.page();
        Host.uni(new FileCopy2USB(), page).moveFileToUsb(page, "aaaaa.mp3");
        assertEquals("没权限拦截了", ShadowToast.getTextOfLatestToast());
    }
}
