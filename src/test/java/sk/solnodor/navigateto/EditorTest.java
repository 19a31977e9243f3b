/*
 * Robolectric scenarios for the place detail, the editor and the favourites grid, each starting
 * the app against the test server and driving it as a user would. A test either launches with
 * start or first seeds favourites through direct server requests and then calls Start.launch.
 * Results are checked in three places: the intents handed to the shadow application, the grids and
 * favourite list in the app, and what the server returns for /favorites. Timed waits cover work
 * that finishes after the looper is idle.
 */
package sk.solnodor.navigateto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class EditorTest extends AppTest {

    private GridView grid(int id) {
        return (GridView) main.get().findViewById(id);
    }

    /** True when the grid shows the user's parked car, then these favourites, then the delete strip. */
    private boolean favoritesShow(String... names) {
        // The count is the named favourites plus one leading item and the delete strip, which the
        // grid always adds last; names are matched in order from the second child on.
        if (favorites().getChildCount() != names.length + 2)
            return false;
        for (int i = 0; i < names.length; i++)
            if (!Start.texts(favorites().getChildAt(i + 1)).contains(names[i]))
                return false;
        return true;
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<java.util.Map<String, String>> favoriteList() {
        try {
            // Reads MainActivity's static favourite list by reflection, for checks the grid cannot
            // show.
            return (java.util.List<java.util.Map<String, String>>) field(MainActivity.class, "favoriteList");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A long press released in place on the first favourite after the parked car: its detail. */
    private void openFirstFavorite() {
        View first = favorites().getChildAt(1);
        // Pressing 5 pixels inside the item's corner and idling a second lets the grid's posted
        // long-press runnable run; the release without a move then counts as a long click, not a
        // tap.
        touch(favorites(), MotionEvent.ACTION_DOWN, first.getLeft() + 5, first.getTop() + 5);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(favorites(), MotionEvent.ACTION_UP, first.getLeft() + 5, first.getTop() + 5);
        shadowOf(getMainLooper()).idle();
    }

    /** A tap on the map stand-in, at these shares of its width and height. */
    private void tapMap(float x, float y) {
        shadowOf(getMainLooper()).idle();
        View map = main.get().getSupportFragmentManager().findFragmentById(R.id.google_map).getView();
        // Fractions become pixels: 0.5 on a 400-pixel-wide view gives x = 200.
        x *= map.getWidth();
        y *= map.getHeight();
        touch(map, MotionEvent.ACTION_DOWN, x, y);
        touch(map, MotionEvent.ACTION_UP, x, y);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void theDetailShowsThePlaceAndItsNeighboursAndNavigatesOrEdits() throws Exception {
        installNavigation("geo");
        start();
        longPress(destinations(), "Main Square");
        View detail = screen("destdetailfragment");
        assertEquals("Main Square", text(detail, R.id.dest_name_det));
        assertEquals("Hlavne namestie, Bratislava", text(detail, R.id.dest_description_det));
        // The neighbour grid fills asynchronously with seven places, leaving out the shown one and
        // starting with Old Bridge Cafe.
        assertTrue(Start.waitFor(() -> grid(R.id.gridView3).getAdapter().getCount() == 7, 5000));
        assertEquals(-1, indexOf(grid(R.id.gridView3), "Main Square"));
        assertEquals("Old Bridge Cafe", attr(grid(R.id.gridView3), 0, "name"));

        tap(grid(R.id.gridView3), "Eurovea");
        // With a geo handler installed, tapping a neighbour starts a view intent for its
        // coordinates.
        assertEquals("geo:48.14,17.121", shadowOf(app).getNextStartedActivity().getDataString());
        detail.findViewById(R.id.dest_detail).performClick();
        assertEquals("geo:48.143611,17.108889", shadowOf(app).getNextStartedActivity().getDataString());
        // The first navigation added a history entry; the Private button starts the same intent,
        // and the test expects the count to stay at two.
        assertEquals(2, history().getAdapter().getCount());
        click("Private");
        assertEquals("geo:48.143611,17.108889", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(2, history().getAdapter().getCount());

        click("Edit");
        assertEquals("Main Square", text(screen("edit"), R.id.ed_favname));
        main.get().onBackPressed();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("edit"));
        main.get().onBackPressed();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("destdetailfragment"));
    }

    @Test
    public void aNewPlaceTakesTheMapTapAndBecomesAFavouriteAPublicPlaceAndANavigation() throws Exception {
        installNavigation("geo");
        start();
        shadowOf(main.get()).clickMenuItem(R.id.action_addfav);
        assertNotNull(screen("mapfragment"));
        tapMap(0.5f, 0.5f); // the camera's target: the phone
        View edit = screen("edit");
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("mapfragment"));
        // The editor has taken the tapped point, the phone's position, into its latitude field.
        assertEquals("48.14234", text(edit, R.id.ed_latitude));

        setText(edit, R.id.ed_favname, "Grandma");
        setText(edit, R.id.ed_favaddress, "Hill 1");
        // Keywords go one per line; with both boxes ticked, the test expects Continue to save the
        // favourite, add the public place and start navigation.
        setText(edit, R.id.ed_keywords, "granny\nfamily");
        ((CheckBox) edit.findViewById(R.id.cb_addpoi)).setChecked(true);
        ((CheckBox) edit.findViewById(R.id.cb_navigate)).setChecked(true);
        click("Continue");
        assertTrue(Start.waitFor(() -> favoritesShow("Grandma"), 5000));
        // Continue returns the pager to its first page and starts navigation to the new place.
        assertEquals(0, ((ViewPager) main.get().findViewById(R.id.pager)).getCurrentItem());
        assertEquals("geo:48.14234,17.09849", shadowOf(app).getNextStartedActivity().getDataString());
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        // After the pager moves to page 2, the newest history row is the place just saved.
        assertEquals("Grandma", attr(history(), 0, "name"));
        assertTrue(Start.waitFor(() -> indexOf(destinations(), "Grandma") != -1
                && destinations().getAdapter().getCount() == 10, 5000)); // the favourite and the public place
        // A prefix of the second keyword narrows the destinations to two rows.
        type("fam");
        assertTrue(Start.waitFor(() -> destinations().getAdapter().getCount() == 2, 5000));
    }

    @Test
    public void editCopiesAPublicPlaceAndChangesOrDeletesTheFavouriteAfterConfirming() throws Exception {
        start();
        longPress(destinations(), "Eurovea");
        click("Edit");
        click("Add as favorite");
        click("Continue");
        assertTrue(Start.waitFor(() -> favoritesShow("Eurovea"), 5000));

        openFirstFavorite();
        click("Edit");
        setText(screen("edit"), R.id.ed_favname, "Eurovea Mall");
        // Renaming ticks the implicit-update box without the user touching it.
        assertTrue(((CheckBox) screen("edit").findViewById(R.id.cb_update_implicit)).isChecked());
        String latitude = text(screen("edit"), R.id.ed_latitude);
        click("Map");
        tapMap(0, 0);
        // Tapping the map's corner replaces the latitude.
        assertFalse(text(screen("edit"), R.id.ed_latitude).equals(latitude));
        click("Continue");
        // Declining the confirmation leaves the favourite unchanged; the one-second pause gives a
        // save time to show up if one were made.
        answer(DialogInterface.BUTTON_NEGATIVE);
        Start.waitFor(() -> false, 1000);
        assertTrue(favoritesShow("Eurovea"));
        click("Continue");
        // Accepting saves the rename and closes the editor.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Start.waitFor(() -> favoritesShow("Eurovea Mall"), 5000));
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("edit"));

        int eurovea = indexOf(destinations(), "Eurovea"); // the public place stays as it was
        assertTrue(eurovea != -1);
        openFirstFavorite();
        click("Edit");
        // Delete then Continue removes the favourite with no dialog to answer, leaving only the
        // leading item and the strip.
        click("Delete");
        click("Continue");
        assertTrue(Start.waitFor(() -> favoritesShow(), 5000));
    }

    @Test
    public void aPlaceOfTypeTwoOpensTheEditorAtThePhoneWithTheMapOnTopAndTakesTheTappedPoint() throws Exception {
        start();
        // Tapping My parked car opens the editor at the phone, with the map above it and the
        // add-entry options hidden.
        tap(destinations(), "My parked car");
        assertNotNull(screen("mapfragment"));
        assertEquals("Tap the destination for My parked car", text(screen("mapfragment"), R.id.lb_map_caption));
        View edit = screen("edit");
        assertEquals("48.14234", text(edit, R.id.ed_latitude));
        assertEquals(View.GONE, edit.findViewById(R.id.ll_add_entry).getVisibility());

        tapMap(0.25f, 0.25f);
        String latitude = text(screen("edit"), R.id.ed_latitude);
        assertFalse(latitude.equals("48.14234"));
        click("Continue");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Double.valueOf normalises the field text, so a value shown as 48.1400 is searched for as
        // 48.14 in the server's XML.
        assertTrue(serverShows("/favorites", xml -> xml.contains("<latitude>" + Double.valueOf(latitude) + "</latitude>")));
        assertTrue(Start.waitFor(() -> latitude.equals(attr(destinations(), indexOf(destinations(), "My parked car"), "latitude"))
                && favoriteList().toString().contains("latitude=" + Double.valueOf(latitude)), 5000));
    }

    @Test
    public void aFavouriteEditedFromTheDestinationsChangesOnTheServerAndInTheList() throws Exception {
        Start.startServer();
        // Seeds a favourite through the server before launch, so it arrives with the first load.
        server("/navigated", "loc_id", "0", "text1", "Alpha", "text2", "Old Street 1", "destlat", "48.2", "destlon", "17.2",
                "icon", "cafe", "do_addfav", "1");
        main = Start.launch();
        assertTrue(Start.waitFor(() -> indexOf(destinations(), "Alpha") != -1, 5000));
        longPress(destinations(), "Alpha");
        click("Edit");
        setText(screen("edit"), R.id.ed_favaddress, "New Street 2");
        click("Continue");
        // The server must show the new address instead of the old one, and the destination row
        // must follow.
        assertTrue(serverShows("/favorites", xml -> xml.contains("New Street 2") && !xml.contains("Old Street 1")));
        assertTrue(Start.waitFor(() -> "New Street 2".equals(attr(destinations(), indexOf(destinations(), "Alpha"), "text2")), 5000));
    }

    @Test
    public void aPickedIconSetsTheEditorsIconAndCountsAsAChange() throws Exception {
        start();
        longPress(destinations(), "Airport");
        click("Edit");
        screen("edit").findViewById(R.id.bt_iconSelect).performClick();
        shadowOf(getMainLooper()).idle();
        GridView icons = grid(R.id.gv_icons);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < icons.getAdapter().getCount(); i++)
            names.add(attr(icons, i, "icon"));
        // The names are the failure message, so a failing check shows what the picker offered.
        assertTrue(names.toString(), names.contains("star") && names.contains("ic_launcher") && names.contains("castle"));
        // Picking castle closes the icon picker and counts as a change.
        icons.performItemClick(null, names.indexOf("castle"), 0);
        shadowOf(getMainLooper()).idle();
        assertNull(main.get().getSupportFragmentManager().findFragmentByTag("icons"));
        assertTrue(((CheckBox) screen("edit").findViewById(R.id.cb_update_implicit)).isChecked());
        click("Continue");
        assertTrue(Start.waitFor(() -> "castle".equals(attr(destinations(), indexOf(destinations(), "Airport"), "icon")), 5000));
    }

    @Test
    public void theFavouritesGridNavigatesOpensDetailsSwapsAndDeletes() throws Exception {
        installNavigation("geo");
        Start.startServer();
        for (String name : new String[] { "Alpha", "Beta" })
            server("/navigated", "loc_id", "0", "text1", name, "destlat", "48.2", "destlon", "17.2", "icon", "cafe", "do_addfav", "1");
        main = Start.launch();
        // Also waits until no favourite still has the star icon.
        assertTrue(Start.waitFor(() -> favoritesShow("Alpha", "Beta") && !favoriteList().toString().contains("star"), 5000));
        View alpha = favorites().getChildAt(1), beta = favorites().getChildAt(2);
        float ax = alpha.getLeft() + 5, ay = alpha.getTop() + 5, bx = beta.getLeft() + 5, by = beta.getTop() + 5;
        // Down and up with no idle in between: the long press never runs and nothing moved, so the
        // grid reports a tap.
        touch(favorites(), MotionEvent.ACTION_DOWN, ax, ay);
        touch(favorites(), MotionEvent.ACTION_UP, ax, ay);
        assertEquals("geo:48.2,17.2", shadowOf(app).getNextStartedActivity().getDataString());

        touch(favorites(), MotionEvent.ACTION_DOWN, ax, ay);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the long press, moving to Beta passes the slop and starts a drag; releasing over
        // Beta swaps the two.
        touch(favorites(), MotionEvent.ACTION_MOVE, bx, by);
        touch(favorites(), MotionEvent.ACTION_UP, bx, by);
        assertTrue(favoritesShow("Beta", "Alpha"));
        assertTrue(serverShows("/favorites", xml -> xml.indexOf("Beta") < xml.indexOf("Alpha")));

        // After the swap the slots hold Beta then Alpha, so the strip is child 3 and ax, ay now
        // press Beta.
        View deleteStrip = favorites().getChildAt(3);
        touch(favorites(), MotionEvent.ACTION_DOWN, ax, ay);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(favorites(), MotionEvent.ACTION_MOVE, ax, ay + 100);
        assertEquals(View.VISIBLE, deleteStrip.getVisibility());
        assertEquals("Delete", ((android.widget.TextView) deleteStrip).getText().toString());
        // The release at y = 1 lands in the strip, which sits at the top unless the adapter puts
        // it at the bottom, so Beta is deleted.
        touch(favorites(), MotionEvent.ACTION_UP, 5, 1);
        assertTrue(favoritesShow("Alpha"));
        assertTrue(serverShows("/favorites", xml -> !xml.contains("Beta")));
    }
}
