package cc.wco.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cc.wco.jsbridge library (not served). The page calls
 * window.AndroidBridge.callHandler(name, data, callbackId); the call runs on the main thread in
 * the handler registered under that name (else the default handler), and its answer reaches the
 * page as WebViewJavascriptBridge._handleMessageFromNative({"responseId","responseData"}).
 * send(data) reaches the page the same way as {"data"}.
 */
public class BridgeWebView extends WebView {
    public static final String JS_INTERFACE = "AndroidBridge";

    private final Map<String, BridgeHandler> mHandlers = new HashMap<String, BridgeHandler>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler mDefaultHandler = new DefaultHandler();

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addJavascriptInterface(this, JS_INTERFACE);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        mDefaultHandler = handler;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        mHandlers.put(handlerName, handler);
    }

    public void send(String data) {
        dispatchToPage("data", data, null, null);
    }

    @JavascriptInterface
    public void callHandler(final String handlerName, final String data, final String callbackId) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                BridgeHandler handler = mHandlers.get(handlerName);
                (handler != null ? handler : mDefaultHandler).handler(data, new CallBackFunction() {
                    @Override
                    public void onCallBack(String responseData) {
                        dispatchToPage("responseId", callbackId, "responseData", responseData);
                    }
                });
            }
        });
    }

    private void dispatchToPage(String key1, String value1, String key2, String value2) {
        try {
            JSONObject message = new JSONObject().put(key1, value1);
            if (key2 != null) {
                message.put(key2, value2);
            }
            evaluateJavascript("WebViewJavascriptBridge._handleMessageFromNative(" + message + ");", null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
