package com.valsavia.usb.bean;

import android.graphics.Color;

/**
 * A row of the copy details list: a file's result (type 0), or the collapse row (type 2) whose
 * label is in fileName and colour in statusColor.
 */
public class FileStatusBean {
    public String fileName;
    public String singerName;
    public String fileDescription;
    public boolean isSuccess;
    public String statusText;
    public int statusColor;
    /**
     * 0 unless the collapse constructor sets 2.
     */
    public int type;

    public FileStatusBean(String fileName, String singerName, String fileDescription, boolean isSuccess, String errorMessage) {
        this.fileName = fileName;
        this.singerName = singerName;
        this.fileDescription = fileDescription;
        this.isSuccess = isSuccess;
        // A failed row shows errorMessage as its status.
        this.statusText = isSuccess ? "复制成功" : errorMessage;
        this.statusColor = Color.parseColor(isSuccess ? "#AEBCC7" : "#F6AD68");
    }

    public FileStatusBean(int successCount) {
        this.type = 2;
        // E.g. successCount 3 gives 展开全部3个成功文件.
        this.fileName = "展开全部" + successCount + "个成功文件";
        this.statusColor = Color.parseColor("#4A90E2");
    }
}
