/*
 * Runs the app end to end in one JVM. start() calls startServer before launch, so the server's
 * port answers by the time MainActivity comes up. The static server and service fields carry the
 * child process and the service controller from startServer and launch to stop. stop tears them
 * down in reverse order and kills the server even if teardown throws. waitFor pumps the main
 * looper while replies arrive, and screen with texts turns every tab into plain lines.
 */
package sk.solnodor.navigateto;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start. Robolectric is the Android host here, and this class plays the host's part:
 * it starts stubs/server, hands bindService the real MainService's binder, runs its
 * onStartCommand, starts MainActivity and prints what each tab shows.
 * Run: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The server child process; null before startServer and after stopServer.
     */
    static Process server;
    /**
     * Set by launch and destroyed by stop; static so that stop reaches the same controller.
     */
    static ServiceController<MainService> service;

    @Test
    public void start() throws Exception {
        startServer();
        ActivityController<MainActivity> main = launch();
        // The condition never holds, so this always pumps the main looper for about three seconds
        // and returns false: a fixed pause for the server's replies to land before the screen is
        // read.
        waitFor(() -> false, 3000);
        System.out.println(screen(main.get()));
        stop(main);
    }

    static void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The server port is the one in R.string.url_search; that URL must name its port, since
        // URL.getPort gives -1 when none is written.
        int port = new URL(app.getString(R.string.url_search)).getPort();
        // A connection that succeeds means something already listens there; the
        // IllegalStateException thrown inside the try is not an IOException, so it escapes the
        // catch below.
        try (Socket s = new Socket("127.0.0.1", port)) {
            throw new IllegalStateException("port " + port + " is taken: stop the server running there");
        } catch (java.io.IOException free) {
            // the port is free for stubs/server
        }
        // Runs NavServer.java as a single-file source program on the test's own JDK; the paths are
        // relative, so the test must run from the project root, and all server output goes to
        // target/server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/NavServer.java",
                Integer.toString(port)).redirectErrorStream(true)
                .redirectOutput(new File("target/server.log")).start();
        // Polls every 100 ms for up to 30 seconds until the port accepts; a dead process fails at
        // once instead of waiting out the deadline.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > deadline || !server.isAlive())
                    throw new IllegalStateException("stubs/server did not start, see target/server.log");
                Thread.sleep(100);
            }
        }
    }

    /** Starts MainService and MainActivity as the device would. */
    static ActivityController<MainActivity> launch() {
        Application app = RuntimeEnvironment.getApplication();
        // On a device, getExternalFilesDir(null) in MainActivity.onCreate makes this folder, where
        // ActivityLog writes; under Robolectric that call makes another, so the host makes it here.
        new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName() + "/files").mkdirs();
        // The same intent builds the service and registers its binder, so a bindService call with
        // a matching intent receives MainService's onBind result; the service is created first so
        // onBind can run.
        Intent intent = new Intent(app, MainService.class);
        service = Robolectric.buildService(MainService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MainService.class), service.get().onBind(intent));
        // Runs onStartCommand with flags 0 and start id 1, before the activity exists to bind.
        service.startCommand(0, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible();
        // Runs what onCreate and onResume posted to the main looper before the controller is
        // handed back.
        shadowOf(getMainLooper()).idle();
        return main;
    }

    /** Lets the main looper run until the condition holds or the time is up. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        shadowOf(getMainLooper()).idle();
        // The looper is idled once before the first check, so a condition met by pending tasks
        // returns true at once; a timeout can overshoot by one 50 ms sleep plus one idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                return false;
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return true;
    }

    static void stop(ActivityController<MainActivity> main) {
        try {
            // A test may already have finished the activity; a destroyed one is not driven through
            // pause again.
            if (!main.get().isDestroyed())
                main.pause().stop().destroy();
            service.destroy();
        } finally {
            // In finally so the child process is killed even when activity or service teardown
            // throws.
            stopServer();
        }
    }

    static void stopServer() {
        if (server != null) {
            server.destroy();
            try {
                // Waiting for exit frees the port before a following test calls startServer; an
                // interrupt is restored rather than swallowed.
                server.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        server = null;
    }

    /** Each tab's items, a line each with their lines of text. */
    static String screen(MainActivity main) {
        StringBuilder sb = new StringBuilder();
        // Ids and names pair by index; the Favorites view may be a plain ViewGroup rather than an
        // AdapterView.
        int[] tabs = { R.id.pGridView1, R.id.gridView2, R.id.gridView1 };
        String[] names = { "Favorites", "Destinations", "History" };
        for (int t = 0; t < 3; t++) {
            sb.append("== ").append(names[t]).append('\n');
            View tab = main.findViewById(tabs[t]);
            if (tab instanceof AdapterView) {
                Adapter a = ((AdapterView<?>) tab).getAdapter();
                // Each item is built through getView with no view to reuse, so items off screen
                // are listed too.
                for (int i = 0; i < a.getCount(); i++)
                    sb.append(texts(a.getView(i, null, (ViewGroup) tab))).append('\n');
            } else {
                ViewGroup grid = (ViewGroup) tab;
                for (int i = 0; i < grid.getChildCount(); i++)
                    if (grid.getChildAt(i).getVisibility() == View.VISIBLE)
                        sb.append(texts(grid.getChildAt(i))).append('\n');
            }
        }
        return sb.toString();
    }

    static String texts(View v) {
        // Depth-first: each non-empty TextView adds " | " and its text, while empty TextViews and
        // other leaf views add nothing; an item holding TextViews "Castle", "" and "2.1 km" gives
        // " | Castle | 2.1 km".
        if (v instanceof TextView)
            return ((TextView) v).getText().length() > 0 ? " | " + ((TextView) v).getText() : "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
