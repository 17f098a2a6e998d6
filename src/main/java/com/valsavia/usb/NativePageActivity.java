/*
 * An Activity whose whole content is one empty FrameLayout, set in onCreate, with no views added.
 */
package com.valsavia.usb;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class NativePageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);


    }
}
