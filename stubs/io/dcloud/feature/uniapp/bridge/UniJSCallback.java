package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's callback (served by no registry here): hands a result back
 * to the app's JavaScript.
 */
public interface UniJSCallback {
    /**
     * Only invoke is offered here; uni-app's UniJSCallback also has invokeAndKeepAlive, for
     * answering more than once.
     */
    void invoke(Object data);
}
