// Stand-in for the Weex runtime (not served by any registry): the base of a module that the host
// destroys with its page. The host sets mWXSDKInstance.
package com.taobao.weex;

public class WXSDKEngine {
    /**
     * Unlike Weex, this stub's DestroyableModule has no WXModule base.
     */
    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
