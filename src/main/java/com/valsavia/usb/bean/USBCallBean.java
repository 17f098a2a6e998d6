package com.valsavia.usb.bean;

/**
 * A result code and its message, sent to JS as JSON.
 */
public class USBCallBean {
    /**
     * Public fields, so fastjson writes both as code and message.
     */
    public int code;
    public String message;
}
