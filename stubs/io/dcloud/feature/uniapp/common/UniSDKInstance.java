// Stand-in for the uni-app host runtime (not served by any registry): the SDK instance that the
// host hands each module, here just the page's Context.
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
