/*
 * Drives the activity's Flutter method channels the way Dart code would. Each test dispatches a
 * MethodCall through the engine's DartExecutor and compares the text form of the single reply,
 * while the listener installed in start records every message the host pushes back toward Dart.
 * The static helpers call and args are shared with the other test classes in this package.
 * Picture-in-picture parameters are captured by a shadow, the installer reads a real APK built
 * with aapt, and the cast and alert tests look at notifications and alarms through Robolectric
 * shadows.
 */
package com.telmevex.celular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import com.telmevex.celular.host.Start;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** PiP, installer, cast keep-alive and match alerts, called on their channels as Dart calls them. */
@RunWith(RobolectricTestRunner.class)
public class AppPluginsTest {
    private MainActivity activity;
    private DartExecutor dart;
    /**
     * Each message sent toward Dart, kept as "channel method arguments" for method calls or
     * "channel message" otherwise, e.g. "com.telmevex.celular/pip cambio true".
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void start() {
        // Declared before the activity is built; the PiP test expects "soportado" to answer true
        // on this device.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // The listener replaces the engine's outgoing path, so the host's own calls to Dart land
        // in sent instead of running anywhere.
        dart.setListener((channel, message) -> sent.add(channel + " " + (message instanceof MethodCall
            ? ((MethodCall) message).method + " " + ((MethodCall) message).arguments : message)));
    }

    /**
     * Fails the test unless the channel has a handler (dispatch returns true) and answers exactly
     * once, then returns the reply as text, which is why tests compare strings such as "success
     * true", "error no_path ..." or "notImplemented".
     */
    static String call(DartExecutor dart, String channel, String method, Map<String, Object> args) {
        List<Object> replies = new ArrayList<>();
        assertTrue(channel, dart.dispatch(channel, new MethodCall(method, args), replies::add));
        assertEquals(1, replies.size());
        return String.valueOf(replies.get(0));
    }

    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Alternating key/value pairs, keys must be Strings: args("puede", false, "ancho", 16)
        // gives {puede=false, ancho=16}; args() gives an empty map; an odd count fails on the last
        // key.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Keeps the params the activity hands to the system, as Android keeps them for leaving. */
    @Implements(Activity.class)
    public static class PipParamsShadow extends ShadowActivity {
        /**
         * Static, so it outlives one activity and must be read right after the call that sets it;
         * null until the activity first hands params over.
         */
        static PictureInPictureParams last;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            last = params;
        }
    }

    @Test
    @Config(shadows = PipParamsShadow.class)
    public void pipEntersOnlyWhenAllowedAndReportsModeChanges() {
        String pip = "com.telmevex.celular/pip";
        assertEquals("success true", call(dart, pip, "soportado", args()));
        // Entering is refused before "configurar" has allowed it, even though the device supports
        // PiP.
        assertEquals("success false", call(dart, pip, "entrar", args()));
        call(dart, pip, "configurar", args("puede", false, "ancho", 16, "alto", 9));
        // With "puede" false the params must not let the system enter PiP on its own; the next
        // call flips it.
        assertFalse(PipParamsShadow.last.isAutoEnterEnabled());
        call(dart, pip, "configurar", args("puede", true, "ancho", 16, "alto", 9));
        assertTrue(PipParamsShadow.last.isAutoEnterEnabled());
        assertEquals("success true", call(dart, pip, "entrar", args()));
        // Plays the system's callback by hand; the activity must report it to Dart as a "cambio"
        // call with argument true.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        assertTrue(sent.toString(), sent.contains(pip + " cambio true"));
        assertEquals("notImplemented", call(dart, pip, "otro", args()));
    }

    @Test
    public void installerReadsTheVersionOfARealApkAndZeroForAMissingOne() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // A minimal manifest with the app's own package name and versionCode 42, the number
        // apkBuild must read back.
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"" + activity.getPackageName() + "\" android:versionCode=\"42\" android:versionName=\"4.2\"><application/></manifest>");
        File apk = new File(dir, "app.apk");
        // Needs aapt on the PATH and the framework resources at that path; a non-zero exit fails
        // the test before the channel is touched.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        String installer = "com.telmevex.celular/installer";
        assertEquals("success 42", call(dart, installer, "apkBuild", args("path", apk.getPath())));
        // A path with no file is not an error: the version is reported as 0.
        assertEquals("success 0", call(dart, installer, "apkBuild", args("path", new File(dir, "none.apk").getPath())));
        // "install" with no path argument is refused with the error code no_path.
        assertTrue(call(dart, installer, "install", args()).startsWith("error no_path"));
    }

    @Test
    public void castKeepAliveShowsItsTextUntilStopped() throws Exception {
        String cast = "com.telmevex.celular/cast_keepalive";
        call(dart, cast, "start", args("text", "Transmitiendo al televisor"));
        // Notifications are read only after Start.runStartedServices(); the first posted one must
        // carry exactly the text given to "start".
        Start.runStartedServices();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Transmitiendo al televisor", shown.extras.getString(Notification.EXTRA_TEXT));
        call(dart, cast, "stop", args());
        // "stop" must leave a stopped-service record behind.
        assertNotNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }

    @Test
    public void alertFiresAtItsTimeAndPostsItsNotification() throws Exception {
        String avisos = "com.telmevex.celular/avisos";
        // Only an id, without "cuando", "titulo" or "texto", is refused with ARGS.
        assertTrue(call(dart, avisos, "programar", args("id", 7)).startsWith("error ARGS"));
        // One minute ahead, so the alarm lies in the future; its trigger time must equal this
        // value to the millisecond.
        long cuando = System.currentTimeMillis() + 60_000;
        assertEquals("success true", call(dart, avisos, "programar", args("id", 7, "cuando", cuando, "titulo", "Final", "texto", "Empieza")));
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(cuando, alarm.getTriggerAtMs());
        // Fires the alarm's PendingIntent by hand instead of waiting; the 100 ms that follow let
        // the receiver post its notification.
        alarm.operation.send();
        Start.pass(100);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = Shadows.shadowOf(nm).getAllNotifications().get(0);
        // The title comes from "titulo" in the scheduling call.
        assertEquals("Final", shown.extras.getString(Notification.EXTRA_TITLE));
        call(dart, avisos, "cancelar", args("id", 7));
        // After "cancelar" with the same id no alarm is left.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
