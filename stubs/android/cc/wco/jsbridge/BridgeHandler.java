package cc.wco.jsbridge;

/**
 * Stand-in for the cc.wco.jsbridge library (not served): answers one kind of call from the page.
 */
public interface BridgeHandler {
    void handler(String data, CallBackFunction function);
}
