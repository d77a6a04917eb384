/*
 * Mirrors LocalForegroundService for the other side of the pair. It has the same notification
 * setup, the same settings loading, the same location listener and the same upload Handler. It
 * binds to LocalForegroundService instead, and rebinds whenever that connection drops. Both
 * services write the same static fields in GaodeLocationUtils and HttpUtil, so in one process the
 * last writer wins. Starting it runs onCreate, which starts location updates and posts or drops
 * the notification. onStartCommand then binds the local service, and each binding drop triggers a
 * fresh start and bind.
 */
package com.dalvovel.rider.keep_alive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.dalvovel.rider.IMyAidlInterface;
import com.dalvovel.rider.util.GaodeLocationUtils;
import com.dalvovel.rider.util.HttpUtil;

public class RemoteForegroundService extends Service {
    private static String TAG = RemoteForegroundService.class.getSimpleName();
    private MyBinder myBinder;
    private Connection connection;

    @Override
    public void onCreate() {
        super.onCreate();
        myBinder = new MyBinder();
        //创建service
        startService();
        startLocation();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //绑定进程
        bindService();
        // Unlike the local service, this returns the base class result rather than naming
        // START_STICKY itself.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }
    /**
     * Its AIDL method is empty; it serves only as the binder LocalForegroundService binds to, so
     * that side is told when this process is gone.
     */
    class MyBinder extends IMyAidlInterface.Stub {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {

        }
    }

    class Connection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //这里不处理
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            //与本地进程断开连接时就启动远程服务并绑定
            startService();
            // The fresh binding uses BIND_AUTO_CREATE, which recreates LocalForegroundService if
            // its process died.
            bindService();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GaodeLocationUtils.stopLocation();
        // connection is null if onStartCommand never ran, in which case there is nothing to
        // unbind.
        if (connection != null) {
            unbindService(connection);
        }
    }

    void init() {
        Log.e(TAG, "启动位置上传任务");
        startLocation();
    }

    //收到定位回调后上传位置
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            SharedPreferences sp = KeepAliveModule.context == null ?
                    getApplicationContext().getSharedPreferences("hsps", Context.MODE_PRIVATE) :
                    KeepAliveModule.context.getSharedPreferences("hsps", Context.MODE_PRIVATE);
            // Uploads stay off until "location" is saved as true; an unsaved token is sent as "".
            boolean isDutyIn = sp.getBoolean("location",false);
            if (!isDutyIn) {
                Log.e(TAG, "位置停止上传");
                return;
            } else if (GaodeLocationUtils.currentLocation == null) {
                Log.e(TAG, "位置为空");
                return;
            }
            Log.e("test", "location=" + GaodeLocationUtils.currentLocation.getLatitude() +
                    "," + GaodeLocationUtils.currentLocation.getLongitude());
            String token = sp.getString("token", "");
            Log.e("test", "token===" + (token.isEmpty() ? "" : "***"));
            // Copied to a local variable so the thread keeps this fix even if the listener
            // replaces the static field first.
            AMapLocation location = GaodeLocationUtils.currentLocation;
            //启动线程上传位置
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Both coordinates come from the fix taken above, never from two fixes.
                    HttpUtil.uploadLocation(token, location.getLatitude(), location.getLongitude());
                }
            }.start();
        }
    };


    private void startLocation() {
        GaodeLocationUtils.startLocation(this, locationListener);

    }

    //定位监听器
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // A failed fix (error code other than 0) has no position, and is neither kept nor
            // uploaded.
            if (aMapLocation.getErrorCode() != 0) {
                return;
            }
            // Overwrites the static fix shared with the handler.
            GaodeLocationUtils.currentLocation = aMapLocation;
            System.out.println("定位监听回调：：：：" + aMapLocation);
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    };

    /**
     * Binds the new connection before unbinding the old one, so LocalForegroundService is never
     * left without a binding in between.
     */
    private void bindService() {
        Connection previous = connection;
        connection = new Connection();
        Intent localService = new Intent(this, LocalForegroundService.class);
        bindService(localService, connection, Context.BIND_AUTO_CREATE);
        if (previous != null) {
            unbindService(previous);
        }
    }

    private void startService() {
        Log.i(RemoteForegroundService.class.getSimpleName(), "远程进程开启");
        NotificationCompat.Builder customBuilder = KeepAliveModule.context != null ? new NotificationCompat.Builder(KeepAliveModule.context,"service") :
                new NotificationCompat.Builder(this,"service");
        SharedPreferences sp = KeepAliveModule.context != null ? KeepAliveModule.context.getSharedPreferences("hsps", Context.MODE_PRIVATE) :
                this.getSharedPreferences("hsps", Context.MODE_PRIVATE);
        // Read only while still null, so whichever service runs first sets the key for the
        // process.
        if (GaodeLocationUtils.AMapKey == null) {
            GaodeLocationUtils.AMapKey = sp.getString("AMapKey","");
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//8.0以上
            String start =  sp.getString("workState", "");
            Log.i("获取上班状态",start);
            boolean isStart = start.equals("1");

            HttpUtil.URL = sp.getString("commonUrl",null);

            NotificationChannel channel = new NotificationChannel("service", "service", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(0);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Notification notification = customBuilder
                    //设置通知在通知中心的标题
                    .setOngoing(true)
                    .setContentTitle("运行状态")
                    //通知消息在下拉通知中心中的内容
                    .setContentText("后台运行中")
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)//设置该通知优先级
                    .setCategory("service")
                    //构建通知实例
                    .build();
            // Always enters the foreground with id 10 first; anything other than a "workState" of
            // "1" then removes the notification with stopForeground(true).
            startForeground(10,notification);
            if (!isStart) {
                stopForeground(true);
            }
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {//4.3以上
            // Starts this class's own CancelNotificationService, which reuses id 10 and then stops
            // itself.
            startForeground(10, new Notification());
            startService(new Intent(this, RemoteForegroundService.CancelNotificationService.class));
        }
        else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {//4.3以下
            startForeground(10, new Notification());
        }
    }

    public static class CancelNotificationService extends Service {

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(10, new Notification());
            stopSelf();//取消service自己
        }
    }

}
