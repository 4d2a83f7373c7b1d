/*
 * Hosts the app's web front end in a BridgeWebView and gives its JavaScript access to native
 * features through named bridge handlers: stored credentials, silent re-login, logout, QR
 * scanning, AMap location with reverse geocoding, the version name and update checks. Screens
 * started with startActivityForResult report back through onActivityResult, which tells them apart
 * by three request codes. Their results go to the bridge callback saved in mfunction, or to the
 * WebView's file-upload callback. File upload stores the WebView's callback, builds a
 * camera-plus-gallery chooser in takeImg, and clears the callback once it has been answered.
 * Location uses a client created on first use, and its listeners reply through mfunction, so a
 * handler must set mfunction before calling getLocation.
 */
package cn.com.fenvolio.fms.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cc.wco.autoupdate.AutoUpdateUtil;
import cc.wco.autoupdate.interfaces.ForceExitCallBack;
import cc.wco.jsbridge.BridgeHandler;
import cc.wco.jsbridge.BridgeWebView;
import cc.wco.jsbridge.CallBackFunction;
import cc.wco.jsbridge.DefaultHandler;
import cc.wco.permission.PermissionActivity;
import cc.wco.permission.PermissionChecker;
import cc.wco.zxing.activity.CaptureActivity;

import cn.com.fenvolio.fms.R;
import cn.com.fenvolio.fms.api;
import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.service.LocationService;
import cn.com.fenvolio.fms.utils.AppUtils;
import cn.com.fenvolio.fms.utils.LttcDbUtils;
import cn.com.fenvolio.fms.utils.SharedPreUtils;
import cn.com.fenvolio.fms.utils.ToastUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.jaeger.library.StatusBarUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback.CancelledException;
import org.xutils.common.util.FileUtil;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;

public class WebViewActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "fmsdev:WebViewActivity";
    private static String mUrl = "https://app.example/h5/fms/";

    /**
     * Checked on every onResume. If any permission is missing, PermissionActivity is started, and
     * a cancelled result from it finishes this activity in onActivityResult.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * onActivityResult uses these codes to tell apart the permission screen (0), the QR scanner
     * (1) and the image chooser (2); each must stay distinct.
     */
    private static final int REQUEST_CODE_PERMISSION = 0;
    private static final int REQUEST_CODE_QRCODE = 1;
    private static final int REQUEST_CODE_SELECT_FILE = 2;

    /**
     * Time of the last back press that showed the exit hint. It starts at 0, so the first press at
     * the root page always shows the hint.
     */
    private long mExitTime;
    private PermissionChecker mPermissionsChecker;
    private BridgeWebView mWebView;
    /**
     * Set by takeImg before the chooser opens. Camera apps write the photo to this file, so it is
     * the fallback result when the returned Intent has no data URI.
     */
    private Uri mImageUri; //调用系统相机返回图片的Uri 
    /**
     * Only one of the two upload callbacks is filled per chooser, depending on which WebView entry
     * point fired. Each is nulled after it is answered, so a result with no pending callback is
     * ignored.
     */
    private ValueCallback<Uri> mUploadMessage;  //回调图库file路径 
    private ValueCallback<Uri[]> mUploadCallbackAboveL; //回调图库file路径
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    /**
     * Bridge reply channel shared by scanQRCode and getLocation; a newer call replaces the
     * callback of an older one that is still waiting.
     */
    private CallBackFunction mfunction;
    private GeocodeSearch mGeocodeSearch = null;
    private LatLonPoint mLatLonPoint; //逆地址解析的坐标，解析失败时结果为null

    public static void show(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initWebView, because initWebView looks up the WebView by
        // id.
        setContentView(R.layout.activity_web);
        //设置状态栏颜色
        StatusBarUtil.setColor(this, 4894034, 1);
        // Created here so that onResume, which runs after onCreate, can use it.
        mPermissionsChecker = new PermissionChecker(this);
        initView();
        initWebView();

        //检测本地是否有新安装包
        AutoUpdateUtil.getInstance(this).check(new ForceExitCallBack() {
            @Override
            public void exit() {
                WebViewActivity.this.finish();
            }
        });

        // Fire-and-forget request; the outcome is only logged.
        reportAppVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning from PermissionActivity with permissions still
        // missing starts the request again.
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            PermissionActivity.startActivityForResult(this, REQUEST_CODE_PERMISSION, PERMISSIONS);
        }

        //开始后台定位服务
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (!AppUtils.isServiceRunning(this, "cn.com.fenvolio.fms.service.LocationService")) {
                startService(new Intent(this, LocationService.class));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The client exists only if the page called getLocation at least once.
        if (null != mLocationClient) {
            mLocationClient.onDestroy();
        }

        //停服务
        Intent intent = new Intent(this, LocationService.class);
        // The location service is stopped unconditionally when this activity is destroyed.
        stopService(intent);

        AutoUpdateUtil.getInstance(this).destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the web history, except when the current URL ends with "Login", so the login
        // page cannot go back to the pages before it.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && mWebView.canGoBack()
            && !mWebView.getUrl().endsWith("Login")) {
            mWebView.goBack();
            return true;
        }

        // Double-press exit: with mExitTime 0, a press at t=10000 shows the hint and stores 10000.
        // A press at 11500 differs by 1500, not more than 2000, so it falls through to super,
        // which handles back normally.
        if (keyCode == KeyEvent.KEYCODE_BACK && System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Permissions refused or screen cancelled: the app cannot run without them, so it
            // closes.
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == REQUEST_CODE_QRCODE) {
            //处理扫描结果（在界面上显示）
            String result = "未扫描到二维码！";
            if (resultCode == RESULT_OK) {
                result = data.getExtras().getString("result");
            }
            // Sent to the waiting JavaScript call when there is one; otherwise it is only shown as
            // a toast.
            if (null != mfunction) {
                mfunction.onCallBack(result);
            } else {
                Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
            }

        } else if (requestCode == REQUEST_CODE_SELECT_FILE) {
            // The branch follows the API level, matching which of the two callbacks the WebView
            // filled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mUploadCallbackAboveL == null) {
                    return;
                }
                onActivityResultAboveL(requestCode, resultCode, data);
            } else {
                if (mUploadMessage == null) {
                    return;
                }
                // Not OK gives null, which tells the WebView the pick was cancelled. OK with no
                // data URI means a camera capture, so the file in mImageUri is used. Otherwise the
                // picked content URI is used.
                Uri result = resultCode != RESULT_OK ? null : data == null || data.getData() == null ? mImageUri : data.getData();
                mUploadMessage.onReceiveValue(result);
                // Cleared so that the next chooser starts from a fresh callback.
                mUploadMessage = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SELECT_FILE || mUploadCallbackAboveL == null) {
            return;
        }

        // Stays null when the result is not OK, and the WebView treats a null array as a cancelled
        // pick.
        Uri[] results = null;
        if (resultCode == RESULT_OK) {
            if (data != null) {
                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();
                // Multiple selection arrives as clip items, one URI per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A single data URI, when present, replaces any clip-item array built above.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }

            // With no URI at all, the result came from a camera app that wrote to mImageUri.
            if (results == null) {
                results = new Uri[]{mImageUri};
            }
        }

        mUploadCallbackAboveL.onReceiveValue(results);
        // The WebView accepts only one answer per chooser, so the field is cleared after replying.
        mUploadCallbackAboveL = null;
    }

    @Override
    public void onClick(View v) {
    }

    private void initView() {

    }

    private void initWebView() {
        mWebView = findViewById(R.id.webView);
        // registerJsMethod later replaces this default handler.
        mWebView.setDefaultHandler(new DefaultHandler());

        //设置js可用
        mWebView.getSettings().setJavaScriptEnabled(true);
        //启用DOM存储
        mWebView.getSettings().setDomStorageEnabled(true);
        //设置混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        //设置缓存模式
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //清除缓存
        deleteDatabase("WebView.db");
        deleteDatabase("WebViewCache.db");
        mWebView.clearCache(true);
        mWebView.clearFormData();
        FileUtil.deleteFileOrDir(getCacheDir());

        // The openFileChooser overloads are not part of the public WebChromeClient API. Older
        // WebView versions call them by signature, so their parameter lists must stay exactly as
        // written.
        mWebView.setWebChromeClient(new WebChromeClient() {
            //旧版WebView的文件选择回调
            @SuppressWarnings("unused")
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                takeImg();
            }

            @SuppressWarnings("unused")
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                mUploadMessage = uploadMsg;
                takeImg();
            }

            @SuppressWarnings("unused")
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                takeImg();
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(
                WebView webView,
                ValueCallback<Uri[]> uploadMsg,
                WebChromeClient.FileChooserParams fileChooserParams
            ) {
                // Returning true takes ownership of the callback; it must later receive exactly
                // one onReceiveValue, done in onActivityResultAboveL.
                mUploadCallbackAboveL = uploadMsg;
                takeImg();
                return true;
            }
        });

        mWebView.loadUrl(mUrl);

        registerJsMethod();
        // Sends a message through the bridge to the page's JavaScript side.
        mWebView.send("hello");
    }

    private void registerJsMethod() {
        // Messages sent without a handler name get no reply.
        mWebView.setDefaultHandler(new DefaultHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
            }
        });

        mWebView.registerHandler("login", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    // Reads the first stored User. A reply of JSON with UserName and UserKey is
                    // sent only when the key is non-empty; otherwise the page receives no reply.
                    final User user = LttcDbUtils.get().findFirst(User.class);
                    if (null == user || null == user.getUserKey() || "".equals(user.getUserKey())) {
                    } else {
                        JSONObject userObj = new JSONObject();
                        userObj.put("UserName", user.getUserName());
                        userObj.put("UserKey", user.getUserKey());
                        function.onCallBack(userObj.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mWebView.registerHandler("reLogin", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                try {
                    //静默登录
                    api.login(new api.JsonCallback() {
                        @Override
                        public void onSuccess(String result) {
                        }

                        @Override
                        public void onError(String errorCode, String errorMsg) {
                            if (errorCode.equals("031")) {
                                try {
                                    final User user = LttcDbUtils.get().findFirst(User.class);
                                    if (null == user || null == user.getUserKey() || "".equals(user.getUserKey())) {
                                    } else {
                                        JSONObject userObj = new JSONObject();
                                        userObj.put("UserName", user.getUserName());
                                        userObj.put("UserKey", user.getUserKey());
                                        function.onCallBack(userObj.toString());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                //提示错误
                                JSONObject errObj = new JSONObject();
                                try {
                                    errObj.put("errMsg", errorMsg);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                function.onCallBack(errObj.toString());
                            }
                        }

                        @Override
                        public void onCancelled(CancelledException cex) {
                        }

                        @Override
                        public void onFinished() {
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mWebView.registerHandler("logout", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // The page's callback is never invoked; the outcome is shown natively by the
                // dialog or by the login screen.
                new AlertDialog.Builder(WebViewActivity.this)
                    .setTitle("确认注销登录吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                User user = LttcDbUtils.get().findFirst(User.class);
                                if (user != null) {
                                    //清除token和自定义密码
                                    user.setUserKey(null);
                                    user.setLocalPassword(null);
                                    LttcDbUtils.get().saveOrUpdate(user);
                                }

                                //取消自动登录
                                SharedPreUtils.get().setAutoLogin(false);

                                //启动Login Activity
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                // NEW_TASK with CLEAR_TASK empties the task, so back from the
                                // login screen cannot return to this WebView.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);

                            } catch (DbException e) {
                                e.printStackTrace();
                                // The failure message text comes from resources, followed by the
                                // database error message.
                                ToastUtil.show(getResources().getString(R.string.main_logout_fail) + e.getMessage());
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            }
        });

        mWebView.registerHandler("openFireExtinguisher", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                FireExtinguisherInspectActivity.show(WebViewActivity.this);
            }
        });

        mWebView.registerHandler("openLoginActivity", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                LoginActivity.show(WebViewActivity.this);
            }
        });

        mWebView.registerHandler("scanQRCode", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Saved first, because the scan result arrives later in onActivityResult with
                // REQUEST_CODE_QRCODE.
                mfunction = function;

                Intent intent = new Intent(WebViewActivity.this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE_QRCODE);
            }
        });

        mWebView.registerHandler("getLocation", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                // Saved for both listeners in getLocation, which reply through it asynchronously.
                mfunction = function;
                getLocation();
            }
        });

        mWebView.registerHandler("getVersionName", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                Log.d(TAG, "handler: ===" + AppUtils.getVersionName(WebViewActivity.this));
                if (null != function) {
                    // The version name string is returned as the reply.
                    function.onCallBack(AppUtils.getVersionName(WebViewActivity.this));
                    Log.d(TAG, "handler: return");
                }
            }
        });

        mWebView.registerHandler("checkUpdate", new BridgeHandler() {

            @Override
            public void handler(String data, CallBackFunction function) {
                //检测本地是否有新安装包
                AutoUpdateUtil.getInstance(WebViewActivity.this).destroy();
                // The helper is destroyed first, the same call made in onDestroy. The text passed
                // to check is the message for the case where no newer version is found.
                AutoUpdateUtil.getInstance(WebViewActivity.this).check("当前已是最新版本！");
            }
        });
    }

    private void getLocation() {
        // The client and geocoder are built once. Later calls skip this block and only restart
        // location at the end.
        if (mLocationClient == null) {
            //初始化定位
            mLocationClient = new AMapLocationClient(getApplicationContext());
            //初始化AMapLocationClientOption对象
            mLocationOption = new AMapLocationClientOption();
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setOnceLocation(false);//不只获取一次定位结果
            // Continuous mode at 1000 ms, but the listener stops after the first non-null fix or
            // error, so each call normally produces one reply.
            mLocationOption.setInterval(1000);
            mLocationOption.setNeedAddress(true);//获取逆地址
            //给定位客户端对象设置定位参数
            mLocationClient.setLocationOption(mLocationOption);

            //设置定位监听
            mLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    if (location != null) {
                        if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                            //任务完成即可停止定位
                            mLocationClient.stopLocation();

                            //可在其中解析amapLocation获取相应内容。
                            float accuracy = location.getAccuracy(); //定位精度结果
                            Log.d(TAG, "onLocationChanged===精度=" + accuracy + "," + location.toString());
                            String address = location.getAddress();
                            // With setNeedAddress on, AMap may supply the address itself. The
                            // reply is "latitude,longitude#address", for example "31.23,121.47#"
                            // followed by the address text.
                            if (!address.isEmpty()) {
                                mfunction.onCallBack(location.getLatitude() + "," + location.getLongitude() + "#" + address);
                            } else {
                                //进行地址解析
                                // 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
                                mLatLonPoint = new LatLonPoint(location.getLatitude(), location.getLongitude());
                                RegeocodeQuery query = new RegeocodeQuery(mLatLonPoint, 100, GeocodeSearch.AMAP);
                                mGeocodeSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求,mfunction会在mGeocodeSearch的监听中调用
                            }
                        } else {
                            //显示错误信息
                            mfunction.onCallBack("定位失败：" + location.getErrorInfo());
                            mLocationClient.stopLocation();
                        }
                    }

                }
            });

            // Built before startLocation runs at the end of this method, so it exists before any
            // fix can need it.
            mGeocodeSearch = new GeocodeSearch(getApplicationContext());
            mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                    //拼接坐标和逆地址结果
                    String resultAddress = mLatLonPoint.toString() + "#";
                    if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                        resultAddress += regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    } else {
                        resultAddress += "坐标转地址出错[" + rCode + "]";
                    }
                    Log.d(TAG, "onRegeocodeSearched: " + resultAddress);
                    if (null != mfunction) {
                        mfunction.onCallBack(resultAddress);
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }
            });
        }

        if (null != mLocationClient) {
            // Stopping before starting restarts the cycle, so a repeated call begins a fresh fix
            // request even if the last one was still running.
            mLocationClient.stopLocation();
            mLocationClient.startLocation();
        }
    }

    /**
     * 拍照
     */
    private void takeImg() {
        //路径
        File picDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File tempFileDir = new File(picDir, "Temp");
        // Photos go into a Temp folder under the public Pictures directory, which is created on
        // first use.
        if (!tempFileDir.exists()) tempFileDir.mkdirs();

        // A millisecond timestamp in the name keeps successive captures from overwriting each
        // other.
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmssSSS").format(new Date());
        //源图存储路径
        mImageUri = Uri.fromFile(new File(tempFileDir + File.separator + "IMG_" + timeStamp + ".jpg"));

        //相机拍摄
        List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = this.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One Intent per installed camera activity, each pinned to that component and told via
        // EXTRA_OUTPUT to write to mImageUri.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            cameraIntents.add(intent);
        }
        //文件选择
        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        //组合相机和文件选择
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "选择图片或相机拍摄");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        // The result returns to onActivityResult under REQUEST_CODE_SELECT_FILE and is forwarded
        // to whichever upload callback is pending.
        startActivityForResult(chooserIntent, REQUEST_CODE_SELECT_FILE);
    }

    /*
     * 上报app版本号
     * 参数:
     * version
     */
    private void reportAppVersion() {
        // The version name is sent as the "version" query parameter; success and error are only
        // logged, and nothing is retried.
        String versionName = AppUtils.getVersionName(this);
        RequestParams params = new RequestParams();
        params.addQueryStringParameter("version", versionName);
        api.get("https://app.example/api/FMS/ReportAppVersion", params, new api.JsonCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("fmsdev", "reportAppVersion onSuccess: " + result);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                Log.d("fmsdev", "reportAppVersion onError: " + errorMsg);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
