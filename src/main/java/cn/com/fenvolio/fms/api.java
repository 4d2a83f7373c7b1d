/*
 * Wraps xUtils GET and POST around a JSON envelope with Code, Msg and Result fields. Before
 * sending, each request gets the stored user's UserKey header. The reply then goes to a
 * JsonCallback. Code "0000" passes Result to onSuccess. Code "030" starts an automatic re-login
 * that ends in onError with "031" (resend the request) or "030" (log in again by hand). Any other
 * code goes to onError as is. Transport and parse failures are reported with code "-1".
 */
package cn.com.fenvolio.fms;

import android.util.Log;

import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.utils.LttcDbUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class api {
    static String TAG = "fmsdev:Api";

    /**
     * Key names and the success value of the server's response envelope.
     */
    private class ResCode {
        public static final String CODE = "Code";
        public static final String MSG = "Msg";
        public static final String DATA = "Result";
        public static final String SUCCESS = "0000";
    }

    /**
     * onError gets either a server Code, "-1" for network or parse failures, or "030" or "031"
     * from the re-login path.
     */
    public interface JsonCallback extends org.xutils.common.Callback {
        void onSuccess(String result);

        void onError(String code, String msg);

        void onCancelled(CancelledException cex);

        void onFinished();
    }


    /**
     * A caller's params are reused, but their URI is always replaced by uri. Cancel and finish
     * events go straight to the caller's callback.
     */
    public static Callback.Cancelable get(final String uri, RequestParams params, final JsonCallback callback) {
        if (params == null) {
            params = new RequestParams(uri);
        } else {
            params.setUri(uri);
        }
        setRequestHeader(params);

        Callback.Cancelable cancelable = x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                onSuccessResponse(result, callback);
            }

            @Override
            public void onError(final Throwable throwable, boolean isOnCallback) {
                onErrorResponse(throwable, callback);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callback.onCancelled(cex);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }
        });

        return cancelable;
    }

    public static Callback.Cancelable post(final String uri, RequestParams params, final JsonCallback callback) {
        if (params == null) {
            params = new RequestParams(uri);
        } else {
            params.setUri(uri);
        }
        setRequestHeader(params);
        // The body is sent as JSON, which the login request in autoReLogin relies on.
        params.setAsJsonContent(true);

        Callback.Cancelable cancelable = x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                onSuccessResponse(result, callback);
            }

            @Override
            public void onError(final Throwable throwable, boolean isOnCallback) {
                onErrorResponse(throwable, callback);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callback.onCancelled(cex);
            }

            @Override
            public void onFinished() {
                callback.onFinished();
            }
        });
        return cancelable;
    }

    //登录
    public static void login(final JsonCallback callback) {
        //调用自动登录的方法进行登录
        autoReLogin(callback);
    }

    /**
     * Reads the first stored User row and adds the header only for a non-empty key. Any database
     * error is swallowed, so the request goes out without a key.
     */
    private static void setRequestHeader(RequestParams params) {
        try {
            User user = LttcDbUtils.get().findFirst(User.class);
            if (user != null) {
                String userKey = user.getUserKey();
                if (userKey != null && !userKey.equals("")) {
                    params.addHeader("UserKey", userKey);
                }
            }
        } catch (Exception ignored) {

        }
    }

    private static void onSuccessResponse(String result, JsonCallback callback) {

        try {
            JSONObject resultJson = new JSONObject(result);
            // For example, {"Code":"0000","Result":{"A":1}} calls onSuccess with the text {"A":1},
            // because getString turns the nested object into its JSON string. A reply with no Code
            // key throws JSONException and ends as error "-1".
            if (resultJson.get(ResCode.CODE).equals(ResCode.SUCCESS)) {
                callback.onSuccess(resultJson.getString(ResCode.DATA));
            } else {
                // The original request is not repeated here. The caller learns the outcome through
                // the codes that autoReLogin reports.
                if(resultJson.get(ResCode.CODE).equals("030")){
                    //重新登录
                    autoReLogin(callback);
                }else{
                    callback.onError(resultJson.get(ResCode.CODE).toString(), resultJson.getString(ResCode.MSG));
                }

            }
        } catch (JSONException ex) {
            callback.onError("-1", "请求成功但解析结果出错：" + ex.getMessage());
        }
    }

    private static void onErrorResponse(final Throwable throwable, JsonCallback callback) {
        String errMsg = "";
        if (throwable instanceof HttpException) {
            HttpException httpException = ((HttpException) throwable);
            // For HTTP failures, the message combines the status code, the exception message and
            // the response body.
            errMsg = "网络错误" + httpException.getCode() + ":" + httpException.getMessage() + "。" + httpException.getResult();
        } else {
            errMsg = throwable.getMessage();
        }

        callback.onError("-1", errMsg);
    }

    //自动重新登录，成功后以031通知调用方重新发送请求
    private static void autoReLogin(final JsonCallback callback){
        // The stored username and password are posted to the login endpoint, and a new UserKey is
        // saved on success.
        Log.d(api.TAG, "begin autoReLogin...");

        try {
            final User user = LttcDbUtils.get().findFirst(User.class);
            // The old key is cleared and saved first, so the login request carries no UserKey
            // header. If no User row exists, user is null and the outer catch reports "030".
            user.setUserKey(null);//先清空此用户之前已登录的userKey
            LttcDbUtils.get().saveOrUpdate(user);
            String userName = user.getLocalUserName();
            String password = user.getLocalPassword();

            JSONObject loginInfo = new JSONObject();
            loginInfo.put("userName", userName);
            loginInfo.put("password", password);

            RequestParams params = new RequestParams();
            params.setBodyContent(loginInfo.toString());

            api.post("https://app.fleet-service.example/api/Account/Login", params, new JsonCallback() {
                @Override
                public void onSuccess(String result) {
                    //登录成功后保存新的userKey信息
                    try {
                        JSONObject resultJson = new JSONObject(result);
                        // result is the Result field of the login reply, parsed again to read its
                        // UserKey.
                        String userKey = resultJson.getString("UserKey");
                        user.setUserKey(userKey);
                        LttcDbUtils.get().saveOrUpdate(user);

                        // Success is reported through onError with "031", telling the caller to
                        // resend the request that triggered the re-login.
                        callback.onError("031", "登录过期并已自动重登录，请重新发送请求！");
                    } catch (Exception ex) {
                        callback.onError("030", "登录过期，请重新登录！" + ex.getMessage());
                    }
                }

                @Override
                public void onError(String code, String msg) {
                    callback.onError("030", "登录过期，请重新登录！" + msg);
                }

                @Override
                public void onFinished() {
                    Log.d(api.TAG, "end autoReLogin...");
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }
            });

        } catch (Exception ex) {
            callback.onError("030", "登录过期，请重新登录！");
        }
    }
}
