package cc.wco.autoupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import cc.wco.autoupdate.interfaces.ForceExitCallBack;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * Stand-in for the cc.wco.autoupdate library (not served). It reads the version JSON
 * {"versionCode","versionName","forceUpdate","updateLog","apkUrl"} at the configured URL and,
 * when versionCode is above the installed one, offers the update in a dialog that opens apkUrl.
 */
public class AutoUpdateUtil {
    private static final String TAG = "AutoUpdateUtil";
    private static Builder sConfig = new Builder();
    private static AutoUpdateUtil sInstance;

    private final Context mContext;
    private Callback.Cancelable mRequest;
    private AlertDialog mDialog;

    private AutoUpdateUtil(Context context) {
        mContext = context;
    }

    public static void init(Builder config) {
        sConfig = config;
    }

    public static AutoUpdateUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AutoUpdateUtil(context);
        }
        return sInstance;
    }

    /**
     * Automatic check: silent unless a newer version, not ignored by the user, is found.
     */
    public void check(ForceExitCallBack exitCallBack) {
        request(exitCallBack, null);
    }

    /**
     * Manual check: noUpdateMsg is shown when there is no newer version.
     */
    public void check(String noUpdateMsg) {
        request(null, noUpdateMsg);
    }

    public void destroy() {
        if (mRequest != null) {
            mRequest.cancel();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        sInstance = null;
    }

    private void request(final ForceExitCallBack exitCallBack, final String noUpdateMsg) {
        mRequest = x.http().get(new RequestParams(sConfig.baseUrl), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    onVersion(new JSONObject(result), exitCallBack, noUpdateMsg);
                } catch (Exception e) {
                    log("bad version info: " + e);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                log("version check failed: " + ex);
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    private void onVersion(JSONObject info, final ForceExitCallBack exitCallBack, String noUpdateMsg) throws Exception {
        final int versionCode = info.getInt("versionCode");
        final SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        log("installed " + installed + ", offered " + versionCode);
        if (versionCode <= installed || (noUpdateMsg == null && prefs.getInt("ignored", 0) == versionCode)) {
            if (noUpdateMsg != null) {
                Toast.makeText(mContext, noUpdateMsg, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        final boolean force = info.optBoolean("forceUpdate");
        final String apkUrl = info.getString("apkUrl");
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext)
                .setIcon(sConfig.iconRes)
                .setTitle("发现新版本 " + info.optString("versionName"))
                .setMessage(info.optString("updateLog"))
                .setCancelable(!force)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                    }
                })
                .setNegativeButton(force ? "退出" : "以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (force && exitCallBack != null) {
                            exitCallBack.exit();
                        }
                    }
                });
        if (sConfig.ignoreThisVersion && !force) {
            dialog.setNeutralButton("忽略此版本", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    prefs.edit().putInt("ignored", versionCode).apply();
                }
            });
        }
        mDialog = dialog.show();
    }

    private void log(String msg) {
        if (sConfig.showLog) {
            Log.d(TAG, msg);
        }
    }

    /**
     * The settings handed to init(). This stand-in has one dialog and one GET request, so the
     * show type and request method are taken and not used.
     */
    public static class Builder {
        private String baseUrl;
        private boolean ignoreThisVersion;
        private int iconRes;
        private boolean showLog;

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setIgnoreThisVersion(boolean ignoreThisVersion) {
            this.ignoreThisVersion = ignoreThisVersion;
            return this;
        }

        public Builder setShowType(int showType) {
            return this;
        }

        public Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder showLog(boolean showLog) {
            this.showLog = showLog;
            return this;
        }

        public Builder setRequestMethod(int requestMethod) {
            return this;
        }

        public Builder build() {
            return this;
        }
    }
}
