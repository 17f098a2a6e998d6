/*
 * Shows the files of a USB stick, passed in the "device" intent extra, in a list where the user
 * can open folders, create a folder or long-press an entry to delete it. On create the page
 * registers with EventBus, finds the matching libaums device, initialises it through
 * UsbDeviceHelper, opens the first usable partition's file system and lists its root. The usbFile
 * field holds the directory on screen, and each create, open or delete re-lists it. Failures go to
 * the intent's callback object when one was passed, otherwise to Copy2USB.staticCallback, with
 * code 207. Leaving through the back button sends 2010.
 */
package com.valsavia.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsavia.usb.adapter.FileDeleteAdapter;
import com.valsavia.usb.bean.AdapterBean;
import com.valsavia.usb.bean.PageCallBackBean;
import com.valsavia.usb.bean.TransferBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.partition.Partition;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * USB file browsing and deletion interface
 */
public class DeleteFileActivity extends Activity {
    private TransferBean transferBean;
    /**
     * Null when the intent carries the "static_callback" mode; each error report checks it to
     * choose between the instance and the static callback.
     */
    public PageCallBackBean copy2USB;
    private TextView tv_show;
    /**
     * The directory currently listed; null until readDevice reaches the root, and replaced when a
     * folder is opened.
     */
    private UsbFile usbFile;

    private FileSystem currentFs;
    /** The stick opened for this page; released when the page is destroyed. */
    private UsbMassStorageDevice massStorageDevice;
    private FileDeleteAdapter fileDeleteAdapter;
    /**
     * Used to post refreshRunnable, which re-lists the current directory after a delete.
     */
    Handler handler = new Handler();
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            showAdapterData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);

        // Set immersive status bar
        setupImmersiveStatusBar();

        // Registered before the device is read; onDestroy unregisters it and passes the opened
        // stick to Copy2USB.safeCloseDevice.
        EventBus.getDefault().register(this);
        initView();
    }

    /**
     * Setup immersive status bar
     */
    private void setupImmersiveStatusBar() {
        // Content extends to status bar area
        Window window = getWindow();

        // Set status bar color
        window.setStatusBarColor(Color.parseColor("#344557"));
        // Lay out content behind the status bar
        View decorView = getWindow().getDecorView();
        // These flags let the layout draw behind the status bar, so the title needs the padding
        // set next.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);

        // Dynamically set top margin or padding to avoid title being blocked by status bar
        setupStatusBarPadding();
    }

    /**
     * Dynamically set top padding to avoid title being blocked by status bar
     */
    private void setupStatusBarPadding() {
        RelativeLayout rl_title = findViewById(R.id.rl_title);

        // Layouts without rl_title keep their padding unchanged.
        if (rl_title == null) {
            return;
        }

        int statusBarHeight = getStatusBarHeight();

        // Set top padding of title, equals status bar height
        rl_title.setPadding(0, statusBarHeight, 0, 0);
    }

    /**
     * Get status bar height
     */
    private int getStatusBarHeight() {
        int result = 0;
        // The identifier is 0 when the system dimension is not found, and the padding is then 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        Copy2USB.safeCloseDevice(massStorageDevice);
    }

    @Subscribe
    public void onEvent(String msg) {
        // Every String posted on the default EventBus arrives here; only "finishPage" closes the
        // page, and it sends no 2010 callback.
        if (msg.equals("finishPage")) {
            if (handler != null) {
                finish();
            }
        }
    }

    private void pageFinish() {
        if (copy2USB != null && copy2USB.callback != null) {
            // Code 2010 reports that the page has ended, before finish closes it.
            copy2USB.callback.onChange(2010, "页面结束");
        } else {
            Copy2USB.staticCallback(2010, "页面结束");
        }
        finish();
    }

    private void initView() {
        ImageView im_back = findViewById(R.id.im_back);
        TextView tv_confirm = findViewById(R.id.tv_confirm);
        ImageView im_new_file = findViewById(R.id.im_new_file);
        transferBean = (TransferBean) getIntent().getSerializableExtra("transferBean");

        // Safely get callback object, support both static and instance callbacks
        String copyMode = getIntent().getStringExtra("copy2USB");
        // In static mode the intent's "copy2USB" extra is a marker string, so it is not read as a
        // serialized callback bean.
        if ("static_callback".equals(copyMode)) {
            copy2USB = null;
        } else {
            copy2USB = (PageCallBackBean) getIntent().getSerializableExtra("copy2USB");
        }
        im_back.setOnClickListener((v) -> {
            pageFinish();
        });
        im_new_file.setOnClickListener((v) -> {
            // Create directory
            showCreateDir();
        });
        tv_confirm.setOnClickListener((v) -> {

        });
        RecyclerView rv_list = findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        fileDeleteAdapter = new FileDeleteAdapter();
        rv_list.setAdapter(fileDeleteAdapter);

        // The device is read and its root listed before the item listeners are attached.
        getUsbDevice();
        setAdapterListener();
    }

    /*
     * Create directory
     * */
    private void showCreateDir() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog);
        // Dialog
        View viewDialog = LayoutInflater.from(this).inflate(R.layout.dialog_show_create_dir, null);
        TextView tv_confirm = viewDialog.findViewById(R.id.tv_confirm);
        TextView tv_cancel = viewDialog.findViewById(R.id.tv_cancel);

        // New directory input box
        EditText et_input = viewDialog.findViewById(R.id.et_input);
        // The default folder name is preselected so that typing replaces it.
        et_input.setText("新建文件夹");
        et_input.selectAll();
        et_input.setFocusable(true);
        et_input.setFocusableInTouchMode(true);
        et_input.requestFocus();

        // Create Dialog and display
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText inside the
        // AlertDialog. The custom view is set on the window after show.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setContentView(viewDialog, params);

        tv_cancel.setOnClickListener((v) -> {
            // Close Dialog
            dialog.dismiss();
        });

        // Confirm create event
        tv_confirm.setOnClickListener((v) -> {
            String dirName = et_input.getText().toString().trim();
            // A blank or spaces-only name shows a toast and leaves the dialog open.
            if (TextUtils.isEmpty(dirName)) {
                Toast.makeText(this,"请输入名称",Toast.LENGTH_SHORT).show();
                return;
            }
            createDir(dirName);
            // Close Dialog
            dialog.dismiss();
        });
    }

    private void createDir(String dirName) {
        // Reached when the device was never read, because no root directory was ever set.
        if (usbFile == null) {
            if (copy2USB != null && copy2USB.callback != null) {
                copy2USB.callback.onChange(207, "U盘读取失败");
            } else {
                Copy2USB.staticCallback(207, "U盘读取失败");
            }
            return;
        }
        try {
            // Creates the folder inside the directory now shown, then re-lists it so the new entry
            // appears.
            usbFile.createDirectory(dirName);
            showAdapterData();
        } catch (IOException e) {
            if (copy2USB != null && copy2USB.callback != null) {
                copy2USB.callback.onChange(207, "复制失败" + e.getMessage());
            } else {
                Copy2USB.staticCallback(207, "复制失败" + e.getMessage());
            }
        }
    }

    private void setAdapterListener() {
        fileDeleteAdapter.setOnItemClickListener((bean -> {
            // Taps on plain files do nothing; only folders are opened.
            if (bean == null || !bean.file.isDirectory()) {
                return;
            }
            goNextDir(bean.file);
        }));

        fileDeleteAdapter.setOnItemLongClickListener(new FileDeleteAdapter.OnItemLongClickListener() {
            @Override
            public void onClick(AdapterBean adapterBean) {
                // A long press offers deletion for any entry, file or folder.
                UsbFile delFile = adapterBean.file;
                showDeleteDialog(delFile);
            }
        });
    }

    private void goNextDir(UsbFile usbFile) {
        if (usbFile != null && usbFile.isDirectory()) {
            this.usbFile = usbFile;
            showAdapterData();
        }
    }

    private void getUsbDevice() {
        Intent intent = getIntent();
        UsbDevice usbDevice = intent.getParcelableExtra("device");
        if (usbDevice == null){
            Toast.makeText(this, "获取不到U盘信息", Toast.LENGTH_SHORT).show();
            return;
        }
        // getUsbMass returns null when no attached mass-storage device matches the given
        // UsbDevice.
        massStorageDevice = getUsbMass(usbDevice);
        readDevice(massStorageDevice);
    }

    private UsbMassStorageDevice getUsbMass(UsbDevice usbDevice){
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(this);
        for (UsbMassStorageDevice device : devices) {
            // Matches by UsbDevice.equals against each libaums wrapper.
            if (usbDevice.equals(device.getUsbDevice())){
                return device;
            }
        }
        return null;
    }

    /**
     * Get storage device and read file
     */
    private void readDevice(UsbMassStorageDevice device) {

        try {
            // Get detailed device diagnostic information
            String diagnostics = UsbDeviceHelper.getDetailedDeviceDiagnostics(device);
            Log.d("DeleteFileActivity", "Device diagnostics:\n" + diagnostics);
            
            // Initialize device
            boolean initialized = UsbDeviceHelper.initializeDevice(device);
            if (!initialized) {
                throw new Exception("U盘初始化失败，请检查U盘连接状态\n\n诊断信息:\n" + diagnostics);
            }

            // Find available partition
            Partition partition = UsbDeviceHelper.findUsablePartition(device);
            if (partition == null) {
                throw new Exception("U盘没有找到可用的分区\n\n可能的原因:\n" +
                    "1. U盘硬件问题或连接不稳定\n" +
                    "2. 不支持的文件系统格式\n" +
                    "3. U盘未完全准备好\n" +
                    "4. 库兼容性问题\n\n" +
                    "建议:\n" +
                    "1. 重新插拔U盘\n" +
                    "2. 尝试格式化U盘为FAT32格式\n" +
                    "3. 检查U盘是否在其他设备上正常工作\n\n" +
                    "诊断信息:\n" + diagnostics);
            }

            // Get file system
            currentFs = partition.getFileSystem();
            if (currentFs == null) {
                throw new Exception("无法获取U盘文件系统，请检查U盘格式");
            }

            // Browsing starts at the root of the partition found.
            usbFile = currentFs.getRootDirectory();
            showAdapterData();
        } catch (Exception e) {
            // Log detailed error information
            Log.e("DeleteFileActivity", "Error reading device: " + e.getMessage(), e);

            if (copy2USB != null && copy2USB.callback != null) {
                copy2USB.callback.onChange(207, e.getMessage());
            } else {
                Copy2USB.staticCallback(207, e.getMessage());
            }
        }
    }

    private void showAdapterData() {
        UsbFile[] files;
        try {
            // If usbFile is null or the listing fails, the error is reported with code 207.
            files = usbFile.listFiles();
            List<AdapterBean> list = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                AdapterBean adapterBean = new AdapterBean();
                adapterBean.setFile(files[i]);
                // Each id is the entry's position in this listing, so ids are renumbered on every
                // refresh.
                adapterBean.id = i;
                list.add(adapterBean);
            }
            fileDeleteAdapter.setData(list);
            fileDeleteAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            if (copy2USB != null && copy2USB.callback != null) {
                copy2USB.callback.onChange(207, "读取U盘文件失败" + e.getMessage());
            } else {
                Copy2USB.staticCallback(207, "读取U盘文件失败" + e.getMessage());
            }
        }
    }

    private void showDeleteDialog(UsbFile delFile) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog);
        // Create Dialog
        View viewDialog = LayoutInflater.from(this).inflate(R.layout.dialog_show_delete_tip, null);
        TextView tv_confirm = viewDialog.findViewById(R.id.tv_confirm);
        TextView tv_cancel = viewDialog.findViewById(R.id.tv_cancel);

        // Create Dialog and display
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setContentView(viewDialog, params);

        tv_cancel.setOnClickListener((v) -> {
            // Close Dialog
            dialog.dismiss();
        });

        // Confirm delete event
        tv_confirm.setOnClickListener((v) -> {
            try {
                // Deletes the entry chosen by the long press. The refresh in finally is posted
                // whether or not the delete threw, so the list always shows what is left.
                delFile.delete();
            } catch (IOException e) {
                if (copy2USB != null && copy2USB.callback != null) {
                    copy2USB.callback.onChange(207, "删除失败了" + e.getMessage());
                } else {
                    Copy2USB.staticCallback(207, "删除失败了" + e.getMessage());
                }
            } finally {
                // Posting runs the re-list after this click handler returns, which is after the
                // dialog is dismissed.
                handler.post(refreshRunnable);
            }
            // Close Dialog
            dialog.dismiss();
        });
    }
}
