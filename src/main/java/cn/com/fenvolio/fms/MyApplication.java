/*
 * Sets up process-wide services when the app starts: it keeps a static reference to itself,
 * initialises shared preferences, xUtils and its database, opens a greenDAO session on its own
 * database file, and registers the auto-update check. Later code reaches these through getInstance
 * and getDaoSession.
 */
package cn.com.fenvolio.fms;

import android.app.Application;

import cc.wco.autoupdate.AutoUpdateUtil;

import cn.com.fenvolio.fms.utils.LttcDbUtils;
import cn.com.fenvolio.fms.utils.SharedPreUtils;

import com.greendao.gen.DaoMaster;
import com.greendao.gen.DaoSession;

import org.greenrobot.greendao.database.Database;
import org.xutils.x;

public class MyApplication extends Application {
    /**
     * Stays null until onCreate has run, so getInstance returns null before then.
     */
    private static MyApplication singleInstance = null;

    private DaoSession daoSession;

    public static MyApplication getInstance(){
        return singleInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleInstance = this;
        SharedPreUtils.onCreate(this);
        x.Ext.init(this);
        x.Ext.setDebug(BuildConfig.DEBUG);
        LttcDbUtils.onCreate(); //初始化xUtils3数据库

        // The greenDAO database file here is separate from the xUtils database set up just above.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "LTTC.FMS.db", null);
        Database db = helper.getWritableDb();
        // The session is created once and shared through getDaoSession.
        daoSession = new DaoMaster(db).newSession();
        initAutoUpdate();
    }

    private void initAutoUpdate() {
        // The numeric show type and request method are passed straight to the update library.
        AutoUpdateUtil.Builder builder = new AutoUpdateUtil.Builder();
        builder.setBaseUrl("https://app.fleet-service.example/AutoUpdate-FMS.json")//版本信息地址
                .setIgnoreThisVersion(true)
                .setShowType(3)//弹框的类型
                .setIconRes(R.mipmap.ic_launcher)//弹框图标
                .showLog(true)
                .setRequestMethod(4)
                ;
        AutoUpdateUtil.init(builder.build());
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
