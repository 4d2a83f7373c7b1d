/*
 * Holds one xUtils DbManager for database "lttc", version 1, in a single enum-held instance.
 * onCreate opens it once; get returns it and throws RuntimeException until onCreate has succeeded.
 */
package cn.com.fenvolio.fms.utils;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.x;

public class LttcDbUtils {
    private DbManager dbManager;

    public static void onCreate() {
        if (INSTANCE.SINGLETON.instance.dbManager == null) {
            try {
                INSTANCE.SINGLETON.instance.dbManager = x.getDb(new DbManager.DaoConfig().setDbName("lttc")
                        .setDbVersion(1)
                        .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                            // The upgrade hook only logs; no schema change runs.
                            @Override
                            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                                LogUtil.e("#onUpgrade()!!!");
                            }
                        }));
            } catch (DbException e) {
                // On DbException the manager stays null, so later get calls throw.
                e.printStackTrace();
            }
        }
    }

    private enum INSTANCE {
        SINGLETON;

        LttcDbUtils instance;
        INSTANCE() {
            instance = new LttcDbUtils();
        }
    }

    public static DbManager get() {
        if (INSTANCE.SINGLETON.instance.dbManager == null) {
            throw new RuntimeException("please call onCreate() !!!");
        }
        return INSTANCE.SINGLETON.instance.dbManager;
    }
}
