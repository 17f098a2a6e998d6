package com.valsavia.usb.bean;

import java.io.Serializable;

/**
 * A callback handed to a USB screen in its Intent; the screen reports its results through it.
 */
public class PageCallBackBean implements Serializable {
    public CallBack callback;

    /**
     * Extends Serializable so an implementation can be serialized along with the bean.
     */
    public interface CallBack extends Serializable {
        void onChange(int code, String message);
    }
}
