// Stand-in for the Weex runtime (not served by any registry): the SDK instance that the host hands
// each module, here just the page's Context.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    /**
     * This stub only keeps the Context, unlike the Weex instance, which sets itself up on
     * construction.
     */
    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
