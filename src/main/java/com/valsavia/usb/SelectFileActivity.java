/*
 * Lets the user browse folders on a USB mass-storage stick and copy a list of local files into the
 * chosen folder; with the cut flag set, each source is deleted after it is written. The device
 * from the intent is opened through libaums, and its root is listed. Back and item clicks move
 * through a stack of parent folders. Confirm checks off the UI thread for same-named files, then
 * queues one write task per file on a single-thread executor. The main-thread handler redraws a
 * progress dialog from counters that the worker updates, and per-path results in
 * fileTransferStatus feed the details list and the retry.
 */
package com.valsavia.usb;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valsavia.usb.adapter.FileShowAdapter;
import com.valsavia.usb.adapter.FileStatusAdapter;
import com.valsavia.usb.bean.AdapterBean;
import com.valsavia.usb.bean.FileStatusBean;
import com.valsavia.usb.bean.PageCallBackBean;
import com.valsavia.usb.bean.TransferBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import me.jahnen.libaums.core.UsbMassStorageDevice;
import me.jahnen.libaums.core.fs.FileSystem;
import me.jahnen.libaums.core.fs.UsbFile;
import me.jahnen.libaums.core.fs.UsbFileOutputStream;
import me.jahnen.libaums.core.partition.Partition;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registers with EventBus in onCreate and unregisters in onDestroy; a posted "finishPage" string
 * closes the page without the 2010 callback that pageFinish sends.
 */
public class SelectFileActivity extends Activity {

    /**
     * Folder currently listed and the one new folders are created in; stays null until readDevice
     * reaches the root, and null makes listing and createDir only show a toast.
     */
    private UsbFile usbFile;
    private FileShowAdapter fileShowAdapter;
    /**
     * Read from the "isCut" intent extra; when true, write2USBWithRetry deletes each local source
     * after its last chunk has been written.
     */
    private boolean isCut;//是否是剪切 移动
    /**
     * Source list from the intent; musicList supplies localPath for copying and songName,
     * singerName and description for the details dialog.
     */
    private TransferBean transferBean;
    /**
     * Left null when the "copy2USB" extra is the string "static_callback"; status codes then go
     * through Copy2USB.staticCallback instead of this callback.
     */
    public PageCallBackBean copy2USB;
    private ProgressBar seekbar;
    private AlertDialog progressDialog;
    private TextView tv_progress;
    private LinearLayout ll_doing;
    private LinearLayout ll_finish;
    private LinearLayout ll_finish2;
    private LinearLayout ll_has_fail;
    private ImageView im_tr_status;//进度条对话框标题底部显示图片--有无失败文件
    private TextView tv_success;
    private FileStatusAdapter fileStatusAdapter;
    /**
     * Rows shown by the details adapter: all failed entries first, then successes, possibly
     * collapsed by buildDisplayList.
     */
    private List<FileStatusBean> fileStatusList;
    private List<FileStatusBean> failedFiles;
    private List<FileStatusBean> successFiles;
    /**
     * Only takes effect when there are more than three successes and at least one failure;
     * toggleCollapse flips it and resetAllTransferStates sets it back.
     */
    private boolean isCollapsed = true; // 默认折叠

    // 防抖工具
    private ClickDebouncer clickDebouncer;

    /**
     * Keyed by a source's absolute path: a null value marks success and a text value holds the
     * failure message. Map.get also returns null for a path with no entry, so initFileStatusList
     * lists such a path as a success.
     */
    private Map<String, String> fileTransferStatus = new HashMap<>();
    /**
     * Set when continueMove starts a run, so a second confirm only shows a toast; cleared by the
     * poll on completion, the close button, showTips confirm and resetAllTransferStates.
     */
    private boolean isTransferring = false;

    /**
     * Parents pushed by goNextDir and popped by the back button; when it is empty, back leaves the
     * page.
     */
    private List<UsbFile> directoryStack = new ArrayList<>();
    /**
     * Files in the current run. endFileCount counts finished files, failed or not, once each;
     * failFileCount counts failures; successes are shown as the difference between the two.
     */
    private int totalFileCount = 0;
    private int failFileCount = 0;
    private int endFileCount = 0;
    /**
     * Byte totals for the progress bar: totalBytes is summed before the run, and transferredBytes
     * is raised by the worker under the activity's monitor.
     */
    private long totalBytes = 0;
    private long transferredBytes = 0;
    /**
     * Throttles posts of updateProgressRunnable from the worker to at most one per 100 ms.
     */
    private long lastUpdateTime = 0;
    /**
     * Created during field initialisation on the main thread, so every runnable posted here runs
     * on the UI thread even when the worker posts it.
     */
    Handler handler = new Handler();
    /**
     * Shut down right after the tasks are submitted, so isTerminated() reports whether tasks are
     * still running; a new one is made for each run.
     */
    private ExecutorService executorService;
    /**
     * Filesystem of the opened partition; isUsbDeviceHealthy reads its root before each file.
     */
    private FileSystem currentFs;
    /** The stick opened for this page; released when the page is destroyed. */
    private UsbMassStorageDevice massStorageDevice;
    /**
     * Once a second it redraws the counts and the bar, then reposts itself while totalFileCount >
     * 0. It stops once finished plus failed reaches the total, clears isTransferring and switches
     * the dialog to its finished layout. Example: total 5, endFileCount 5, failFileCount 1 gives 4
     * successes, 4 + 1 >= 5, so the run is complete.
     */
    Runnable progressPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (tv_progress != null) {
                // failFileCount is incremented before the finally block raises endFileCount, so
                // the difference can briefly go negative. Example: the first file fails, fail = 1
                // and end = 0, which gives -1 and is clamped to 0.
                int successCount = endFileCount - failFileCount;
                if (successCount < 0) successCount = 0;
                SpannableString spannableString = createColoredProgressText(totalFileCount, successCount, failFileCount);
                // With known byte sizes the bar shows bytes; otherwise it falls back to finished
                // files over total files.
                if (totalBytes > 0) {
                    // Locks the same monitor as the worker's transferredBytes update, so the two
                    // longs are read together.
                    synchronized (SelectFileActivity.this) {
                        // The multiplication by 100 happens in long before the division, so small
                        // ratios keep their percentage. Example: 30 MB of 120 MB gives 3000/120 =
                        // 25.
                        int totalProgress = (int) ((transferredBytes * 100) / totalBytes);
                        String content = String.format("总共%d个文件，已完成%d个，失败%d个", totalFileCount, successCount, failFileCount);
                        SpannableString spannable = new SpannableString(content);
                        // setSpanForNumber colours the count only if the text between the two
                        // markers equals that number.
                        setSpanForNumber(spannable, content, "已完成", "个，失败", successCount, Color.parseColor("#4FD85A"));
                        setSpanForNumber(spannable, content, "失败", "个", failFileCount, Color.parseColor("#FF7F47"));
                        tv_progress.setText(spannable);
                        seekbar.setProgress(totalProgress);
                    }
                } else {
                    tv_progress.setText(spannableString);
                    // File-based percentage. Example: 2 succeeded and 1 failed of 6 gives 3*100/6
                    // = 50.
                    int progress = (successCount + failFileCount) * 100 / totalFileCount;
                    seekbar.setProgress(progress);
                }

                // Both counts are final once every task's finally block has run, so this
                // comparison is what ends the polling.
                if (totalFileCount <= Math.abs(successCount + failFileCount)) {
                    handler.removeCallbacks(progressPollRunnable);
                    isTransferring = false;
                    showTransferCompleteDialog();
                    return;
                }
            }
            if (totalFileCount > 0) {
                // Still reposts while tv_progress is null, which covers the first tick before
                // startRunnable has built the dialog views.
                handler.postDelayed(progressPollRunnable, 1000);//延迟
            }
        }
    };

    /**
     * 设置状态拦颜色
     */
    private void setupImmersiveStatusBar() {
        // 1. 设置状态栏背景颜色
        getWindow().setStatusBarColor(Color.parseColor("#344557"));
        
        // 2. 让布局延伸到状态栏下方
        View decorView = getWindow().getDecorView();
        // Draws the layout under the status bar; the padding added next keeps the title row out of
        // that area.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        
        // 3. 为标题栏添加状态栏高度的padding
        setupStatusBarPadding();
    }



    /**
     * 为标题栏添加状态栏高度的padding
     */
    private void setupStatusBarPadding() {
        // 找到标题栏布局
        RelativeLayout rl_title = findViewById(R.id.rl_title);
        
        // The padding is added only when the layout contains rl_title.
        if (rl_title != null) {
            // 获取状态栏高度
            int statusBarHeight = getStatusBarHeight();
            
            // 设置标题栏的paddingTop
            rl_title.setPadding(0, statusBarHeight, 0, 0);
        }
    }

    /**
     * 获取状态栏高度
     */
    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's "status_bar_height" dimension by name; an id of 0 means it was
        // not found, and the height then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Posted by continueMove so that the progress dialog is built on the UI thread before the
     * first poll tick.
     */
    Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            showProgressDialog();
        }
    };
    /**
     * Posted by the worker when the last file finishes, to relist the current folder on the UI
     * thread.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            showAdapterData();
        }
    };

    /**
     * Posted by the worker at most every 100 ms, so the bar moves between the one-second polls. It
     * only runs when the byte total is known and leaves completion to progressPollRunnable.
     */
    Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (tv_progress != null && totalBytes > 0) {
                synchronized (SelectFileActivity.this) {
                    int totalProgress = (int) ((transferredBytes * 100) / totalBytes);
                    seekbar.setProgress(totalProgress);
                    int successCount = endFileCount - failFileCount;
                    if (successCount < 0) successCount = 0;
                    String content = String.format("总共%d个文件，已完成%d个，失败%d个",
                            totalFileCount, successCount, failFileCount);
                    SpannableString spannable = new SpannableString(content);
                    setSpanForNumber(spannable, content, "已完成", "个，失败", successCount, Color.GREEN);
                    setSpanForNumber(spannable, content, "失败", "个", failFileCount, Color.RED);
                    tv_progress.setText(spannable);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before setupImmersiveStatusBar because setupStatusBarPadding looks up
        // rl_title in it.
        setContentView(R.layout.activity_select_file);
        // 在 setContentView 之后调用
        setupImmersiveStatusBar();
        // Registered before initView so a "finishPage" event can end the page even while the
        // device is being opened.
        EventBus.getDefault().register(this);
        initView();
    }

    /**
     * Receives every String posted on the default bus, but acts only on "finishPage". It dismisses
     * the dialog, drops pending runnables, stops the executor and finishes without reporting code
     * 2010.
     */
    @Subscribe
    public void onEvent(String str) {
        if (str.equals("finishPage")) {
            if (handler != null) {
                if (progressDialog != null) progressDialog.dismiss();
                handler.removeCallbacks(progressPollRunnable);
                handler.removeCallbacks(startRunnable);
                handler.removeCallbacks(refreshRunnable);
                handler.removeCallbacks(updateProgressRunnable);
                resetAllTransferStates();
                finish();
            }
        }
    }

    /**
     * Reports code 2010 to the intent's callback when one exists, otherwise to
     * Copy2USB.staticCallback, then finishes.
     */
    private void pageFinish() {
        if (copy2USB != null && copy2USB.callback != null) {
            copy2USB.callback.onChange(2010, "页面结束");
        } else {
            Copy2USB.staticCallback(2010, "页面结束");
        }
        finish();
    }

    /**
     * 重置所有传输相关状态
     */
    private void resetAllTransferStates() {
        // Clears the counters, so a poll tick that still runs sees totalFileCount 0 and does not
        // repost.
        totalFileCount = 0;
        failFileCount = 0;
        endFileCount = 0;
        totalBytes = 0;
        transferredBytes = 0;
        lastUpdateTime = 0;

        fileTransferStatus.clear();
        isTransferring = false;

        // 提交任务后线程池已调用shutdown，需用isTerminated判断任务是否仍在执行
        if (executorService != null && !executorService.isTerminated()) {
            // shutdownNow interrupts the running write, and write2USBWithRetry checks for that
            // interruption before each chunk.
            executorService.shutdownNow();
        }
        executorService = null;

        if (fileStatusList != null) {
            fileStatusList.clear();
        }

        if (failedFiles != null) {
            failedFiles.clear();
        }

        if (successFiles != null) {
            successFiles.clear();
        }

        isCollapsed = true;
    }

    /**
     * Pending runnables are removed before the state reset so none of them touches views after
     * destruction. The stick is closed last, after the executor has been told to stop;
     * massStorageDevice is null when the intent had no device or none matched.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        //状态重置
        if (handler != null) {
            handler.removeCallbacks(progressPollRunnable);
            handler.removeCallbacks(startRunnable);
            handler.removeCallbacks(refreshRunnable);
            handler.removeCallbacks(updateProgressRunnable);
        }
        // 清理防抖工具
        if (clickDebouncer != null) {
            clickDebouncer.destroy();
        }
        
        resetAllTransferStates();
        usbFile = null;
        currentFs = null;
        Copy2USB.safeCloseDevice(massStorageDevice);
    }

    /**
     * Reads the intent extras, wires every button through a 500 ms debouncer and opens the device
     * last, because readDevice lists into fileShowAdapter and may end the page on failure.
     */
    private void initView() {
        // 初始化防抖工具（防抖时间500ms）
        clickDebouncer = new ClickDebouncer(500);

        ImageView im_back = findViewById(R.id.im_back);
        clickDebouncer.setOnClickListener(im_back, v -> {
            if (!directoryStack.isEmpty()) {
                // Returns to the parent folder by restoring the last pushed entry and relisting
                // it.
                usbFile = directoryStack.remove(directoryStack.size() - 1);
                showAdapterData();
            } else {
                pageFinish();
            }
        });
        TextView tv_confirm = findViewById(R.id.tv_confirm);

        ImageView im_new_file = findViewById(R.id.im_new_file);
        isCut = getIntent().getBooleanExtra("isCut", false);
        transferBean = (TransferBean) getIntent().getSerializableExtra("transferBean");
        // The string "static_callback" selects the static channel; any other value is read as a
        // serialized PageCallBackBean.
        if ("static_callback".equals(getIntent().getStringExtra("copy2USB"))) {
            copy2USB = null;
        } else {
            copy2USB = (PageCallBackBean) getIntent().getSerializableExtra("copy2USB");
        }
        clickDebouncer.setOnClickListener(im_new_file, v -> showCreateDir());
        clickDebouncer.setOnClickListener(tv_confirm, v -> confirmMove());
        
        RecyclerView rv_list = findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        fileShowAdapter = new FileShowAdapter();
        rv_list.setAdapter(fileShowAdapter);
        // Runs after the adapter is attached because a successful read lists the root straight
        // into it.
        getUsbDevice();
        setAdapterListener();
    }


    /**
     * Runs on a worker thread because listing the folder does USB I/O. Each source's name and
     * local size go to checkInUsbInBackground, and the local paths judged already present are
     * returned. Same-named entries that are shorter than the source are deleted along the way.
     */
    private List<String> checkExistingFilesInBackground() {
        List<String> existingFiles = new ArrayList<>();
        if (transferBean.musicList != null && !transferBean.musicList.isEmpty()) {
            for (TransferBean.MusicBean bean : transferBean.musicList) {
                String fileName = new File(bean.localPath).getName();
                long fileSize = new File(bean.localPath).length();
                if (checkInUsbInBackground(fileName, fileSize)) {
                    existingFiles.add(bean.localPath);
                }
            }
        }
        return existingFiles;
    }

    /**
     * Runs on the UI thread with the background result. With no matches it starts a normal run;
     * otherwise it asks whether to skip the matched files.
     */
    private void handleFileCheckResult(List<String> existingFiles) {
        if (transferBean.musicList == null || transferBean.musicList.isEmpty()) {
            showTips("没有文件需要传输");
            return;
        }

        if (existingFiles.size() > 0) {
            String str = "检测到已存在相同文件，";
            for (int i = 0; i < existingFiles.size(); i++) {
                String fileName = new File(existingFiles.get(i)).getName();
                // Joins the names with "、", without a leading separator. Example: a.mp3 and b.mp3
                // give "a.mp3、b.mp3".
                if (i == 0) str += fileName;
                else str += "、" + fileName;
            }
            str += "，是否跳过？";
            showExistingFileDialog(str, existingFiles);
        } else {
            continueMove(false);
        }
    }

    /**
     * Looks only at the current folder, and the first entry with the same name decides. A length
     * at least the local size counts as already copied. A shorter entry is treated as an
     * incomplete copy and deleted, so the file is written again. Example: local 5000 bytes against
     * 3000 on the stick deletes the entry and returns false.
     */
    private boolean checkInUsbInBackground(String fileName, long fileSize) {
        if (usbFile == null) return false;
        try {
            for (UsbFile file : usbFile.listFiles()) {
                if (file.getName().equals(fileName)) {
                    if (file.getLength() >= fileSize) {
                        return true;
                    } else {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            Log.w("USBTransfer", "删除不完整文件失败: " + e.getMessage());
                        }
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            Log.e("USBTransfer", "检查U盘文件失败: " + e.getMessage());
        }
        return false;
    }

    @Deprecated
    private void checkExistingFile() {
        // 已弃用，使用异步版本
    }

    @Deprecated
    private boolean checkInUsb(String fileName, long fileSize) {
        // 已弃用，使用异步版本
        return false;
    }

    /**
     * A modal choice that the dialog's settings leave no way to dismiss except its two buttons.
     * Cancel overwrites: same-named entries are deleted and the whole list is written. Confirm
     * drops the matched paths and transfers the rest; if every file matched, that list is empty
     * and continueMove returns without a run.
     */
    private void showExistingFileDialog(String str, List<String> existingFiles) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(SelectFileActivity.this, R.style.Dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_show_exit_file, null);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        TextView tv_content = view.findViewById(R.id.tv_content);
        tv_content.setText(str);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // Clearing this flag lets the dialog window take keyboard focus; the content view is set
        // after show() on that window.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setContentView(view, params);

        clickDebouncer.setOnClickListener(tv_cancel, v -> {
            continueMove(true);
            dialog.dismiss();
        });

        clickDebouncer.setOnClickListener(tv_confirm, v -> {
            List<TransferBean.MusicBean> newList = new ArrayList<>();
            for (TransferBean.MusicBean bean : transferBean.musicList) {
                if (!existingFiles.contains(bean.localPath)) {
                    newList.add(bean);
                }
            }
            continueMove(false, newList);
            dialog.dismiss();
        });
    }

    /**
     * Zeroes the file counters and checks for existing copies on a plain thread. The result comes
     * back through runOnUiThread because it opens dialogs.
     */
    private void confirmMove() {
        if (isTransferring) {
            Toast.makeText(this, "正在传输中，请稍候...", Toast.LENGTH_SHORT).show();
            return;
        }

        totalFileCount = 0;
        failFileCount = 0;
        endFileCount = 0;

        // An empty or missing list stops here with a toast, before any USB access.
        if (transferBean.musicList == null || transferBean.musicList.size() == 0) {
            Toast.makeText(this, "没有路径呀", Toast.LENGTH_SHORT).show();
            return;
        }
        
        new Thread(() -> {
            try {
                List<String> existingFiles = checkExistingFilesInBackground();
                runOnUiThread(() -> {
                    handleFileCheckResult(existingFiles);
                });
            } catch (Exception e) {
                Log.e("USBTransfer", "检查文件时出错: " + e.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(SelectFileActivity.this, "检查文件失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void continueMove(boolean isCover) {
        continueMove(isCover, transferBean.musicList);
    }

    /**
     * Starts a run over the given list: it sets totals, posts the dialog and the first poll, then
     * submits one task per file. Only existing regular files add to totalBytes, but every entry
     * counts in totalFileCount, so a missing source still finishes as a failure. Example: 3 MB and
     * 5 MB sources give totalBytes 8 MB and totalFileCount 2.
     */
    private void continueMove(boolean isCover, List<TransferBean.MusicBean> musicList) {
        isTransferring = true;
        totalFileCount = musicList.size();

        totalBytes = 0;
        transferredBytes = 0;

        for (TransferBean.MusicBean bean : musicList) {
            File file = new File(bean.localPath);
            if (file.exists() && file.isFile()) {
                totalBytes += file.length();
            }
        }

        // An empty list ends the run at once, with no dialog and no polling.
        if (totalFileCount == 0) {
            isTransferring = false;
            return;
        }
        // The dialog is shown before polling starts, because progressPollRunnable writes into
        // views that showProgressDialog creates.
        handler.post(startRunnable);
        handler.postDelayed(progressPollRunnable, 1000);//延迟

        // A single worker writes the files one at a time in list order, so the shared counters
        // have one writer thread.
        executorService = Executors.newSingleThreadExecutor();
        // Every file goes into the folder chosen now, even if another folder is opened meanwhile.
        final UsbFile targetFolder = usbFile;
        for (TransferBean.MusicBean bean : musicList) {
            executorService.submit(() -> {
                // In overwrite mode the first same-named entry in the target folder is deleted
                // before writing; a listing failure is ignored and the write still runs.
                if (isCover) {
                    try {
                        if (null != targetFolder) {
                            UsbFile[] usbFiles = targetFolder.listFiles();
                            for (UsbFile usbFile : usbFiles) {
                                if (new File(bean.localPath).getName().equals(usbFile.getName())) {
                                    usbFile.delete();
                                    break;
                                }
                            }
                        }
                    } catch (IOException e) {
                    }
                }
                write2USB(new File(bean.localPath), targetFolder);
            });
        }
        // Queued tasks still run, but no more are accepted; isTerminated turns true after the last
        // one.
        executorService.shutdown();
    }

    /**
     * Builds the progress dialog and assigns tv_progress, seekbar and the state layouts that both
     * progress runnables and showTransferCompleteDialog write to. The dialog starts in its "doing"
     * layout with the bar at 0 of 100.
     */
    private void showProgressDialog() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(SelectFileActivity.this, R.style.Dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_show_progress, null);
        tv_progress = view.findViewById(R.id.tv_progress);
        im_tr_status = view.findViewById(R.id.im_tr_status);
        ImageView iv_close = view.findViewById(R.id.iv_close);
        // Close dismisses the dialog and, if a run is active, stops polling and cancels the
        // executor. That happens on a new thread because awaitTermination can block for up to five
        // seconds.
        clickDebouncer.setOnClickListener(iv_close, v -> {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (isTransferring) {
                isTransferring = false;
                if (handler != null) {
                    handler.removeCallbacks(progressPollRunnable);
                    handler.removeCallbacks(startRunnable);
                    handler.removeCallbacks(updateProgressRunnable);
                    handler.removeCallbacks(refreshRunnable);
                }

                new Thread(() -> {
                    try {
                        // 关闭线程池，取消未执行的任务并中断正在执行的任务
                        if (executorService != null && !executorService.isTerminated()) {
                            // Returns the tasks that never started; those never reach their
                            // finally block, so they are not counted in endFileCount. The running
                            // task is interrupted and records itself as terminated.
                            List<Runnable> tasks = executorService.shutdownNow();
                            Log.i("USBTransfer", "已终止传输，取消的任务数: " + tasks.size());
                            
                            // 等待任务完全终止
                            executorService.awaitTermination(5, TimeUnit.SECONDS);
                        }
                        executorService = null;

                        runOnUiThread(() -> {
                            Toast.makeText(SelectFileActivity.this, "传输已终止", Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception e) {
                        Log.e("USBTransfer", "终止传输时出错: " + e.getMessage());
                        executorService = null;
                    }
                }).start();
            }
        });
        ll_doing = view.findViewById(R.id.ll_doing);
        ll_finish = view.findViewById(R.id.ll_finish);
        ll_finish2 = view.findViewById(R.id.ll_finish2);
        tv_success = view.findViewById(R.id.tv_success);
        // Initial state: the success text is visible and the failure section hidden;
        // showTransferCompleteDialog swaps them when something failed.
        tv_success.setVisibility(View.VISIBLE);
        ll_has_fail = view.findViewById(R.id.ll_has_fail);
        ll_has_fail.setVisibility(View.GONE);
        ll_doing.setVisibility(View.VISIBLE);
        ll_finish.setVisibility(View.GONE);
        ll_finish2.setVisibility(View.GONE);
        seekbar = view.findViewById(R.id.seekbar);
        // Max 100 matches the percentages that both progress runnables compute.
        seekbar.setMax(100);

        // 创建对话框
        progressDialog = builder.create();

        // 设置全屏显示
        progressDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        progressDialog.getWindow().setContentView(view, params);

        // 设置按钮点击监听器
        View tvGotIt = view.findViewById(R.id.tv_got_it);
        clickDebouncer.setOnClickListener(tvGotIt, v -> {
            progressDialog.dismiss();
        });

        View tvViewDetails = view.findViewById(R.id.tv_view_details);
        // Opens the details before dismissing, so the details dialog reads the status map of the
        // run that just ended.
        clickDebouncer.setOnClickListener(tvViewDetails, v -> {
            showFileDetailsDialog();
            progressDialog.dismiss();
        });
        clickDebouncer.setOnClickListener(tv_success,v ->{
            progressDialog.dismiss();
        });
    }

    /**
     * Pre-fills and selects a default name so typing replaces it. An empty trimmed name keeps the
     * dialog open with a toast; otherwise the folder is created in the current folder.
     */
    private void showCreateDir() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(SelectFileActivity.this, R.style.Dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_show_create_dir, null);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        EditText et_input = view.findViewById(R.id.et_input);
        et_input.setText("新建文件夹");
        et_input.selectAll();
        et_input.setFocusable(true);
        et_input.setFocusableInTouchMode(true);
        et_input.requestFocus();
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setContentView(view, params);
        clickDebouncer.setOnClickListener(tv_cancel, v -> dialog.dismiss());
        clickDebouncer.setOnClickListener(tv_confirm, v -> {
            String name = et_input.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                Toast.makeText(SelectFileActivity.this, "请输入名称", Toast.LENGTH_SHORT).show();
                return;
            }
            createDir(name);
            dialog.dismiss();
        });
    }

    /**
     * Creates the folder inside usbFile and relists so it appears; an IOException is shown as a
     * toast with its message.
     */
    private void createDir(String name) {
        if (usbFile == null) {
            Toast.makeText(SelectFileActivity.this, "U盘读取失败", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            usbFile.createDirectory(name);
            showAdapterData();
        } catch (IOException e) {
            Toast.makeText(SelectFileActivity.this, "创建失败" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only directory entries react, by opening them; file entries are ignored. Clicks pass through
     * the debouncer's execute.
     */
    private void setAdapterListener() {
        fileShowAdapter.setOnItemClickListener(bean -> clickDebouncer.execute(() -> {
            if (bean != null) {
                if (bean.file.isDirectory()) {
                    goNextDir(bean.file);
                }
            }
        }));
    }

    /**
     * Pushes the current folder so back can return to it; a null target changes nothing.
     */
    private void goNextDir(UsbFile file) {
        if (file != null) {
            if (usbFile != null) {
                directoryStack.add(usbFile);
            }
            usbFile = file;
            showAdapterData();
        }
    }

    /**
     * Without a "device" extra the page stays open with an empty list and usbFile stays null.
     */
    private void getUsbDevice() {
        UsbDevice usbDevice = getIntent().getParcelableExtra("device");
        if (usbDevice == null) {
            Toast.makeText(SelectFileActivity.this, "获取不到信息", Toast.LENGTH_SHORT).show();
            return;
        }
        massStorageDevice = getUsbMass(usbDevice);
        readDevice(massStorageDevice);
    }

    /**
     * Matches the intent's UsbDevice against libaums' enumerated mass-storage devices with equals,
     * and returns null when none matches.
     */
    private UsbMassStorageDevice getUsbMass(UsbDevice usbDevice) {
        UsbMassStorageDevice[] devices = UsbMassStorageDevice.getMassStorageDevices(this);
        for (UsbMassStorageDevice device : devices) {
            if (usbDevice.equals(device.getUsbDevice())) {
                return device;
            }
        }
        return null;
    }

    /**
     * Initialises the device, picks a usable partition, takes its filesystem and lists its root,
     * in that order. Any failure reports code 207 with the message and closes the page through
     * pageFinish, which also sends 2010.
     */
    private void readDevice(UsbMassStorageDevice device) {
        try {
            if (!UsbDeviceHelper.initializeDevice(device)) {
                throw new Exception("U盘初始化失败，请检查U盘连接状态");
            }

            Partition usablePartition = UsbDeviceHelper.findUsablePartition(device);
            if (usablePartition == null) {
                throw new Exception("U盘没有找到可用的分区，尝试重新格式化U盘");
            }

            // 获取文件系统
            currentFs = usablePartition.getFileSystem();
            if (currentFs == null) {
                throw new Exception("无法获取U盘文件系统，请检查U盘格式");
            }

            // 获取根目录
            usbFile = currentFs.getRootDirectory();
            showAdapterData();

        } catch (Exception e) {
            if (copy2USB != null && copy2USB.callback != null) {
                copy2USB.callback.onChange(207, "报错了" + e.getMessage());
            } else {
                Copy2USB.staticCallback(207, "报错了" + e.getMessage());
            }
            e.printStackTrace();
            pageFinish();
        }
    }

    /**
     * Relists usbFile into the adapter, using each entry's position in the listing as its id;
     * errors are shown as a toast rather than thrown.
     */
    private void showAdapterData() {
        try {
            if (usbFile == null) {
                Toast.makeText(SelectFileActivity.this, "U盘未连接或读取失败", Toast.LENGTH_SHORT).show();
                return;
            }

            UsbFile[] usbFiles = usbFile.listFiles();
            List<AdapterBean> dataList = new ArrayList<>();
            for (int i = 0; i < usbFiles.length; i++) {
                AdapterBean bean = new AdapterBean();
                bean.setFile(usbFiles[i]);
                bean.id = i;
                dataList.add(bean);
            }
            fileShowAdapter.setData(dataList);
            fileShowAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Toast.makeText(SelectFileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 写入文件
     *
     * @param file
     * @param targetDirectory 目标路径
     */
    public void write2USB(File file, UsbFile targetDirectory) {
        write2USBWithRetry(file, targetDirectory, 0);
    }
    
    /**
     * 带重试机制的文件传输方法
     */
    private void write2USBWithRetry(File file, UsbFile targetDirectory, int retryCount) {
        // Retries are allowed while retryCount < 3, so a file gets at most four attempts: the
        // first plus three recursive ones.
        final int MAX_RETRIES = 3;
        final String filePath = file.getAbsolutePath();
        
        UsbFileOutputStream uos = null;
        BufferedInputStream in = null;

        try {
            // 前置检查：确保USB设备健康
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("传输已终止");
            }

            // 检查USB设备状态
            if (!isUsbDeviceHealthy()) {
                throw new IOException("USB设备连接异常，请重新插拔U盘");
            }

            // Rejects a target with an empty name or one that is not a directory. A "MAX RECOVERY
            // ATTEMPTS" error from this check sleeps 2 s and is rethrown, so the outer catch
            // blocks can start the retry path.
            try {
                String dir = targetDirectory.getName();
                boolean directory = targetDirectory.isDirectory();
                if (TextUtils.isEmpty(dir) || !directory) {
                    throw new IOException("目标目录无效");
                }
            } catch (Exception checkException) {
                if (checkException.getMessage() != null &&
                    checkException.getMessage().contains("MAX RECOVERY ATTEMPTS")) {
                    Log.w("USBTransfer", "检测到MAX_RECOVERY_ATTEMPTS，延迟重试");
                    Thread.sleep(2000);
                }
                throw checkException;
            }

            UsbFile targetFile = targetDirectory.createFile(file.getName());
            in = new BufferedInputStream(new FileInputStream(file));

            uos = new UsbFileOutputStream(targetFile);
            // Progress advances once per chunk, so files under 1 MiB move the bar in a single
            // step.
            byte[] content = new byte[1024 * 1024]; // 中等缓冲区大小
            int off = 0;
            long lastProgressTime = System.currentTimeMillis();
            int consecutiveErrors = 0;
            // Set after a failed write, so the same chunk is written again before the next read.
            boolean writeAgain = false;

            // When writeAgain is set, the read is skipped, so content and off still hold the chunk
            // that failed. Example: 1048576 bytes are read and the write throws; after 100 ms the
            // same bytes are written again.
            while (writeAgain || (off = in.read(content)) != -1) {
                writeAgain = false;
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("传输已终止");
                }

                // 检查是否超时（30秒无数据传输）
                long currentTime = System.currentTimeMillis();
                // Checked before each chunk and measured from the last successful write, so 30 s
                // of failed retries ends the file.
                if (currentTime - lastProgressTime > 30000) {
                    throw new IOException("USB传输超时，可能U盘连接不稳定。请重新插拔U盘后重试。");
                }

                try {
                    uos.write(content, 0, off);
                    lastProgressTime = System.currentTimeMillis();

                    // Shares the activity monitor with the progress runnables; a post is made only
                    // when more than 100 ms have passed since the previous one.
                    synchronized (this) {
                        transferredBytes += off;

                        long now = System.currentTimeMillis();
                        if (now - lastUpdateTime > 100) { // 100ms更新一次
                            lastUpdateTime = now;
                            handler.post(updateProgressRunnable);
                        }
                        consecutiveErrors = 0; // 重置错误计数
                    }
                } catch (IOException writeException) {
                    // A failed write is tried again with the same chunk; a third failure in a row
                    // ends the file.
                    consecutiveErrors++;
                    
                    // 检测MAX RECOVERY ATTEMPTS错误
                    if (writeException.getMessage() != null && 
                        writeException.getMessage().contains("MAX RECOVERY ATTEMPTS")) {
                        
                        // Shows the attempt about to be made. Example: retryCount 0 gives "1/3".
                        String errorMsg = String.format("USB传输错误 (重试 %d/%d): %s", 
                            retryCount + 1, MAX_RETRIES, writeException.getMessage());
                        
                        // Closing before the nested attempt lets it reopen the source and create
                        // the target file again.
                        if (retryCount < MAX_RETRIES) {
                            Log.w("USBTransfer", errorMsg + " - 准备重试");
                            
                            // 关闭当前流
                            closeStreamsSafely(in, uos);
                            
                            // 尝试恢复USB设备
                            UsbMassStorageDevice device = getUsbMassStorageDevice();
                            
                            // When recovery does not succeed, the wait grows with each retry (1 s,
                            // 2 s, 3 s) before isUsbDeviceHealthy decides whether to try again.
                            if (UsbRecoveryManager.performAutomaticRecovery(device, this)) {
                                Log.i("USBTransfer", "USB设备恢复成功，开始重试传输");
                                write2USBWithRetry(file, targetDirectory, retryCount + 1);
                            } else {
                                // 等待一段时间后重试
                                Thread.sleep((retryCount + 1) * 1000); // 递增延迟
                                if (retryUsbDeviceInitialization()) {
                                    Log.i("USBTransfer", "USB设备重新初始化成功，开始重试传输");
                                    write2USBWithRetry(file, targetDirectory, retryCount + 1);
                                } else {
                                    throw new IOException("USB设备恢复和重新初始化都失败，无法继续传输");
                                }
                            }
                            // The nested attempt has already finished this file; this frame's
                            // finally block still runs, but only the retryCount 0 frame counts it.
                            return;
                        } else {
                            throw new IOException("USB传输失败，已超过最大重试次数。请重新插拔U盘后重试。");
                        }
                    }
                    
                    // 其他IO错误
                    if (consecutiveErrors >= 3) {
                        throw new IOException("连续传输错误过多，可能设备连接不稳定: " + writeException.getMessage());
                    }
                    
                    // 短暂等待后重写同一块
                    Thread.sleep(100);
                    writeAgain = true;
                    continue;
                }
            }

            // The source is removed only after every chunk has been written without an exception.
            if (isCut) {
                deleteFiles(file.getAbsolutePath());
            }

            synchronized (this) {
                // A null value records success; initFileStatusList reads it that way.
                fileTransferStatus.put(filePath, null);
            }
            Log.i("USBTransfer", "文件传输成功: " + file.getName());

        } catch (IOException e) {
            // 检查是否需要重试
            if (e.getMessage() != null && 
                e.getMessage().contains("MAX RECOVERY ATTEMPTS") && retryCount < MAX_RETRIES) {
                
                Log.i("USBTransfer", "MAX_RECOVERY_ATTEMPTS错误，准备重试 " + (retryCount + 1) + "/" + MAX_RETRIES);
                
                // 等待后重试
                try {
                    Thread.sleep((retryCount + 1) * 2000);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so the nested attempt sees it and stops at its
                    // first check.
                    Thread.currentThread().interrupt();
                }
                
                // 尝试重新初始化U盘
                UsbMassStorageDevice device = getUsbMassStorageDevice();
                if (UsbRecoveryManager.performAutomaticRecovery(device, this)) {
                    write2USBWithRetry(file, targetDirectory, retryCount + 1);
                    return;
                }
            }
            handleTransferError(e, filePath, retryCount, MAX_RETRIES);

        } catch (InterruptedException e) {
            Log.i("USBTransfer", "传输被终止: " + filePath);
            synchronized (this) {
                fileTransferStatus.put(filePath, "传输已终止");
            }
            failFileCount++;

        } catch (Exception e) {
            // 检查是否需要重试
            if (e.getMessage() != null && 
                e.getMessage().contains("MAX RECOVERY ATTEMPTS") && retryCount < MAX_RETRIES) {
                
                Log.i("USBTransfer", "MAX_RECOVERY_ATTEMPTS错误，准备重试 " + (retryCount + 1) + "/" + MAX_RETRIES);
                
                // 等待后重试
                try {
                    Thread.sleep((retryCount + 1) * 2000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                
                // 尝试重新初始化U盘
                UsbMassStorageDevice device = getUsbMassStorageDevice();
                if (UsbRecoveryManager.performAutomaticRecovery(device, this)) {
                    write2USBWithRetry(file, targetDirectory, retryCount + 1);
                    return;
                }
            }
            handleTransferError(e, filePath, retryCount, MAX_RETRIES);

        } finally {
            // In the recovery branch the streams were already closed; closing them again only logs
            // any error.
            closeStreamsSafely(in, uos);
            // Only the first attempt counts the file, once its retries have ended. The list is
            // refreshed after the last file, when nothing writes to the stick any more.
            if (retryCount == 0) {
                endFileCount++;
                // Example: with totalFileCount 3, the third file's finally block posts the
                // refresh.
                if (endFileCount >= totalFileCount) {
                    handler.post(refreshRunnable);
                }
            }
        }
    }

    /**
     * Counts the failure and stores the exception's class name with a readable message under the
     * source path, which the details dialog then shows.
     */
    private void handleTransferError(Exception e, String filePath, int retryCount, int maxRetries) {
        e.printStackTrace();
        failFileCount++;
        String errorMessage = generateDetailedErrorMessage(e, retryCount, maxRetries);
        
        synchronized (this) {
            fileTransferStatus.put(filePath, e.getClass().getSimpleName() + ": " + errorMessage);
        }
        
        Log.e("USBTransfer", "文件传输失败: " + filePath + " - " + errorMessage);
    }

    /**
     * The first matching substring of the exception message picks the text. Only the "MAX RECOVERY
     * ATTEMPTS" text includes the retry numbers. Example: a message containing "No space left"
     * gives the storage-full advice; anything else gets the generic text with the message, or the
     * class name when the message is null.
     */
    private String generateDetailedErrorMessage(Exception e, int retryCount, int maxRetries) {
        String message = e.getMessage();
        
        if (message != null) {
            if (message.contains("MAX RECOVERY ATTEMPTS")) {
                return String.format("🔧 USB设备通信超时 (已重试 %d/%d 次)\n\n" +
                    "💡 解决方案：\n" +
                    "1. 重新插拔U盘，等待5-10秒\n" +
                    "2. 检查U盘是否被其他程序占用\n" +
                    "3. 尝试更换USB端口或USB线\n" +
                    "4. 在电脑上检查U盘是否正常工作\n" +
                    "5. 重启Android设备后重试",
                    retryCount, maxRetries);
            } else if (message.contains("Device not found")) {
                return "❌ USB设备未找到\n\n💡 请检查：\n1. U盘是否正确插入\n2. U盘是否被系统识别\n3. 尝试重新插拔U盘";
            } else if (message.contains("Permission denied")) {
                return "🚫 USB设备访问权限被拒绝\n\n💡 请检查：\n1. 是否已授权U盘访问权限\n2. 重新授权U盘权限\n3. 检查系统权限设置";
            } else if (message.contains("No space left")) {
                return "💾 U盘存储空间不足\n\n💡 请操作：\n1. 清理U盘中的文件\n2. 检查U盘剩余空间\n3. 选择较小的文件进行传输";
            } else if (message.contains("USB设备连接异常")) {
                return "⚠️ USB设备连接异常\n\n💡 建议操作：\n1. 重新插拔U盘\n2. 检查USB连接是否稳定\n3. 尝试更换USB端口";
            }
        }
        
        return "❌ 传输失败: " + (message != null ? message : e.getClass().getSimpleName()) + 
               "\n\n💡 建议：重新插拔U盘后重试";
    }

    /**
     * The output is flushed before it is closed, so buffered bytes reach the stick. Each close
     * failure is logged on its own, and the input is still closed when the output fails.
     */
    private void closeStreamsSafely(BufferedInputStream in, UsbFileOutputStream uos) {
        if (uos != null) {
            try {
                uos.flush();
                uos.close();
            } catch (Exception e) {
                Log.w("USBTransfer", "关闭输出流时出错: " + e.getMessage());
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
                Log.w("USBTransfer", "关闭输入流时出错: " + e.getMessage());
            }
        }
    }

    /**
     * 检查USB设备健康状态
     */
    private boolean isUsbDeviceHealthy() {
        try {
            // 检查基本连接状态
            if (usbFile == null || currentFs == null) {
                return false;
            }

            // 尝试访问文件系统
            if (currentFs.getRootDirectory() == null) {
                return false;
            }

            // 特殊处理问题设备
            if (isProblematicDevice()) {
                Log.d("USBTransfer", "检测到问题设备，使用保守的健康检查策略");
                
                // 对于问题设备，使用轻量级检查
                try {
                    String fileName = usbFile.getName();
                    boolean isDir = usbFile.isDirectory();
                    return !TextUtils.isEmpty(fileName) && isDir;
                } catch (Exception e) {
                    Log.w("USBTransfer", "问题设备健康检查失败: " + e.getMessage());
                    // 问题设备的健康检查失败时，返回true让传输继续
                    return true;
                }
            }

            // 轻量级健康检查
            try {
                // 尝试获取文件名而不是列出所有文件
                String fileName = usbFile.getName();
                boolean isDir = usbFile.isDirectory();
                return !TextUtils.isEmpty(fileName) && isDir;
            } catch (Exception e) {
                Log.w("USBTransfer", "轻量级健康检查失败，尝试listFiles: " + e.getMessage());
                // 如果轻量级检查失败，再尝试listFiles
                try {
                    return usbFile.listFiles() != null;
                } catch (Exception listError) {
                    // 检测MAX RECOVERY ATTEMPTS等错误
                    if (listError.getMessage() != null && 
                        listError.getMessage().contains("MAX RECOVERY ATTEMPTS")) {
                        Log.w("USBTransfer", "检测到MAX_RECOVERY_ATTEMPTS错误，但设备可能仍然可用");
                        // Returning true here hands the error to the retry logic in
                        // write2USBWithRetry instead of failing the health check.
                        return true; // 让重试机制处理
                    }
                    return false;
                }
            }

        } catch (Exception e) {
            Log.w("USBTransfer", "USB设备健康检查失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 重试USB设备初始化
     */
    private boolean retryUsbDeviceInitialization() {
        try {
            return isUsbDeviceHealthy();
        } catch (Exception e) {
            Log.e("USBTransfer", "USB设备重新初始化失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取UsbMassStorageDevice实例
     */
    private UsbMassStorageDevice getUsbMassStorageDevice() {
        try {
            UsbDevice usbDevice = getIntent().getParcelableExtra("device");
            if (usbDevice == null) {
                return null;
            }
            return getUsbMass(usbDevice);
        } catch (Exception e) {
            Log.e("USBTransfer", "获取UsbMassStorageDevice失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 检测问题设备
     */
    private boolean isProblematicDevice() {
        try {
            // 检查USB设备的描述信息
            UsbDevice usbDevice = getIntent().getParcelableExtra("device");
            if (usbDevice != null) {
                // 问题设备的特征：设备类为0（未定义）
                
                int deviceClass = usbDevice.getDeviceClass();
                int vendorId = usbDevice.getVendorId();
                int productId = usbDevice.getProductId();
                
                if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
                    // 设备类为0，可能是兼容性问题
                    Log.w("USBTransfer", "检测到设备类为0，可能存在兼容性问题");
                    return true;
                }
                
                // 记录设备信息用于调试
                Log.d("USBTransfer", "设备信息 - 厂商ID: 0x" + Integer.toHexString(vendorId) + 
                      ", 产品ID: 0x" + Integer.toHexString(productId) + 
                      ", 设备类: " + deviceClass);
            }
            
            return false;
        } catch (Exception e) {
            Log.w("USBTransfer", "设备兼容性检测失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * Recursive delete: children go first so each directory is empty when its own delete runs; the
     * boolean results of delete are not checked.
     */
    public void deleteFiles(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            file.delete();
        } else {
            File[] files = file.listFiles();
            for (File childFile : files) {
                deleteFiles(childFile.getAbsolutePath());
            }
            file.delete();
        }
    }

    /**
     * Confirm clears isTransferring and leaves the page unless the text is exactly "暂无传输内容". The
     * "没有文件需要传输" tip from handleFileCheckResult therefore closes the page.
     */
    private void showTips(String str) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        AlertDialog.Builder builder = new AlertDialog.Builder(SelectFileActivity.this, R.style.Dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_show_tip, null);
        TextView tv_confirm = view.findViewById(R.id.tv_confirm);
        TextView tv_content = view.findViewById(R.id.tv_content);
        tv_content.setText(str);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setContentView(view, params);
        clickDebouncer.setOnClickListener(tv_confirm, v -> {
            dialog.dismiss();
            isTransferring = false;
            if (!"暂无传输内容".equals(str)) {
                pageFinish();
            }
        });
    }

    /**
     * Switches the progress dialog to its finished layout. Any failure shows the warning icon and
     * the failure section; otherwise the text is rewritten as total equals completed.
     */
    private void showTransferCompleteDialog() {
        ll_doing.setVisibility(View.GONE);
        ll_finish.setVisibility(View.VISIBLE);
        ll_finish2.setVisibility(View.VISIBLE);
        if (failFileCount > 0) {
            im_tr_status.setBackgroundResource(R.drawable.icon_tr_warning);
            ll_has_fail.setVisibility(View.VISIBLE);
            tv_success.setVisibility(View.GONE);
        } else {
            im_tr_status.setBackgroundResource(R.drawable.icon_tr_success);
            ll_has_fail.setVisibility(View.GONE);
            tv_success.setVisibility(View.VISIBLE);
            String content = String.format("总共%d个文件，已完成%d个", totalFileCount, totalFileCount);
            SpannableString spannable = new SpannableString(content);
            setSpanForNumber(spannable,content,"已完成","个",totalFileCount,Color.GREEN);
            tv_progress.setText(spannable);
        }
    }


    /**
     * 显示文件详情弹窗
     */
    private void showFileDetailsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SelectFileActivity.this, R.style.Dialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_show_file_details, null);

        ImageView ivClose = view.findViewById(R.id.iv_close);
        RecyclerView rvFileList = view.findViewById(R.id.rv_file_list);
        TextView tvRetryFailed = view.findViewById(R.id.tv_retry_failed);

        initFileStatusList();

        if (failedFiles != null && !failedFiles.isEmpty()) {
            tvRetryFailed.setVisibility(View.VISIBLE);
            tvRetryFailed.setText("重试失败文件 (" + failedFiles.size() + ")");
        } else {
            tvRetryFailed.setVisibility(View.GONE);
        }

        rvFileList.setLayoutManager(new LinearLayoutManager(this));

        fileStatusAdapter = new FileStatusAdapter(fileStatusList);
        fileStatusAdapter.setOnCollapseClickListener(() -> {
            toggleCollapse();
        });
        rvFileList.setAdapter(fileStatusAdapter);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        // 设置对话框尺寸和位置
        if (dialog.getWindow() != null) {
            // 清除FLAG_ALT_FOCUSABLE_IM标志
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            
            // 对于全屏Activity，使用固定的全屏尺寸
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            
            // 获取状态栏高度
            int statusBarHeight = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
            
            // 调整高度，减去状态栏高度，让内容在状态栏下方显示
            int adjustedHeight = screenHeight - statusBarHeight;
            
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            layoutParams.width = screenWidth;
            layoutParams.height = adjustedHeight;
            layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            layoutParams.y = statusBarHeight; // 向下移动状态栏高度，在状态栏下方显示
            
            dialog.getWindow().setAttributes(layoutParams);
            dialog.getWindow().setContentView(view);
        }

        clickDebouncer.setOnClickListener(ivClose, v -> dialog.dismiss());
        clickDebouncer.setOnClickListener(tvRetryFailed, v -> {
            dialog.dismiss();
            retryFailedFiles();
        });
    }

    /**
     * 初始化文件状态列表数据
     */
    private void initFileStatusList() {
        fileStatusList = new ArrayList<>();
        failedFiles = new ArrayList<>();
        successFiles = new ArrayList<>();

        if (transferBean != null && transferBean.musicList != null) {
            for (TransferBean.MusicBean bean : transferBean.musicList) {
                String fileName = bean.songName;
                String singerName = bean.singerName;
                String fileSize = bean.description;
                String filePath = bean.localPath;

                // 判断文件是否成功，基于fileTransferStatus
                String errorMessage = fileTransferStatus.get(filePath);
                boolean isSuccess = (errorMessage == null); // null 表示成功

                FileStatusBean statusBean = new FileStatusBean(fileName, singerName, fileSize, isSuccess, errorMessage);

                if (isSuccess) {
                    successFiles.add(statusBean);
                } else {
                    failedFiles.add(statusBean);
                }
            }
        }

        buildDisplayList(); // 构建 fileStatusList（根据折叠状态）
    }

    /**
     * Failures always come first. Successes are collapsed only when there are more than three and
     * at least one failure. Example: 2 failed and 5 succeeded, collapsed, gives 2 + 3 + 1 toggle
     * row = 6 rows; expanded, it gives 7.
     */
    private void buildDisplayList() {
        fileStatusList.clear();

        // 失败文件全部添加
        fileStatusList.addAll(failedFiles);

        // 成功文件：如果超过3个，显示前3个 + 可展开/收起项
        if (successFiles.size() > 3 && failedFiles.size() > 0) {
            if (isCollapsed) {
                // 折叠：前3个
                for (int i = 0; i < Math.min(3, successFiles.size()); i++) {
                    fileStatusList.add(successFiles.get(i));
                }
                // 添加展开项
                fileStatusList.add(new FileStatusBean(successFiles.size()));
            } else {
                // 展开：全部
                fileStatusList.addAll(successFiles);
            }
        } else {
            // 否则全部显示
            fileStatusList.addAll(successFiles);
        }

        // 刷新适配器
        if (fileStatusAdapter != null) {
            fileStatusAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips the state and refills the same list object, which the adapter is then notified about.
     */
    private void toggleCollapse() {
        isCollapsed = !isCollapsed;
        buildDisplayList(); // 核心：重建列表
    }

    /**
     * 格式化字节大小
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * 创建带颜色的进度文字
     */
    private SpannableString createColoredProgressText(int total, int completed, int failed) {
        String content = String.format("总共%d个文件，已完成%d个，失败%d个", total, completed, failed);
        SpannableString spannable = new SpannableString(content);
        setSpanForNumber(spannable,content,"总共","个文件，已完成",completed,Color.GREEN);
        setSpanForNumber(spannable,content,"已完成","个，失败",completed,Color.GREEN);
        setSpanForNumber(spannable,content,"失败","个",failed,Color.RED);
        return spannable;
    }

    /**
     * 为前缀和后缀之间的数字着色，仅当该处文字与给定数字一致时生效
     */
    private void setSpanForNumber(SpannableString spannable, String content, String prefix, String suffix, int number, int color) {
        String numberText = String.valueOf(number);
        int prefixIndex = content.indexOf(prefix);
        if (prefixIndex != -1) {
            int start = prefixIndex + prefix.length();
            int end = content.indexOf(suffix, start);
            if (end != -1 && content.substring(start, end).equals(numberText)) {
                spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * 重试失败的文件
     */
    private void retryFailedFiles() {
        if (failedFiles == null || failedFiles.isEmpty()) {
            Toast.makeText(SelectFileActivity.this, "没有失败的文件需要重试", Toast.LENGTH_SHORT).show();
            return;
        }

        if (transferBean == null || transferBean.musicList == null) {
            Toast.makeText(SelectFileActivity.this, "传输数据异常，无法重试", Toast.LENGTH_SHORT).show();
            return;
        }

        List<TransferBean.MusicBean> retryList = new ArrayList<>();

        for (FileStatusBean failedFile : failedFiles) {
            for (TransferBean.MusicBean bean : transferBean.musicList) {
                if (bean.songName != null && bean.singerName != null &&
                        failedFile.fileName != null && failedFile.singerName != null &&
                        bean.songName.equals(failedFile.fileName) &&
                        bean.singerName.equals(failedFile.singerName)) {
                    retryList.add(bean);
                    break;
                }
            }
        }

        if (retryList.isEmpty()) {
            Toast.makeText(SelectFileActivity.this, "未找到需要重试的文件", Toast.LENGTH_SHORT).show();
            return;
        }

        TransferBean retryBean = new TransferBean();
        retryBean.musicList = retryList;

        totalFileCount = 0;
        failFileCount = 0;
        endFileCount = 0;
        totalBytes = 0;
        transferredBytes = 0;

        fileTransferStatus.clear();

        // continueMove sums these byte sizes again when it starts the run.
        for (TransferBean.MusicBean bean : retryList) {
            File file = new File(bean.localPath);
            if (file.exists() && file.isFile()) {
                totalBytes += file.length();
            }
        }

        Toast.makeText(SelectFileActivity.this, "开始重试 " + retryList.size() + " 个失败文件", Toast.LENGTH_SHORT).show();

        startRetryTransfer(retryList);
    }

    /**
     * 开始重试传输
     */
    private void startRetryTransfer(List<TransferBean.MusicBean> retryList) {
        continueMove(true, retryList);
    }
}
