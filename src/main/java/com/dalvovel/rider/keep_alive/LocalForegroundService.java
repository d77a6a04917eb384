/*
 * Runs as a foreground service and keeps location uploads going. In onCreate it loads stored
 * settings from the "hsps" preferences into static fields, posts or drops the foreground
 * notification, and starts location updates through GaodeLocationUtils. Each successful fix is
 * stored in the static GaodeLocationUtils.currentLocation and signalled to a Handler. When the
 * "location" flag is set, the Handler uploads the fix with the saved token on a new thread.
 * onStartCommand binds to RemoteForegroundService with BIND_AUTO_CREATE, and when that binding
 * drops it starts and binds again, so this side keeps recreating the other.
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

public class LocalForegroundService extends Service {
    private static String TAG = LocalForegroundService.class.getSimpleName();
    private MyBinder myBinder;
    private Connection connection;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // Made once per instance; onBind hands out this same binder to every client, including
        // RemoteForegroundService when it binds here.
        myBinder = new MyBinder();
        //创建service
        startService();
        // Location starts once per service instance, after the notification step, using the
        // listener field below.
        startLocation();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //绑定进程
        bindService();
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again, with a null intent, and rebinds.
        return START_STICKY;
    }

    /**
     * Its one AIDL method does nothing; the binder exists only so the other service has something
     * to bind to and gets onServiceDisconnected when this process goes away.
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
            //与远程进程断开连接时就启动本地服务并绑定
            Log.e(TAG, "onServiceDisconnected");
            // Re-runs the notification setup and binds again with BIND_AUTO_CREATE, which
            // recreates RemoteForegroundService if its process died.
            startService();
            bindService();
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        GaodeLocationUtils.stopLocation();
        // connection stays null when onStartCommand never ran (the service was only bound), so
        // there is nothing to unbind.
        if (connection != null) {
            unbindService(connection);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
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
            // Defaults to false, so nothing is uploaded until "location" has been saved as true.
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
            // A local copy is taken so the thread uploads this fix even if a newer fix replaces
            // the static field before the thread runs.
            AMapLocation location = GaodeLocationUtils.currentLocation;
            //启动线程上传位置
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Both coordinates come from the fix taken above. An unsaved token is sent
                    // as "".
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
            // Kept in a static field so the handler sees the latest fix. Each successful fix
            // overwrites it.
            GaodeLocationUtils.currentLocation = aMapLocation;
            // Only fixes with error code 0 get here; the message below triggers handleMessage,
            // which reads the static field rather than the message.
            System.out.println("定位监听回调：：：：" + aMapLocation);
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    };

    /**
     * The new connection is bound before the old one is unbound, so the remote service always
     * keeps at least one binding and is not torn down between the two calls.
     */
    private void bindService() {
        Connection previous = connection;
        connection = new Connection();
        Intent remoteService = new Intent(this, RemoteForegroundService.class);
        bindService(remoteService, connection, Context.BIND_AUTO_CREATE);
        if (previous != null) {
            unbindService(previous);
        }
    }

    private void startService() {
        Log.i(LocalForegroundService.class.getSimpleName(), "本地进程开启");
        NotificationCompat.Builder customBuilder = KeepAliveModule.context != null ? new NotificationCompat.Builder(KeepAliveModule.context,"service") :
                new NotificationCompat.Builder(this,"service");
        SharedPreferences sp = KeepAliveModule.context != null ? KeepAliveModule.context.getSharedPreferences("hsps", Context.MODE_PRIVATE) :
                this.getSharedPreferences("hsps", Context.MODE_PRIVATE);
        // Loaded only while AMapKey is still null, so the first service to get here sets it for
        // the process; an unsaved key becomes "".
        if (GaodeLocationUtils.AMapKey == null) {
            GaodeLocationUtils.AMapKey = sp.getString("AMapKey","");
        }
        // On 8.0 and up a notification channel is required before the notification can be posted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//8.0以上
            String start =  sp.getString("workState", "");
            Log.i("获取上班状态",start);
            boolean isStart = start.equals("1");

            // Overwritten on every call, and set to null when "commonUrl" has not been saved.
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
            // Always enters the foreground first; then, unless "workState" is exactly "1",
            // stopForeground(true) removes the notification and foreground status while the
            // service keeps running. For example, "0" or an unsaved value gives isStart false.
            startForeground(10,notification);
            if (!isStart) {
                stopForeground(true);
            }
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {//4.3以上
            // On 4.3 to 7.x an empty Notification is posted with id 10 and
            // CancelNotificationService is started, which posts under the same id and then stops
            // itself.
            startForeground(10, new Notification());
            startService(new Intent(this, CancelNotificationService.class));
        }
        else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {//4.3以下
            startForeground(10, new Notification());
        }
    }

    /**
     * Enters the foreground with id 10 in onCreate and calls stopSelf right away; it cannot be
     * bound, since onBind returns null.
     */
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
