/*
 * Posts StatusBarNotifications to NotificationTask and watches the MediaPlayers it creates through
 * Robolectric hooks. A title from this app's own package is looked up in the hsps audio list and
 * plays that entry's file. Repeated titles, titles not in the list and other packages play
 * nothing. Each player is expected to be released after playing, and with no list a toast is shown
 * instead of playing.
 */
package com.dalvovel.rider.keep_alive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.dalvovel.rider.RiderTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTaskTest {
    private Application app;
    private NotificationTask task;
    /**
     * The create listener fills this in creation order, so index 0 is the first sound played.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        RiderTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Every data source gets the same empty media info, so any path can be prepared and
        // started without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        task = Robolectric.buildService(NotificationTask.class).create().get();
    }

    private void post(String packageName, String title) {
        Notification notification = new Notification.Builder(app, "order").setContentTitle(title).setContentText("#1").build();
        task.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0,
                notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    @Test
    public void ownOrderNotificationsPlayTheirConfiguredSound() {
        app.getSharedPreferences("hsps", Context.MODE_PRIVATE).edit().putString("audioListStr",
                "[{\"id\":16,\"audioRoute\":\"/sdcard/rider/new.mp3\"},{\"id\":6,\"audioRoute\":\"/sdcard/rider/cancel.mp3\"}]").commit();

        // This title is expected to pick the entry with id 16, and 取消订单 below to pick id 6, so the
        // module maps each title to an id.
        post(app.getPackageName(), "新订单");
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource("/sdcard/rider/new.mp3"), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // The same title again, an unlisted title and a listed title from another package must all
        // create no new player.
        post(app.getPackageName(), "新订单");
        post(app.getPackageName(), "未列出的标题");
        post("com.other.app", "取消订单");
        assertEquals(1, players.size());

        post(app.getPackageName(), "取消订单");
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource("/sdcard/rider/cancel.mp3"), players.get(1).getDataSource());

        // Each player is released once its sound has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void withoutAudioListItToastsAndPlaysNothing() {
        // No audioListStr was written, so the module has no list in which to look up the title.
        post(app.getPackageName(), "新订单");
        assertEquals("音频文件未配置", ShadowToast.getTextOfLatestToast());
        assertTrue(players.isEmpty());
    }
}
