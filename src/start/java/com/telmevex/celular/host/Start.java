/*
 * The start: stands in for the missing Dart side. Runs MainActivity under Robolectric with the
 * Flutter stand-in, reads lines "<channel> <method> <json arguments>" from standard input, prints
 * each reply and every message a plugin sends (events, method calls to Dart), and ends at end of
 * input. A line "sleep <ms>" lets that much time pass while the main looper runs.
 */
package com.telmevex.celular.host;

import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import com.telmevex.celular.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;

public final class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Converts JSON arguments to the Map/List/values that Flutter's codec hands to plugins. */
    public static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Sends one line to the engine; returns false when no plugin handles the channel. */
    public static boolean call(DartExecutor dart, String line) throws Exception {
        String[] parts = line.trim().split("\\s+", 3);
        Object arguments = parts.length > 2 ? fromJson(new org.json.JSONTokener(parts[2]).nextValue()) : null;
        return dart.dispatch(parts[0], new MethodCall(parts.length > 1 ? parts[1] : "", arguments),
                reply -> System.out.println("reply " + parts[0] + " " + (parts.length > 1 ? parts[1] : "") + ": " + reply));
    }

    /** The host machine's network as the device's: an active Wi-Fi network with internet. */
    public static void onlineWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The host machine's free disk space as the device's, for StatFs under the app's files. */
    public static void hostStorage() {
        java.io.File root = RuntimeEnvironment.getApplication().getFilesDir().getParentFile().getParentFile();
        ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / 4096), (int) (root.getFreeSpace() / 4096), (int) (root.getUsableSpace() / 4096));
    }

    /** Runs the main looper for the given time, so posted work and other threads' results arrive. */
    public static void pass(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // the device clock follows the machine's, so delayed work and playback positions move
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            runStartedServices();
            fireDueAlarms();
            printNotifications();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Does what Android's AlarmManager does: sends each alarm whose time (wall clock for RTC types) has come. */
    public static void fireDueAlarms() {
        ShadowAlarmManager alarms = Shadows.shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.getTriggerAtMs() <= (a.getType() <= android.app.AlarmManager.RTC ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime())) alarms.fireAlarm(a);
    }

    private static final Map<Integer, String> SHOWN = new HashMap<>();

    /** Prints each notification when it is first posted under its id, and when it goes away. */
    public static void printNotifications() {
        Map<Integer, String> now = new HashMap<>();
        for (android.service.notification.StatusBarNotification n : Shadows.shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getActiveNotifications())
            now.put(n.getId(), n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        for (Map.Entry<Integer, String> e : now.entrySet()) if (!SHOWN.containsKey(e.getKey())) System.out.println("notification " + e.getKey() + " " + e.getValue());
        for (Integer id : SHOWN.keySet()) if (!now.containsKey(id)) System.out.println("notification " + id + " removed");
        SHOWN.clear();
        SHOWN.putAll(now);
    }

    private static final Map<String, Service> SERVICES = new HashMap<>();
    private static int startId;

    /** Does what Android does with startService / stopService calls: creates the service once and hands it each start. */
    public static void runStartedServices() throws Exception {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        for (Intent stop; (stop = app.getNextStoppedService()) != null; ) {
            Service service = SERVICES.remove(stop.getComponent().getClassName());
            if (service != null) service.onDestroy();
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = SERVICES.get(name);
            if (service == null || Shadows.shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                SERVICES.put(name, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @org.robolectric.annotation.Config(sdk = 35)
    public static final class Session {
        @Test
        public void run() throws Exception {
            onlineWifi();
            hostStorage();
            // a phone with picture-in-picture, whose system reports each mode change to the activity
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
            dart.setListener((channel, message) -> System.out.println("event " + channel + ": " + (message instanceof MethodCall
                    ? ((MethodCall) message).method + " " + ((MethodCall) message).arguments : message)));
            BufferedReader in = new BufferedReader(new InputStreamReader(new java.io.File("/dev/stdin").exists() ? new java.io.FileInputStream("/dev/stdin") : System.in));
            boolean pip = false;
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                if (line.startsWith("sleep ")) {
                    pass(Long.parseLong(line.substring(6).trim()));
                    continue;
                }
                try {
                    if (!call(dart, line)) System.out.println("no handler on " + line.trim().split("\\s+")[0]);
                } catch (Exception e) {
                    System.out.println("bad line: " + e);
                }
                pass(50);
                if (activity.isInPictureInPictureMode() != pip) activity.onPictureInPictureModeChanged(pip = !pip, activity.getResources().getConfiguration());
            }
        }
    }
}
