package cc.wco.jsbridge;

/**
 * Stand-in for the cc.wco.jsbridge library (not served): hands a handler's answer back to the
 * page.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}
