/*
 * Drives the main screen end to end through the helpers inherited from AppTest: typing into the
 * search field, tapping and long-pressing the destination and history lists, then checking the
 * started intents, the toasts and what the test server received. The tests cover local keyword
 * filtering with a fallback to server search, the keyboard search action, navigation with a chosen
 * app, the history limit across restarts, and confirmed deletion of history entries. Anything that
 * depends on background work is polled with Start.waitFor for up to 5000 ms.
 */
package sk.solnodor.navigateto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchNavigationTest extends AppTest {

    @Test
    public void searchFiltersGoesOnlineAndReturnsToTheCachedList() throws Exception {
        start();
        type("museum");
        // museum starts a keyword of the castle only, so the list narrows to that one row.
        assertTrue(Start.waitFor(() -> destinations().getAdapter().getCount() == 1, 5000));
        assertEquals("Bratislava Castle", attr(destinations(), 0, "name"));

        type("namestie"); // no keyword starts so: only the server finds it, in the addresses
        assertTrue(Start.waitFor(() -> destinations().getAdapter().getCount() == 2, 5000));
        assertTrue(indexOf(destinations(), "Main Square") != -1 && indexOf(destinations(), "Central Station") != -1);

        type("");
        // Clearing the text shows the full cached list of eight rows again.
        assertTrue(Start.waitFor(() -> destinations().getAdapter().getCount() == 8, 5000));
    }

    @Test
    public void theKeyboardsSearchActionHandsTheTextToTheNavigationApp() throws Exception {
        start();
        EditText search = (EditText) main.get().findViewById(R.id.ed_search1);
        search.setText("Main Square");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With no navigation app installed, the search action only shows a toast.
        assertEquals("Search not available", ShadowToast.getTextOfLatestToast());

        installNavigation("geo");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Once a geo handler exists, the text is sent URL-encoded as a geo query, with the space
        // becoming +.
        assertEquals("geo:0,0?q=Main+Square", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void aTapNavigatesWithThePreferredAppAddsHistoryAndTellsTheServer() throws Exception {
        installNavigation("waze");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notifyNavigate", true).commit();
        start();
        tap(destinations(), "Airport");
        Intent nav = shadowOf(app).getNextStartedActivity();
        // Waze receives the coordinates with six decimals and navigate=yes.
        assertEquals("waze://?ll=48.170167,17.212667&navigate=yes", nav.getDataString());
        assertEquals("Navigating to: Airport", ShadowToast.getTextOfLatestToast());
        assertEquals("Airport", attr(history(), 0, "name"));
        // The next /search request carries the tapped destination's id 7 in its timezone element.
        assertTrue(serverShows("/search", xml -> xml.contains("<timezone day=\"0\" from=\"0:00\" to=\"0:00\">7</timezone>")));

        // After a restart against a fresh server, the history entry written by the tap must still
        // navigate with the same coordinates.
        Start.stop(main);
        Start.startServer();
        server("/navigated", "loc_id", "7", "destlat", "48.170167", "destlon", "17.212667", "do_nav", "1", "do_priv", "0");
        main = Start.launch();
        assertTrue(Start.waitFor(() -> "Airport".equals(attr(destinations(), 0, "name")), 5000));
        tap(history(), "Airport");
        assertEquals("waze://?ll=48.170167,17.212667&navigate=yes", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheAppATapOnlyAsksToInstallIt() throws Exception {
        start();
        tap(destinations(), "Airport");
        // No intent is started at all; only the install prompt shows.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Please install some Navigation", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyKeepsItsLimitAndSurvivesARestart() throws Exception {
        installNavigation("geo");
        // The limit of 2 is stored as a string; after three taps only the last two remain, newest
        // first, and the same two are read back after a restart.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_numhistoryitems", "2").commit();
        start();
        tap(destinations(), "Airport");
        tap(destinations(), "Eurovea");
        tap(destinations(), "Main Square");
        assertEquals(2, history().getAdapter().getCount());

        Start.stop(main);
        main = Start.launch();
        assertEquals(2, history().getAdapter().getCount());
        assertEquals("Main Square", attr(history(), 0, "name"));
        assertEquals("Eurovea", attr(history(), 1, "name"));
    }

    @Test
    public void aLongPressOnHistoryAsksAndDeletesOnOkOnly() throws Exception {
        installNavigation("geo");
        start();
        tap(destinations(), "Airport");
        tap(destinations(), "Eurovea");

        // Position 1 is the older entry, Airport; the negative answer must leave both entries.
        history().getOnItemLongClickListener().onItemLongClick(history(), null, 1, 1);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, history().getAdapter().getCount());

        history().getOnItemLongClickListener().onItemLongClick(history(), null, 1, 1);
        // Only the positive answer deletes; the next search then lists id 8 and no longer lists id
        // 7.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, history().getAdapter().getCount());
        assertEquals("Eurovea", attr(history(), 0, "name"));
        assertTrue(serverShows("/search", xml -> !xml.contains(">7</timezone>") && xml.contains("8</timezone>")));
        assertFalse(server("/search").contains(" 7"));
    }
}
