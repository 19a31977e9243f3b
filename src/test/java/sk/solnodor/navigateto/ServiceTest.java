/*
 * Checks the background service and the automatic navigation it drives: the timed countdown,
 * Bluetooth connects, the speed limit, car docking, the notification and stop broadcasts, location
 * notices, Wi-Fi and keyguard handling, reading of callback answers, and logging. Preferences are
 * mostly written before start(), so that the service and the activity read them as they come up.
 * Time is moved on with Robolectric's main looper and system clock, except where the code reads
 * the wall clock, which takes a real sleep.
 */
package sk.solnodor.navigateto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class ServiceTest extends AppTest {

    /**
     * Takes key/value pairs: the strings true and false are stored as booleans, anything else as
     * strings, and commit writes them synchronously; an odd count throws on the last key.
     */
    private void prefs(String... keys) {
        android.content.SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keys.length; i += 2)
            if (keys[i + 1].equals("true") || keys[i + 1].equals("false"))
                ed.putBoolean(keys[i], Boolean.parseBoolean(keys[i + 1]));
            else
                ed.putString(keys[i], keys[i + 1]);
        ed.commit();
    }

    /**
     * Runs the main looper's tasks that fall due within the given seconds, moving its clock
     * forward.
     */
    private void idleFor(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Reads the countdown label shown while timed auto-navigation is pending.
     */
    private String countdown() {
        return ((TextView) main.get().findViewById(R.id.progressAutoNav)).getText().toString();
    }

    /**
     * Pops the next started activity intent, so each call consumes one; returns null when none was
     * started.
     */
    private String navigated() {
        Intent nav = shadowOf(app).getNextStartedActivity();
        return nav == null ? null : nav.getDataString();
    }

    private void fix(String provider, double lat, double lon, float speed) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(20);
        l.setSpeed(speed);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // the listeners' minimum time apart
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the registered listeners, and idle runs whatever they
        // posted.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theTimerCountsDownThenNavigatesToTheFirstDestination() throws Exception {
        installNavigation("geo");
        prefs("pref_timedAutoNavigate", "true", "pref_autoNavigateTimer", "3");
        start();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.progressAutoNav).getVisibility());
        // With a 3 s timer, one second leaves 2s on the label; after the remaining two seconds it
        // reads auto, and the first destination opens as a geo URI.
        idleFor(1);
        assertEquals("2s", countdown());
        idleFor(2);
        assertEquals("auto", countdown());
        assertEquals("geo:" + attr(destinations(), 0, "latitude") + "," + attr(destinations(), 0, "longitude"), navigated());
    }

    @Test
    public void aTouchOnTheListOrTypingCancelsAutoNavigation() throws Exception {
        installNavigation("geo");
        prefs("pref_timedAutoNavigate", "true", "pref_btAutoNavigate", "true", "pref_autoNavigateTimer", "2",
                "pref_btAutoNavigateTimer", "2");
        start();
        // A touch on the list hides the countdown and also stops the Bluetooth path, so the later
        // connect broadcast starts nothing.
        touch(destinations(), MotionEvent.ACTION_DOWN, 5, 5);
        assertEquals(View.GONE, main.get().findViewById(R.id.progressAutoNav).getVisibility());
        idleFor(3);
        app.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
        idleFor(1);
        assertNull(navigated());

        // A fresh start checks that typing in the search field also cancels the countdown.
        Start.stop(main);
        main = null;
        start();
        type("air");
        idleFor(3);
        assertNull(navigated());
    }

    @Test
    public void bluetoothNavigatesOnConnectAfterTheCountdownShowingItsIcon() throws Exception {
        installNavigation("geo");
        prefs("pref_btAutoNavigate", "true", "pref_btAutoNavigateTimer", "2");
        start();
        // Once the 2 s countdown has run, only the Bluetooth icon shows, and navigation waits for
        // the connect broadcast.
        idleFor(2);
        assertEquals(View.GONE, main.get().findViewById(R.id.progressAutoNav).getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.progressbtAutoNav).getVisibility());
        assertNull(navigated());
        app.sendBroadcast(new Intent("android.bluetooth.device.action.ACL_CONNECTED"));
        shadowOf(getMainLooper()).idle();
        assertTrue(navigated().startsWith("geo:"));
    }

    @Test
    public void aFixAtTheSpeedLimitNavigates() throws Exception {
        installNavigation("geo");
        // The limit is in km/h while Location speed is in m/s: 8.0 * 3.6 = 28.8 stays under 30,
        // and 8.4 * 3.6 = 30.24 is the first fix over it.
        prefs("pref_speedAutoNavigate", "true", "pref_speedAutoNavigateLimit", "30");
        start();
        fix(LocationManager.GPS_PROVIDER, 48.14, 17.1, 8.0f); // 28.8 km/h
        assertNull(navigated());
        fix(LocationManager.GPS_PROVIDER, 48.15, 17.1, 8.4f); // 30.2 km/h
        assertTrue(navigated().startsWith("geo:"));
    }

    @Test
    public void theCarDockLaunchesTheAppAndUndockingClosesIt() throws Exception {
        start();
        // A car dock state launches MainActivity; the undocked state finishes it and stops
        // MainService.
        Intent dock = new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR);
        app.sendBroadcast(dock);
        shadowOf(getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        app.sendBroadcast(new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_UNDOCKED));
        shadowOf(getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With pref_docklaunch off, the same dock broadcast starts nothing.
        prefs("pref_docklaunch", "false");
        app.sendBroadcast(dock);
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theServiceNotifiesRetitlesAndStopsTheApp() throws Exception {
        start();
        // The service runs in the foreground, and NOTIFY_UPDATE replaces its notification title
        // with EXTRA_STRING.
        Notification n = shadowOf(Start.service.get()).getLastForegroundNotification();
        assertEquals("NavigateTo... running", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        app.sendBroadcast(new Intent("sk.solnodor.navigateto.NOTIFY_UPDATE").putExtra("sk.solnodor.navigateto.EXTRA_STRING", "Docked"));
        shadowOf(getMainLooper()).idle();
        n = shadowOf(Start.service.get()).getLastForegroundNotification();
        assertEquals("Docked", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The STOP broadcast finishes the activity.
        app.sendBroadcast(new Intent("sk.solnodor.navigateto.STOP"));
        shadowOf(getMainLooper()).idle();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void locationFixesAreToldAtMostEveryFiveSecondsAndTheFirstReloadsTheLists() throws Exception {
        prefs("pref_notifyGPSLocation", "true", "pref_notifyLocation", "true");
        start();
        // The first fix, from the network provider, is announced and reloads the lists, so Airport
        // comes to the top.
        fix(LocationManager.NETWORK_PROVIDER, 48.170167, 17.212667, 0); // at the airport
        assertEquals("Location available", ShadowToast.getTextOfLatestToast());
        assertTrue(Start.waitFor(() -> "Airport".equals(attr(destinations(), 0, "name")), 5000));
        // A GPS fix within five seconds of the last notice does not replace the plain location
        // toast.
        fix(LocationManager.GPS_PROVIDER, 48.14, 17.1, 0);
        assertEquals("Location available", ShadowToast.getTextOfLatestToast());
        Thread.sleep(5100); // the service reads the wall clock
        // More than five seconds later, a GPS fix is announced as GPS.
        fix(LocationManager.GPS_PROVIDER, 48.15, 17.1, 0);
        assertEquals("GPS Location available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiAndKeyguardAreRestoredOnlyAsTheServiceChangedThem() throws Exception {
        // Wi-Fi that is on at start is switched off and the keyguard is disabled; stopping
        // restores both.
        prefs("pref_wifiToggle", "true", "pref_dockunlock", "true");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        start();
        assertTrue(Start.waitFor(() -> !wifi.isWifiEnabled(), 5000));
        // keyguardLock is a private field of the service, and its shadow tells whether the lock is
        // enabled.
        ShadowKeyguardManager.ShadowKeyguardLock lock = Shadow.extract(field(Start.service.get(), "keyguardLock"));
        assertFalse(lock.isEnabled());
        Start.stop(main);
        main = null;
        assertTrue(wifi.isWifiEnabled());
        assertTrue(lock.isEnabled());

        // Second round: Wi-Fi that was already off stays off at stop, and the lock ends enabled
        // even though pref_dockunlock is turned off during the run.
        wifi.setWifiEnabled(false);
        start();
        lock = Shadow.extract(field(Start.service.get(), "keyguardLock"));
        prefs("pref_dockunlock", "false"); // turned off while the service runs
        Start.stop(main);
        main = null;
        assertFalse(wifi.isWifiEnabled());
        assertTrue(lock.isEnabled());
    }

    @Test
    public void aCallbackAnswerThatComesInSeveralPacketsIsReadWhole() throws Exception {
        // Port 0 picks a free port on loopback; a backlog of 1 is enough for the single
        // connection.
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (java.net.Socket s = server.accept()) {
                    java.io.BufferedReader request = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
                    // Reads the request headers up to the blank line before answering.
                    while (!request.readLine().isEmpty())
                        ;
                    // The body is sent as 4, then 2 after 300 ms, so reading only the first packet
                    // would give 4 instead of 42.
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n4".getBytes("UTF-8"));
                    s.getOutputStream().flush();
                    Thread.sleep(300);
                    s.getOutputStream().write('2');
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            org.robolectric.android.controller.ServiceController<MainService> service =
                    Robolectric.buildService(MainService.class).create();
            // doInBackground is called directly, so the request runs on the test thread and
            // returns the body.
            assertEquals("42", service.get().new GetCallbackTask(false, 0, null)
                    .doInBackground("http://127.0.0.1:" + server.getLocalPort() + "/callback"));
            service.destroy();
        }
    }

    @Test
    public void logsGoToDayFilesAndCrashesToAFileBeforeBeingHandedOn() throws Exception {
        final Throwable[] handedOn = { null };
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // This handler records the throwable; the crash file is expected to exist and the
        // throwable to reach this handler afterwards.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            main = Start.launch();
            ActivityLog.log("hello log");
            File logDir = new File((String) field(ActivityLog.class, "logFilePath"));
            // Day files are named with eight digits and .log; exactly one must exist after launch.
            File[] logs = logDir.listFiles((d, name) -> name.matches("\\d{8}\\.log"));
            assertEquals(1, logs.length);
            String lines = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
            // The file must hold an onCreate line and end with hello log, preceded by a
            // yyyy-MM-dd_HH:mm:ss stamp.
            assertTrue(lines, lines.matches("(?s).* onCreate\n.*\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d hello log\n"));

            Thread crash = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            crash.start();
            crash.join();
        } finally {
            // The default handler is process-wide, so the previous one is restored even if an
            // assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("boom", handedOn[0].getMessage());
        // Crash files are the files in the external files directory that do not end in .log;
        // exactly one must hold the exception.
        File[] crashes = app.getExternalFilesDir(null).listFiles((d, name) -> !name.endsWith(".log"));
        assertEquals(1, crashes.length);
        assertTrue(new String(Files.readAllBytes(crashes[0].toPath()), "UTF-8").contains("IllegalStateException: boom"));
    }
}
