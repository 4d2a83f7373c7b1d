package cc.wco.jsbridge;

/**
 * Stand-in for the cc.wco.jsbridge library (not served): takes the page's calls that name no
 * registered handler, and answers nothing.
 */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
    }
}
