// Stand-in for the uni-app host runtime (not served by any registry): a JS callback. invoke answers
// once; invokeAndKeepAlive keeps the callback for later answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
