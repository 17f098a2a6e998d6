package com.vivo.push;

/**
 * Receives the state code of a push action.
 */
public interface IPushActionListener {
    /**
     * In e, 0 follows showing the guide; any other code means it was not shown.
     */
    void onStateChanged(int state);
}
