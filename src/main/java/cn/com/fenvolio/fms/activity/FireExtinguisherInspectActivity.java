/*
 * Records fire extinguisher inspections. A scanned code is stamped with the current time, the
 * first stored user's name and the latest location fix, then either sent to the server at once or
 * queued in a local greenDAO table. The AMap client starts in onResume only when fine location
 * permission is granted, stops in onPause, and refreshes the shared fields xcjwd and xclocation
 * about every ten seconds. When a fix has no address, a reverse geocode fills xclocation later. In
 * offline mode the batch button replays every queued record through HandleData, and a record is
 * deleted only when its request reaches onSuccess.
 */
package cn.com.fenvolio.fms.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.wco.zxing.activity.CaptureActivity;

import cn.com.fenvolio.fms.MyApplication;
import cn.com.fenvolio.fms.R;
import cn.com.fenvolio.fms.api;
import cn.com.fenvolio.fms.config.LocationConfig;
import cn.com.fenvolio.fms.model.Extinguisher;
import cn.com.fenvolio.fms.model.User;
import cn.com.fenvolio.fms.utils.LttcDbUtils;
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
import com.greendao.gen.ExtinguisherDao;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The view fields are used right after super.onCreate, so they must already be bound from this
 * layout by the time that call returns.
 */
@ContentView(R.layout.activity_fireextinguisher_inspect)
public class FireExtinguisherInspectActivity extends BaseActivity implements AMapLocationListener {
    String TAG = "devuser:FireExtinguisherInspectActivity";

    /**
     * onActivityResult matches this code to tell the scanner's reply apart from any other result.
     */
    private static final int REQUEST_CODE_QRCODE = 1;

    /**
     * 启动本页面
     */
    static public void show(Context context) {
        Intent intent = new Intent(context, FireExtinguisherInspectActivity.class);
        context.startActivity(intent);
    }

    @ViewInject(R.id.tv_scanresult)
    private TextView tv_scanresult;
    @ViewInject(R.id.tv_serverresult)
    private TextView tv_serverresult;
    @ViewInject(R.id.tv_location)
    private TextView tv_location;
    @ViewInject(R.id.tv_jwd)
    private TextView tv_jwd;
    @ViewInject(R.id.tv_prompt)
    private TextView tv_prompt;
    //更新状态
    @ViewInject(R.id.tv_updateState)
    private TextView tv_updateState;
    @ViewInject(R.id.btn_batch_update)
    private Button mBtnBatchUpdate;
    //离线更新模式
    @ViewInject(R.id.btn_offline)
    private Button btn_offline;

    /**
     * This is read at each scan to choose between saveData and HandleData, and only the offline
     * button changes it. It starts online, so the batch button starts disabled.
     */
    private int OperateMode = 0; //0 在线 1 离线
    private boolean isRetryLogin = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tv_scanresult.setText("扫描信息");
        this.tv_serverresult.setText("扫描返回信息");

        //如果是在线模式，离线更新按钮禁用
        if(OperateMode==0) {
            this.mBtnBatchUpdate.setEnabled(false);
        }

        //启动位置
        initLocation();

    }
    /**
     * 定位相关字段
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;
    public GeocodeSearch mGeocodeSearch =null;
    /**
     * These two are only used to build xcjwd.
     */
    private String mLongitude ="";
    private String mLatitude ="";
    /**
     * xcjwd is the longitude and latitude joined by a comma, for example "120.15,30.28". It is
     * empty before the first successful fix and after a failed one. xclocation holds the address,
     * the geocoder's error text or the location failure text. A scan copies whichever values these
     * hold at that moment.
     */
    private String xcjwd ="";
    private String xclocation="";

    /**
     * This builds the client and geocoder but does not start locating; onResume does that. It must
     * therefore run in onCreate, before the first onResume.
     */
    private void initLocation(){
        mLocationClient = new AMapLocationClient(getApplicationContext());
        mLocationOption = LocationConfig.getLocationOption();
        // This sets a fix every 10000 ms, which is ten seconds, while the client runs, overriding
        // whatever interval the shared option carried.
        mLocationOption.setInterval(10000);
        mLocationClient.setLocationOption(mLocationOption);
        //设置定位监听
        mLocationClient.setLocationListener(this);
        //逆地理编码
        mGeocodeSearch =new GeocodeSearch(getApplicationContext());
        // The geocoder answers asynchronously, so this callback can arrive after onLocationChanged
        // has stored an empty address, and it then replaces that value.
        mGeocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener()
        {
            //将GPS坐标转为地址
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode)
            {
                String address="";
                // Only CODE_AMAP_SUCCESS (1000) counts as success; any other code is shown in the
                // address text in brackets.
                if (rCode == AMapException.CODE_AMAP_SUCCESS)
                {
                    address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                }  else
                {
                    address="坐标转地址出错["+rCode+"]";
                }
                xclocation=address;//全局变量记录
                tv_location.setText(xclocation);
                Log.d(TAG,"定位坐标转换结果："+address);
            }

            // Forward geocoding is never requested here, so this stays empty.
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        //判断是否已获得定位权限
        if (ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(mLocationClient!=null) {
                mLocationClient.startLocation();
                Log.d(TAG,"已启动定位功能");
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mLocationClient!=null){
            // Stopping keeps the last xcjwd and xclocation, so a scan made right after returning
            // may still carry the previous position.
            mLocationClient.stopLocation();
            Log.d(TAG,"已停止定位功能");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mLocationClient!=null){
            // This releases the client once the activity is gone; it is not restarted afterwards.
            mLocationClient.onDestroy();
        }
    }


    @Event(value = R.id.btn_scanQrCode)
    private void scanQrcode(View view) {
        // This clears the message that batchUpdate leaves when the table is empty.
        tv_prompt.setText("");
        Intent intent = new Intent(this, CaptureActivity.class);

        // The scanned text comes back through onActivityResult under REQUEST_CODE_QRCODE.
        startActivityForResult(intent, REQUEST_CODE_QRCODE);
    }

    @Event(value = R.id.btn_offline)
    private void offline(View view) {
        if(this.OperateMode==0) {
            this.OperateMode = 1;
            this.mBtnBatchUpdate.setEnabled(true);
            // tv_model is bound through the field declared lower down, beside HandleData.
            this.tv_model.setText("模式：离线模式");
        }
        else{
            this.OperateMode=0;
            this.mBtnBatchUpdate.setEnabled(false);
            this.tv_model.setText("模式：网络模式");
        }
    }
    @Event(value = R.id.btn_batch_update)
    private void batchUpdate(View view) {
        //获得所有数据，然后给服务器
        ExtinguisherDao mExtinguisherDao= ((MyApplication)getApplicationContext()).getDaoSession().getExtinguisherDao();
        List<Extinguisher> list=mExtinguisherDao.loadAll();
        // An empty table means nothing was queued, so no request is sent.
        if(list.size()==0) {
            tv_prompt.setText("没有巡查数据，请先选择离线模式并扫描灭火器编码");
            return;
        }

        // HandleData only sends a request and returns; each record leaves the local table when the
        // server accepts it, so a failed one stays for the next batch upload.
        for (Extinguisher data : list) {
            this.HandleData(data.getMhqbm(), data.getXcr(), data.getXcsj(), data.getXcjwd(), data.getLocation(), data); //逐一处理，直至全部处理完成
        }
    }

    //处理扫码结果
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns a result code other than RESULT_OK and is ignored.
        if (requestCode == REQUEST_CODE_QRCODE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // The scanner's text is read from the "result" extra and used unchanged as mhqbm.
            String scanResult = bundle.getString("result");
            String mhqbm = scanResult;
            this.tv_scanresult.setText(scanResult);

            // The pattern gives a 24-hour time with seconds, in the device's local time zone.
            SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date=new Date(System.currentTimeMillis());
            String xcsj=simpleDateFormat.format(date); //巡查时间

            String xcr="";
            try {
                // Only the first User row is used. If there is none, or the read fails, xcr stays
                // empty and the scan still goes ahead.
                User currentUser=LttcDbUtils.get().findFirst(User.class);
                if (currentUser!=null) {
                    xcr=currentUser.getUserName();
                }
            } catch (DbException e) {
                e.printStackTrace();
            }


            ToastUtil.show(scanResult + "," + xcjwd + "+" + xclocation);
            // The location values passed on are those of the latest fix or geocode reply, not a
            // fresh reading.
            if(this.OperateMode==1){
                //直接更新到本地数据库
                this.saveData(mhqbm,xcr,xcsj,xcjwd,xclocation);
            }else{
                this.HandleData(mhqbm,xcr,xcsj,xcjwd,xclocation,null);
            }


        }
    }
    //获得定位位置
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        String address = "";
        if(aMapLocation!=null) {
            System.out.println(aMapLocation.getErrorCode());
            // Any other error code takes the failure branch below, which clears the coordinates.
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                //定位成功回调信息，设置相关消息
                address = aMapLocation.getAddress();
                //地址为空时通过逆地理编码获取
                if(address.isEmpty()) {
                    LatLonPoint latLonPoint = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());

                    RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100.0f, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系、
                    // The reply arrives later in onRegeocodeSearched, after xclocation has been
                    // set to the empty address below.
                    mGeocodeSearch.getFromLocationAsyn(query);
                }

                mLongitude = String.valueOf(aMapLocation.getLongitude());
                mLatitude=String.valueOf(aMapLocation.getLatitude());

                xcjwd=mLongitude+","+mLatitude;
                // Because the geocode runs asynchronously, this line runs first, and a scan made
                // before the reply arrives carries an empty address.
                xclocation=address;

            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                xcjwd="";
                // A scan sent now carries no coordinates and this error text as its address.
                xclocation="定位失败，"+aMapLocation.getErrorCode()+aMapLocation.getErrorInfo();
            }
            tv_jwd.setText(xcjwd);
            tv_location.setText(xclocation);
            Log.d(TAG,"定位结果：精度="+aMapLocation.getAccuracy()+"位置="+xcjwd+" "+xclocation);
        } else {
            // Only the label changes here; xcjwd and xclocation keep their previous values.
            tv_location.setText("定位失败，aMapLocation is null");
        }


    }

    //保存到本地数据库
    private void saveData(String mhqbm,String xcr,String xcsj,String xcjwd,String location){
        try {
            ExtinguisherDao mExtinguisherDao= ((MyApplication)getApplication()).getDaoSession().getExtinguisherDao();
            // Only a code with no stored row is inserted. A second scan of the same code before
            // upload leaves the first record unchanged and shows no message. unique() throws when
            // more than one row matches, which the catch below reports.
            Extinguisher currentData=mExtinguisherDao.queryBuilder().where(ExtinguisherDao.Properties.Mhqbm.eq(mhqbm)).build().unique();
            if(currentData==null)
            {
                currentData=new Extinguisher();
                currentData.setMhqbm(mhqbm);
                currentData.setXcr(xcr);
                currentData.setXcsj(xcsj);
                currentData.setXcjwd(xcjwd);
                currentData.setLocation(location);
                // insert returns the new row id, which is shown in both messages.
                long id= mExtinguisherDao.insert(currentData);
                ToastUtil.show("保存成功！"+id);
                this.tv_serverresult.setText("保存成功！"+id);
            }

        }catch (Throwable throwable){
            ToastUtil.show("保存出错！"+throwable.getMessage());
            this.tv_serverresult.setText("保存出错！"+throwable.getMessage());
        }

    }


    //处理数据
    //mhqbm：灭火器编码
    //xcr： 巡查人
    //xcsj： 巡查时间
    //xcjwd： 经纬度
    //xcwz： 地址
    @ViewInject(R.id.tv_model)
    private TextView tv_model;
    /**
     * Parameter names match the server fields; xcwz carries the address. stored is the offline
     * record being uploaded, or null for a scan sent at once.
     */
    private void HandleData(String mhqbm, String xcr, String xcsj, String xcjwd,String xcwz,final Extinguisher stored) {
        RequestParams params = new RequestParams();
        params.addParameter("mhqbm", mhqbm);
        params.addParameter("xcr", xcr);
        params.addParameter("xcsj", xcsj);
        params.addParameter("xcjwd", xcjwd);
        params.addParameter("xcwz",xcwz);
        // The call returns at once. The outcome arrives later in one of the callbacks below, each
        // referring back to this activity.
        api.get("https://app.inspection.example/api/FMS/ScanManager",params ,new api.JsonCallback()
        {
            @Override
            public void onSuccess(String result) {
                try {
                    // The reply is expected to be a JSON array whose first object holds bm and wz.
                    // With bm "A1" and wz "B2", the label reads "扫描成功 A1B2".
                    JSONArray mJsonArray = new JSONArray(result);
                    JSONObject data =  mJsonArray.getJSONObject(0);
                    String bm = data.getString("bm");
                    String wz= data.getString("wz");
                    String scanResult = bm+wz;
                    FireExtinguisherInspectActivity.this.tv_serverresult.setText("扫描成功 "+scanResult);
                } catch (JSONException e) {
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(FireExtinguisherInspectActivity.this );
                    mBuilder.setTitle("处理出错").setMessage(e.getMessage()).setPositiveButton("确定",null).show();
                }
                //数据处理完成后，删除本地数据
                if (stored != null) {
                    ExtinguisherDao mExtinguisherDao = ((MyApplication)getApplication()).getDaoSession().getExtinguisherDao();
                    mExtinguisherDao.delete(stored);
                    // Batch requests run side by side, so whichever reply removes the last row is
                    // the one that reports completion.
                    if (mExtinguisherDao.count() == 0) {
                        ToastUtil.show("更新完成");
                        FireExtinguisherInspectActivity.this.tv_serverresult.setText("更新完成");
                    }
                }
            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onError(String id, String message) {
                // Error id "030" leads to the login screen. Any other error shows a dialog and
                // leaves a queued record in the table for the next batch.
                if ("030".equals(id)) {
                    FireExtinguisherInspectActivity.this.jump2Login();
                }else{
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(FireExtinguisherInspectActivity.this );
                mBuilder.setTitle("处理出错").setMessage(message).setPositiveButton("确定",null).show();
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException ex) {

            }
        });
    }

    //跳转到登录页面
    private void jump2Login(){
        // The clear-task flags drop this activity and the rest of its task, so Back cannot return
        // here after login. finish() also closes this screen.
        Intent intent = new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
        finish();
    }
}
