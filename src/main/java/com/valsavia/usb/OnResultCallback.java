/*
 * A callback that receives a single String result from whoever calls it.
 */
package com.valsavia.usb;

public interface OnResultCallback {
    void onResult(String result);
}
