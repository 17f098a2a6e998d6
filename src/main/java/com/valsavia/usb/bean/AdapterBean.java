package com.valsavia.usb.bean;

import me.jahnen.libaums.core.fs.UsbFile;

/**
 * One row of a USB folder list: the entry and its position.
 */
public class AdapterBean {
    /**
     * setFile sets only file; id is set directly.
     */
    public UsbFile file;
    public int id;

    public void setFile(UsbFile file) {
        this.file = file;
    }
}
