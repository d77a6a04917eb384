/*
 * Drives the keep-alive plug-in from a text session under Robolectric, playing both the uni-app
 * host and Android. main stores the session path in a system property and runs the single test
 * through JUnitCore. run sets up the application and activity and loads the module named in the
 * asset registration. It then sends each session line either to deviceEvent, which fakes something
 * happening on the device, or to call, which invokes a @UniJSMethod by reflection. After every
 * line, androidPart carries out what the plug-in asked Android for and prints only what changed,
 * using the seen counters and maps kept in the fields.
 */
package com.dalvovel.rider.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The start: plays the uni-app host's part (loads the registered module, turns session lines into
 * JS calls) and Android's part (creates started and bound services, runs jobs, delivers fixes and
 * notifications) under Robolectric, printing what the plug-in does.
 * Run: mvn -q test-compile exec:exec -Dsession=example/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {

    /**
     * args[0] must be the session file; it travels by system property because JUnitCore constructs
     * the test class itself and passes it nothing. Each failure's trace is printed, and the exit
     * code is 0 only when the run succeeded.
     */
    public static void main(String[] args) {
        System.setProperty("rider.session", args[0]);
        Result result = JUnitCore.runClasses(HostSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("error " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Application app;
    private Activity activity;
    private UniModule module;
    /**
     * Running services by class, in creation order, which LinkedHashMap keeps so runJob's running
     * list and the foreground report come out in a stable order; entries are added only by service
     * and removed only by kill.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Connections bound to each service class, filled when androidPart binds and read by kill to
     * send disconnects.
     */
    private final Map<Class<?>, List<ServiceConnection>> connectionsTo = new HashMap<>();
    /**
     * Foreground state last printed per service class, so a state is printed only when it changes.
     */
    private final Map<Class<?>, Boolean> foreground = new HashMap<>();
    /**
     * Pending jobs by id as of the last printJobs, compared with the current list to spot new and
     * cancelled jobs.
     */
    private final Map<Integer, JobInfo> jobs = new HashMap<>();
    /**
     * Every MediaPlayer shadow created, appended by the create listener; playersSeen is the index
     * of the first one not yet reported.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Connections already served, since the shadow keeps listing a binding on every later pass.
     */
    private final Set<ServiceConnection> boundSeen = new HashSet<>();
    private int toastsSeen;
    private int playersSeen;
    /**
     * Counts up across all start commands, so each startCommand gets the next id from 1.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // The permission grant lets the plug-in ask for fine location without a prompt, and
        // checkActivities makes startActivity throw for intents no registered activity resolves,
        // which is what gives addPage's pages their effect.
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).checkActivities(true);
        // As on Android, an unbound connection is not told that it was disconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Every data source gets empty media info, so players can be prepared and started without
        // real audio files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        module = loadModule("KeepAliveModule");
        // Blank lines and lines starting with # are skipped; any other line is echoed and split at
        // its first space, so "fix 30.5 114.3" gives word "fix" and rest "30.5 114.3", while a
        // line of one word gives rest null.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("rider.session")), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : null;
            // Threads alive before the line are remembered, so androidPart waits only for threads
            // this line started.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            try {
                if (!deviceEvent(words[0], rest)) {
                    call(words[0], rest);
                }
            } catch (Exception e) {
                // method.invoke wraps the module's exception, so the cause is printed when
                // present; the loop goes on and androidPart still runs, showing whatever the line
                // did before failing.
                System.out.println("error " + (e.getCause() != null ? e.getCause() : e));
            }
            androidPart(before);
        }
    }

    /** The host reads the registration from the app's assets and creates the module it names. */
    private UniModule loadModule(String name) throws Exception {
        // Walks every group of nativePlugins and each group's plugins, creating the first one
        // whose name matches through its no-argument constructor and giving it a UniSDKInstance
        // over the activity; no match falls through to IllegalStateException.
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (Object group : registration.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    if (name.equals(((JSONObject) plugin).getString("name"))) {
                        UniModule loaded = (UniModule) Class.forName(((JSONObject) plugin).getString("class")).getDeclaredConstructor().newInstance();
                        loaded.mUniSDKInstance = new UniSDKInstance(activity);
                        return loaded;
                    }
                }
            }
        }
        throw new IllegalStateException("no module " + name);
    }

    /** A JS call: the @UniJSMethod of that name, with the argument given. */
    private void call(String name, String argument) throws Exception {
        // The first public method with this name that carries @UniJSMethod is invoked, each
        // parameter filled by type: a JSONObject parsed from an argument starting with "{",
        // otherwise null; a String gets the raw argument; a UniJSCallback prints each result as
        // JSON; any other type stays null.
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                if (types[i] == JSONObject.class) {
                    values[i] = argument != null && argument.startsWith("{") ? JSON.parseObject(argument) : null;
                } else if (types[i] == String.class) {
                    values[i] = argument;
                } else if (types[i] == UniJSCallback.class) {
                    values[i] = (UniJSCallback) data -> System.out.println("callback " + JSON.toJSONString(data));
                }
            }
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                System.out.println("return " + result);
            }
            return;
        }
        // An unknown name is reported as a line rather than thrown, so the session keeps going.
        System.out.println("error no method " + name);
    }

    /**
     * Returns true when the word names a simulated device event and has handled it, and false so
     * that run treats the line as a JS call.
     */
    private boolean deviceEvent(String event, String rest) throws Exception {
        switch (event) {
            case "fix":
                // "fix LAT LNG" delivers a GPS fix stamped with the current time to whatever
                // listeners the shadow LocationManager has registered.
                String[] latLng = rest.split(" ");
                Location fix = new Location(LocationManager.GPS_PROVIDER);
                fix.setLatitude(Double.parseDouble(latLng[0]));
                fix.setLongitude(Double.parseDouble(latLng[1]));
                fix.setTime(System.currentTimeMillis());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                return true;
            case "post":
                post(rest);
                return true;
            case "job":
                runJob();
                return true;
            case "kill":
                kill(Class.forName("com.dalvovel.rider.keep_alive." + rest));
                return true;
            case "brand":
                // Brand and manufacturer are both set to the same word, so a check against either
                // field sees it.
                ShadowBuild.setBrand(rest);
                ShadowBuild.setManufacturer(rest);
                return true;
            case "page":
                addPage(rest);
                return true;
            case "secure":
                // "secure NAME VALUE" writes a Settings.Secure string; the value keeps any spaces
                // that follow the name.
                String[] setting = rest.split(" ", 2);
                Settings.Secure.putString(app.getContentResolver(), setting[0], setting[1]);
                return true;
            case "whitelist":
                shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                return true;
            case "notifications":
                // "notifications off" disables the app's notifications; any other word, or none,
                // enables them.
                shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(!"off".equals(rest));
                return true;
            default:
                return false;
        }
    }

    /** The app posts a notification; an enabled NotificationTask receives it. */
    private void post(String rest) {
        ComponentName listener = new ComponentName(app, "com.dalvovel.rider.keep_alive.NotificationTask");
        // Only an explicit COMPONENT_ENABLED_STATE_ENABLED counts, so a listener left in its
        // default state receives nothing.
        if (app.getPackageManager().getComponentEnabledSetting(listener) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            System.out.println("notification not received: NotificationTask is not enabled");
            return;
        }
        // The first word becomes the title and the rest the text, on channel "order"; the listener
        // service is created on demand and handed a StatusBarNotification with id 1 from this
        // package, stamped now.
        String[] words = rest.split(" ", 2);
        Notification notification = new Notification.Builder(app, "order").setContentTitle(words[0])
                .setContentText(words.length > 1 ? words[1] : "").build();
        NotificationListenerService task = (NotificationListenerService) service(listener.getClassName()).get();
        task.onNotificationPosted(new StatusBarNotification(app.getPackageName(), app.getPackageName(), 1, null,
                Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()));
    }

    /** JobScheduler runs the pending job, while ActivityManager reports the services the host runs. */
    private void runJob() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Only the first pending job runs per line, and an empty list prints a note instead.
        List<JobInfo> pending = scheduler.getAllPendingJobs();
        if (pending.isEmpty()) {
            System.out.println("no job pending");
            return;
        }
        // Every service created and not killed is reported as running, so code that asks
        // ActivityManager which services run sees exactly these.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> type : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, type);
            running.add(info);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
        JobInfo job = pending.get(0);
        // The job is cancelled and dropped from jobs before it runs, so a job that schedules
        // itself again shows up in printJobs as newly scheduled rather than unchanged.
        scheduler.cancel(job.getId());
        jobs.remove(job.getId());
        ((JobService) service(job.getService().getClassName()).get()).onStartJob(null);
    }

    /** The service's process dies: it is destroyed and the connections bound to it drop. */
    private void kill(Class<?> type) {
        // Removing the controller first means a later service call creates a fresh instance, as
        // after a process restart.
        ServiceController<? extends Service> controller = services.remove(type);
        if (controller == null) {
            System.out.println("not running " + type.getSimpleName());
            return;
        }
        controller.destroy();
        foreground.remove(type);
        // Connections whose enclosing class is the killed service were made by it, and they die
        // with it, so they are dropped from every list.
        for (List<ServiceConnection> connections : connectionsTo.values()) {
            connections.removeIf(connection -> connection.getClass().getEnclosingClass() == type);
        }
        // Of the connections bound to the killed service, only those the shadow still lists as
        // bound get onServiceDisconnected; ones already unbound hear nothing, matching the setting
        // made in run.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        for (ServiceConnection connection : connectionsTo.getOrDefault(type, new ArrayList<>())) {
            if (bound.contains(connection)) {
                connection.onServiceDisconnected(new ComponentName(app, type));
            }
        }
        connectionsTo.remove(type);
    }

    private void addPage(String page) {
        // A value with "/" is a flattened package/class component and is only registered. A bare
        // word becomes an activity of that name in the settings package that also answers the
        // action named by the word in the default category, so implicit intents for it resolve.
        ComponentName component = page.contains("/") ? ComponentName.unflattenFromString(page)
                : new ComponentName("com.android.settings", "com.android.settings." + page);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        if (!page.contains("/")) {
            IntentFilter filter = new IntentFilter(page);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /** The service of that class, created when it is not running. */
    private ServiceController<? extends Service> service(String className) {
        try {
            // Only create runs, not start; the controller is cached per class. A class not found
            // becomes IllegalArgumentException, and one that is no Service fails in asSubclass.
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
            }
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Android's part after each line: run Handlers, start and bind the services asked for, let
     * upload threads end, then print what changed.
     */
    private void androidPart(Set<Thread> threadsBefore) throws InterruptedException {
        // Passes repeat until one finds no new service intents, because running Handlers and
        // starting or binding a service can ask for further starts and binds.
        boolean more = true;
        while (more) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> intents = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                intents.add(intent);
            }
            List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
            List<ServiceConnection> newBindings = new ArrayList<>(bound);
            // Set.add returns false for a connection already seen, so only connections bound since
            // the last pass stay in the list.
            newBindings.removeIf(connection -> !boundSeen.add(connection));
            // A bind is recorded as a started intent too; the binds are the last of a batch.
            int starts = intents.size() - newBindings.size();
            // With 3 intents and 1 new binding, starts is 2: intents 0 and 1 get startCommand, and
            // intent 2 is paired with newBindings.get(0).
            for (int i = 0; i < intents.size(); i++) {
                String className = intents.get(i).getComponent().getClassName();
                ServiceController<? extends Service> controller = service(className);
                String name = controller.get().getClass().getSimpleName();
                if (i < starts) {
                    // A running service is not created again, so a second start only runs its
                    // onStartCommand once more with the next startId.
                    controller.startCommand(0, ++startId);
                    System.out.println("started " + name);
                } else {
                    ServiceConnection connection = newBindings.get(i - starts);
                    // onBind is called directly with the bind intent; the connection is filed
                    // under the service's class so kill can reach it, and is named in the output
                    // by its enclosing class.
                    IBinder binder = controller.get().onBind(intents.get(i));
                    connectionsTo.computeIfAbsent(controller.get().getClass(), k -> new ArrayList<>()).add(connection);
                    connection.onServiceConnected(new ComponentName(app, className), binder);
                    System.out.println("bound " + connection.getClass().getEnclosingClass().getSimpleName() + " -> " + name);
                }
            }
            more = !intents.isEmpty();
        }
        // Each non-daemon thread that appeared during the line, such as an upload, is joined for
        // up to 10 seconds so its effects are printed with this line.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && !thread.isDaemon()) {
                thread.join(10000);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity " + (intent.getAction() != null ? intent.getAction() : intent.getComponent().flattenToString()));
        }
        // Several toasts in one line print as one, with the latest toast's text.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        printJobs();
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : services.entrySet()) {
            ShadowService shadow = shadowOf(entry.getValue().get());
            // used means the service has gone foreground or stopped it at least once; on means a
            // notification is set and foreground is not stopped. put returns the previous value,
            // which is null the first time, so the first used state always prints and later ones
            // only on change.
            boolean used = shadow.getLastForegroundNotification() != null || shadow.isForegroundStopped();
            boolean on = shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
            if (used && !Boolean.valueOf(on).equals(foreground.put(entry.getKey(), on))) {
                System.out.println("foreground " + entry.getKey().getSimpleName() + (on ? " on" : " off"));
            }
        }
        // Each player created since the last line is looked at once, and only those in STARTED
        // state at that moment are printed, by the route of their data source.
        for (; playersSeen < players.size(); playersSeen++) {
            ShadowMediaPlayer player = players.get(playersSeen);
            if (player.getState() == ShadowMediaPlayer.State.STARTED) {
                System.out.println("play " + audioRoute(player.getDataSource()));
            }
        }
    }

    private void printJobs() {
        // A job counts as new when its JobInfo differs by identity from the one seen last time, so
        // scheduling again under the same id prints again; ids missing from the pending list print
        // as cancelled, and jobs then becomes exactly the current set.
        Map<Integer, JobInfo> now = new HashMap<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            now.put(job.getId(), job);
            if (jobs.get(job.getId()) != job) {
                System.out.println("job scheduled " + job.getId() + " delay " + job.getMinLatencyMillis());
            }
        }
        for (Integer id : jobs.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("job cancelled " + id);
            }
        }
        jobs.clear();
        jobs.putAll(now);
    }

    /** The configured audio route that a player was given. */
    private String audioRoute(DataSource source) {
        // The audio list is the JSON array stored under "audioListStr" in the "hsps" preferences,
        // "[]" when absent; the first entry whose audioRoute converts to an equal DataSource names
        // the route.
        String saved = app.getSharedPreferences("hsps", Context.MODE_PRIVATE).getString("audioListStr", "[]");
        for (Object entry : JSON.parseArray(saved)) {
            String route = ((JSONObject) entry).getString("audioRoute");
            if (DataSource.toDataSource(route).equals(source)) {
                return route;
            }
        }
        return "(a source not in the audio list)";
    }
}
