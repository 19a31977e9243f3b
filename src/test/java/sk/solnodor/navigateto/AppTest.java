/*
 * Base for Robolectric tests of the app. start brings up the test server and the main activity
 * through Start and waits until destinations have loaded with their icons; tearDown stops them
 * again and clears two static fields of MainActivity. The helpers find the three grids and
 * fragment screens, and act like a user by clicking shown text, tapping or long-pressing grid rows
 * by name and sending raw touch events. Other helpers reach past the UI by reading private fields,
 * sending service messages and querying the server directly. Most actions idle the main looper
 * afterwards, so posted work has run before the test checks the result.
 */
package sk.solnodor.navigateto;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests share beyond the start's host wiring. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> main;

    @After
    public void tearDown() throws Exception {
        // A test that launched the activity stops through its controller; a test that only started
        // the server stops just that.
        if (main != null)
            Start.stop(main);
        else
            Start.stopServer();
        for (String fix : new String[] { "location", "coarseLocation" }) { // as a new process would
            // Reflection sets these statics to null, since they would otherwise carry over between
            // tests run in one process.
            Field f = MainActivity.class.getDeclaredField(fix);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    protected MainActivity start() throws Exception {
        Start.startServer();
        main = Start.launch();
        // Waits up to 5 s for at least one destination row and no pending icon.
        Start.waitFor(() -> destinations().getAdapter().getCount() > 0 && iconsShown(), 5000);
        return main.get();
    }

    /** True once no destination waits for its downloaded icon. */
    protected boolean iconsShown() {
        for (int i = 0; i < destinations().getAdapter().getCount(); i++)
            if ("star".equals(attr(destinations(), i, "icon")))
                return false;
        return true;
    }

    protected GridView destinations() {
        return (GridView) main.get().findViewById(R.id.gridView2);
    }

    protected GridView history() {
        return (GridView) main.get().findViewById(R.id.gridView1);
    }

    protected PagedDragDropGrid favorites() {
        return (PagedDragDropGrid) main.get().findViewById(R.id.pGridView1);
    }

    @SuppressWarnings("unchecked")
    protected static String attr(AdapterView<?> list, int i, String key) {
        // Rows are maps of string values, so an absent key reads as null.
        return ((Map<String, String>) list.getAdapter().getItem(i)).get(key);
    }

    protected static int indexOf(AdapterView<?> list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(attr(list, i, "name")))
                return i;
        return -1;
    }

    protected void type(String text) throws Exception {
        EditText search = (EditText) main.get().findViewById(R.id.ed_search1);
        search.setText(text);
        // The condition never holds, so waitFor runs to its 1500 limit and acts as a fixed pause.
        Start.waitFor(() -> false, 1500);
    }

    /** Registers an installed navigation app for the scheme. */
    protected void installNavigation(String scheme) {
        // Each scheme gets its own package name, so several can be installed; an ACTION_VIEW
        // filter with the DEFAULT category is what an implicit view intent for that scheme
        // resolves to.
        ComponentName nav = new ComponentName("com.example.nav." + scheme, "Nav");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(nav);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(nav, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request straight to the server, as another device of the same user would make it. */
    protected static String server(String path, String... params) throws Exception {
        // Reuses the search URL by swapping /search for the path and adds fixed uid and position
        // parameters; name and value pairs follow, so (loc_id, 0) appends &loc_id=0, with the
        // value URL-encoded.
        StringBuilder url = new StringBuilder(RuntimeEnvironment.getApplication().getString(R.string.url_search)
                .replace("/search", path) + "?uid=unknown&ts=2026-12-16+10%3A00%3A00&srclat=48.14&srclon=17.1");
        for (int i = 0; i < params.length; i += 2)
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        try (InputStream in = new URL(url.toString()).openStream()) {
            // The \A delimiter makes the whole response a single token.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Clicks the shown view with this text, as a finger would. */
    protected void click(String text) {
        View v = find(main.get().getWindow().getDecorView(), text);
        if (v == null)
            throw new AssertionError("nothing shows " + text);
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first from the decor view, skipping hidden subtrees and trying children from last to
     * first, so the last-added match wins.
     */
    private static View find(View v, String text) {
        if (!v.isShown())
            return null;
        if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText()))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = ((android.view.ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    protected void tap(AdapterView<?> list, String name) {
        int i = indexOf(list, name);
        // Goes through the AdapterView's click path, with the row index as both position and id.
        list.performItemClick(null, i, i);
        shadowOf(getMainLooper()).idle();
    }

    protected void longPress(AdapterView<?> list, String name) {
        int i = indexOf(list, name);
        // Calls the long-click listener directly, with a null view and the row index as both
        // position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
        shadowOf(getMainLooper()).idle();
    }

    protected View screen(String tag) {
        // A missing fragment makes this throw a NullPointerException.
        return main.get().getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    protected static void setText(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static String text(View screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    /** Presses a button of the dialog on screen. */
    protected static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Waits until what the server answers at path passes the check. */
    protected static boolean serverShows(String path, java.util.function.Predicate<String> check)
            throws InterruptedException {
        // Polls for up to 5 s; a failed request counts as a miss rather than ending the wait.
        return Start.waitFor(() -> {
            try {
                return check.test(server(path));
            } catch (Exception e) {
                return false;
            }
        }, 5000);
    }

    protected static Object field(Object owner, String name) throws Exception {
        // A Class owner reads a static field, with null passed to Field.get; otherwise the
        // instance's own class is searched, and getDeclaredField finds only fields declared there,
        // not inherited ones.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    protected static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, with no modifier keys; dispatchTouchEvent lets
        // the view's interception run as it would on a device.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Hands the app a message as the service would. */
    protected static void fromService(Message msg) throws Exception {
        ((android.os.Messenger) field(MainActivity.class, "msgClient")).send(msg);
        shadowOf(getMainLooper()).idle();
    }
}
