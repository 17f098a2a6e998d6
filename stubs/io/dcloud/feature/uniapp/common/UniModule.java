// Stand-in for the uni-app host runtime (not served by any registry): the base class of a uni-app
// native module. The host sets mUniSDKInstance and forwards its page's lifecycle calls.
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityDestroy() {
    }
}
