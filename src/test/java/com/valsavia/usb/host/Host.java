package com.valsavia.usb.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;
import com.valsavia.usb.R;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.waldheinz.fs.FsDirectory;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.Robolectric;

/**
 * The host's and the system's part for tests and the example: a page, module instances over it,
 * JS callbacks that record what they receive, and a stick image plugged as a USB device.
 */
public final class Host {
    /**
     * answerPermission broadcasts this action, so it has to equal the action the permission
     * receiver is registered for.
     */
    public static final String USB_PERMISSION = "me.jahnen.libaums.USB_PERMISSION";

    private Host() {
    }

    public static Activity page() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static <M extends UniModule> M uni(M module, Context page) {
        // A module made with new has no SDK instance until this is set.
        module.mUniSDKInstance = new UniSDKInstance(page);
        return module;
    }

    /**
     * Runs the main thread for about the given time while background threads work: the main
     * looper's clock moves on with the real one, so delayed posts come due too.
     */
    public static void settle(long millis) {
        // The loop moves in steps of 10 ms. For example, settle(100) runs 10 ticks, about 100 ms
        // on both clocks; settle(0) runs only the final idle.
        for (long waited = 0; waited < millis; waited += 10) {
            tick();
        }
        // This runs whatever is already due, without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            // The looper clock moves 10 ms and real time sleeps 10 ms, so background threads
            // progress while both clocks stay in step.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // The flag is restored, so later sleeps throw at once and the remaining ticks stop
            // waiting in real time.
            Thread.currentThread().interrupt();
        }
    }

    /** A FAT32 disk image of the given size, created when missing. */
    public static File image(File file, int megabytes) throws IOException {
        // An existing file is kept as it is, whatever its size, so earlier writes stay visible.
        if (!file.exists()) {
            // The sum is done in long: 40 MB is 41,943,040 bytes, and an int would overflow above
            // 2047 MB.
            FileDisk disk = FileDisk.create(file, megabytes * 1024L * 1024L);
            // The STICK label is what getDeviceInfo reports as "Partition 0: STICK". Closing
            // writes the format out.
            SuperFloppyFormatter.get(disk).setFatType(FatType.FAT32).setVolumeLabel("STICK").format().close();
        }
        return file;
    }

    /** Plugs the image as a mass-storage device and broadcasts the attach. */
    public static UsbDevice plug(Context context, File image, boolean granted) {
        // Interface class 8 is USB mass storage, subclass 6 is SCSI transparent and protocol 80
        // (0x50) is bulk-only transport, which is what a mass-storage lookup matches.
        UsbInterface itf = new UsbInterface(0, 0, "ms", 8, 6, 80);
        UsbConfiguration cfg = new UsbConfiguration(1, "c", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{itf});
        // The device name is the image path; the serial here and the one the reader returns are
        // the same.
        UsbDevice device = new UsbDevice.Builder(image.getAbsolutePath(), 0x0781, 0x5567, 0, 0, 0,
                "SanDisk", "Cruzer Blade", "2.0", new UsbConfiguration[]{cfg}, "4C530001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "4C530001";
                    }
                });
        // granted decides what hasPermission answers for this device.
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, granted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void unplug(Context context) {
        for (UsbDevice device : usbManager(context).getDeviceList().values()) {
            shadowOf(usbManager(context)).removeUsbDevice(device);
            context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        }
    }

    /** Answers the permission request for each plugged device, as the system's dialog would. */
    public static void answerPermission(Context context, boolean grant) {
        for (UsbDevice device : usbManager(context).getDeviceList().values()) {
            // Permission is updated before the broadcast, so a receiver that checks hasPermission
            // sees the answer.
            shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, grant);
            // setPackage limits delivery to this app. "permission" and "device" are the values of
            // UsbManager.EXTRA_PERMISSION_GRANTED and EXTRA_DEVICE.
            context.sendBroadcast(new Intent(USB_PERMISSION).setPackage(context.getPackageName())
                    .putExtra("permission", grant).putExtra("device", device));
        }
    }

    /** Writes a file into the image, making its folders; runs while the stick is not open. */
    public static void put(File image, String path, byte[] data) throws IOException {
        // The image is opened writable. A stick holding the same image open at the same time would
        // write the FAT alongside this code.
        FileDisk disk = new FileDisk(image, false);
        FatFileSystem fs = FatFileSystem.read(disk, false);
        FsDirectory dir = fs.getRoot();
        // The path is relative to the root and has no leading slash; every part but the last is a
        // folder.
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            FsDirectoryEntry entry = dir.getEntry(parts[i]);
            dir = (entry != null ? entry : dir.addDirectory(parts[i])).getDirectory();
        }
        dir.addFile(parts[parts.length - 1]).getFile().write(0, ByteBuffer.wrap(data));
        // Closing writes the changes back to the image.
        fs.close();
    }

    /** The file at the path in the image (its bytes), or null when there is none. */
    public static byte[] read(File image, String path) throws IOException {
        return look(image, path, entry -> {
            if (entry == null || !entry.isFile()) {
                return null;
            }
            // The whole file goes into one buffer; the int cast limits it to files under 2 GiB.
            ByteBuffer data = ByteBuffer.allocate((int) entry.getFile().getLength());
            entry.getFile().read(0, data);
            return data.array();
        });
    }

    /** Whether the path names a folder in the image. */
    public static boolean isFolder(File image, String path) throws IOException {
        return look(image, path, entry -> entry != null && entry.isDirectory());
    }

    private interface Look<T> {
        T at(FsDirectoryEntry entry) throws IOException;
    }

    private static <T> T look(File image, String path, Look<T> look) throws IOException {
        // The image is opened read-only, so looking never changes it.
        FileDisk disk = new FileDisk(image, true);
        try {
            FsDirectory dir = FatFileSystem.read(disk, true).getRoot();
            FsDirectoryEntry entry = null;
            for (String part : path.split("/")) {
                // Once a part is missing or is a file, dir turns null and every later part gives
                // null. For example, "a.txt/b" with a.txt a file gives null.
                entry = dir == null ? null : dir.getEntry(part);
                dir = entry != null && entry.isDirectory() ? entry.getDirectory() : null;
            }
            return look.at(entry);
        } finally {
            disk.close();
        }
    }

    /** A small HTTP server on 127.0.0.1: /cover.png answers the given bytes, anything else 404. */
    public static HttpServer serve(byte[] png) throws IOException {
        // Port 0 lets the system pick a free port, which callers read from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/cover.png");
            // A length of -1 means no body; the 200 answer sends a fixed length.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) {
                exchange.getResponseBody().write(png);
            }
            // Closing ends the exchange so the client's request completes.
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A PNG image of the given size, in one colour. */
    public static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x4A, 0x90, 0xE2));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A local file of the given size. */
    public static File local(File dir, String name, int size) throws IOException {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The bytes follow a non-zero pattern that wraps at 256. For example, i = 37 gives
            // 259, stored as 3, so a shifted or truncated copy shows up.
            data[i] = (byte) (i * 7);
        }
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }

    /** The copy parameters that JS hands over: a musicList of the files. */
    public static String musicList(File... files) {
        JSONArray list = new JSONArray();
        for (File file : files) {
            JSONObject music = new JSONObject();
            music.put("songName", file.getName());
            music.put("singerName", "Singer");
            music.put("localPath", file.getPath());
            music.put("description", "desc");
            // The size is the file's length at call time; a file that does not exist gives 0.
            music.put("size", file.length());
            list.add(music);
        }
        JSONObject params = new JSONObject();
        params.put("musicList", list);
        return params.toJSONString();
    }

    /** The rows that a USB screen's list shows. */
    public static List<View> rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.rv_list);
        // A RecyclerView creates its children only when it is measured and laid out. Only rows
        // that fit in 1080×1920 are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    public static String name(View row) {
        return ((TextView) row.findViewById(R.id.tv_name)).getText().toString();
    }

    static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** A JS callback that records (and, when named, prints) each answer. */
    public static class Callback implements UniJSCallback, JSCallback {
        /**
         * invoke may be called from background threads while await reads the list.
         */
        public final List<Object> got = new CopyOnWriteArrayList<>();
        private final String name;

        public Callback(String name) {
            this.name = name;
        }

        public Callback() {
            this(null);
        }

        @Override
        public void invoke(Object data) {
            got.add(data);
            if (name != null) {
                System.out.println("  " + name + " <- " + data);
            }
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        /** Waits until the callback has received n answers, running the main thread meanwhile. */
        public Callback await(int n) {
            // The wait is at most 20000 ms, in 2000 ticks. On timeout it returns without failing,
            // and a later answer(i) throws.
            for (int waited = 0; got.size() < n && waited < 20000; waited += 10) {
                tick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }

        public JSONObject last() {
            return answer(got.size() - 1);
        }

        public JSONObject answer(int i) {
            Object data = got.get(i);
            // An answer that is not a JSONObject is parsed from its toString, so it must be JSON
            // text.
            return data instanceof JSONObject ? (JSONObject) data : JSON.parseObject(data.toString());
        }

        public int code() {
            // getIntValue gives 0 when the answer has no code.
            return last().getIntValue("code");
        }
    }
}
