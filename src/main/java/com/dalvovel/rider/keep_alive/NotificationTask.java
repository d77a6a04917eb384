/*
 * Acts only on notifications posted by this app's own package, playing a sound chosen by the
 * notification title. The title maps to an audio code, and the code maps to a file path in
 * audioMap. audioMap is built from the JSON list saved under "audioListStr". audioMap is static,
 * so it is shared by all instances for the life of the process. New-order sounds are throttled, so
 * one plays only when more than 5000 ms have passed since the last one that played.
 */
package com.dalvovel.rider.keep_alive;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("OverrideAbstract")
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationTask extends NotificationListenerService {

    String TAG = "NotificationTask";

    //音频路径
    public static Map<String, String> audioMap;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Bundle extras = sbn.getNotification().extras;
        //  获取通知标题
        String title = "";
        //  获取通知内容
        String content = "";
        Context context = KeepAliveModule.context != null ? KeepAliveModule.context : this;
        SharedPreferences sp = context.getSharedPreferences("hsps", Context.MODE_PRIVATE);
        System.out.println("包名" + sbn.getPackageName());
        // Notifications from any other package skip all handling and go straight to the base
        // class.
        if (sbn.getPackageName().equals(this.getPackageName())) {
            // Missing title or text is turned into "", so the equals checks below never see null.
            title = extras.get(Notification.EXTRA_TITLE) == null ? "" :
                    extras.getString(Notification.EXTRA_TITLE);
            content = extras.get(Notification.EXTRA_TEXT) == null ? "" :
                    extras.getString(Notification.EXTRA_TEXT);
            Log.e("本应用通知", title + "," + content);

            //获取音频配置
            String str = sp.getString("audioListStr", "");
            boolean canRun = true;
            // With no saved audio config a toast is shown and no sound is played; audioMap is not
            // built.
            if (str.equals("")) {
                Toast.makeText(context, "音频文件未配置", Toast.LENGTH_LONG).show();
                canRun = false;
            }
            // Built only while the map is null or empty, so a changed "audioListStr" is not
            // re-read once entries exist. Each JSON element needs both "id" and "audioRoute",
            // since toString is called on each.
            if (canRun && (audioMap == null || audioMap.size() == 0)) {
                audioMap = new HashMap();
                ArrayList<Map> audioList = JSON.parseObject(str, ArrayList.class);
                for (Map map : audioList) {
                    audioMap.put(map.get("id").toString(), map.get("audioRoute").toString());
                }
            }
            //播放音频
            if (canRun) {
                String audioCode = null;
                if (title.equals("新订单")) {
                    audioCode = "16";
                    // Example: new-order notifications at 0, 3000 and 6000 ms. The first sets
                    // notificationTime and plays. The second has space 3000, not over 5000, so it
                    // is silent and leaves notificationTime at 0. The third has space 6000, so it
                    // plays.
                    if (notificationTime == null) {
                        notificationTime = System.currentTimeMillis();
                        canRun = true;
                    } else {
                        long countTime = System.currentTimeMillis();
                        long space = countTime - notificationTime;
                        if (space > 5000) {
                            notificationTime = countTime;
                            canRun = true;
                        } else {
                            canRun = false;
                        }
                    }
                } else if (title.equals("待抢订单")) {
                    audioCode = "18";
                } else if (title.equals("转单提醒")) {
                    audioCode = "20";
                } else if (title.equals("取消订单")) {
                    audioCode = "6";
                } else if (title.equals("订单超时")) {
                    audioCode = "17";
                } else if (title.equals("拒绝售后")) {
                    audioCode = "19";
                } else if (title.equals("订单售后")) {
                    audioCode = "11";
                } else if (title.equals("定位异常")) {
                    audioCode = "10";
                } else if (title.equals("确认出餐提醒")) {
                    audioCode = "21";
                } else if (title.equals("新消息")) {
                    audioCode = "37";
                }
                // A title not in the list leaves audioCode null and plays nothing.
                if (canRun && audioCode != null) {
                    try {
                        // A new MediaPlayer is made per notification and released once it has
                        // played. prepare() blocks until the source is ready.
                        MediaPlayer player = new MediaPlayer();
                        player.setOnCompletionListener(MediaPlayer::release);
                        player.setDataSource(audioMap.get(audioCode));
                        player.prepare();
                        player.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        super.onNotificationPosted(sbn);
    }

    /**
     * Per instance, and null until the first new-order notification.
     */
    private Long notificationTime = null;

}
