/*
 * Startup tests built on Start.launch and the helpers of AppTest. The first shows a cached
 * destinations file with no server running. The next two start NavServer and seed it over HTTP
 * before launch. The last feeds MainActivity a reply message directly.
 */
package sk.solnodor.navigateto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class StartupTest extends AppTest {

    @Test
    public void startShowsThreeTabsAndTheCachedDestinations() throws Exception {
        String xml = "<destinations><items>"
                + "<item id=\"3\" type=\"0\" subtype=\"0\" public=\"1\"><text id=\"1\">Cached One</text>"
                + "<text id=\"3\">9 km</text><icon>star</icon><latitude>48.1</latitude><longitude>17.1</longitude></item>"
                + "<item id=\"4\" type=\"0\" subtype=\"0\" public=\"1\"><text id=\"1\">Cached Two</text>"
                + "<text id=\"3\">7 km</text><icon>star</icon><latitude>48.2</latitude><longitude>17.2</longitude></item>"
                + "</items><timezones></timezones></destinations>";
        // The cache is written under the files dir, with the name from R.string.file_destinations,
        // before launch; no server runs in this test, so the two items can only come from this
        // file.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), app.getString(R.string.file_destinations)))) {
            out.write(xml.getBytes("UTF-8"));
        }
        main = Start.launch();

        ViewPager pager = (ViewPager) main.get().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, destinations().getAdapter().getCount());
        assertEquals("Cached One", attr(destinations(), 0, "name"));
        assertEquals("Cached Two", attr(destinations(), 1, "name"));
        // The cached "9 km" is expected to be blanked: text3 of the first item reads empty, though
        // the file carries a distance.
        assertEquals("", attr(destinations(), 0, "text3"));
    }

    @Test
    public void startShowsTheServersFavouritesAndDestinationsNearestFirstWithDownloadedIcons() throws Exception {
        Start.startServer();
        // Recorded before launch: with do_addfav=1 NavServer stores Grandma as a new favourite,
        // which the activity is expected to show as the second favourites child.
        server("/navigated", "loc_id", "0", "text1", "Grandma", "destlat", "48.2", "destlon", "17.2",
                "icon", "cafe", "do_addfav", "1");
        main = Start.launch();
        // Favourites, destinations and the castle's icon arrive separately, so all three are
        // awaited together, for up to 10 s.
        assertTrue(Start.waitFor(() -> favorites().getChildCount() == 3
                && indexOf(destinations(), "Bratislava Castle") != -1
                && "castle".equals(attr(destinations(), indexOf(destinations(), "Bratislava Castle"), "icon")), 10000));
        assertTrue(Start.texts(favorites().getChildAt(1)).contains("Grandma"));

        assertEquals(9, destinations().getAdapter().getCount());
        double last = 0;
        // Distances are parsed from text3, "2.1 km" giving 2.1, and must never decrease; NavServer
        // formats them with Locale.US, so the decimal point parses.
        for (int i = 0; i < 9; i++) {
            double km = Double.parseDouble(attr(destinations(), i, "text3").replace(" km", ""));
            assertTrue(km >= last);
            last = km;
        }
        int castle = indexOf(destinations(), "Bratislava Castle");
        assertEquals("castle", attr(destinations(), castle, "icon"));
        assertTrue(new File(app.getCacheDir(), "castle.png").length() > 0);
        ImageView icon = (ImageView) destinations().getAdapter().getView(castle, null, destinations())
                .findViewById(R.id.dest_icon);
        // -1 means the drawable was not made from a resource id, so it came from the downloaded
        // castle.png rather than a bundled icon.
        assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theServersTimezonePutsTheMostNavigatedPlaceFirst() throws Exception {
        Start.startServer();
        // Two logged navigations to id 7 make it the top id in NavServer's timezones, so Airport
        // must lead the list whatever its distance.
        for (int i = 0; i < 2; i++)
            server("/navigated", "loc_id", "7", "text1", "Airport", "destlat", "48.170167", "destlon", "17.212667",
                    "do_nav", "1", "do_priv", "0");
        main = Start.launch();
        assertTrue(Start.waitFor(() -> destinations().getAdapter().getCount() == 8, 10000));
        assertEquals("Airport", attr(destinations(), 0, "name"));
    }

    @Test
    public void aStaleTimestampedReplyIsDropped() throws Exception {
        start();
        // Finds, by reflection, the key of the timestamped slot whose source ends with
        // destinations.xml; it stays -1 if none matches.
        SparseArray<?> slots = (SparseArray<?>) field(main.get(), "getFileParams");
        int destinationsSlot = -1;
        for (int i = 0; i < slots.size(); i++)
            if (((String) field(slots.valueAt(i), "xmlSource")).endsWith("destinations.xml")
                    && (Boolean) field(slots.valueAt(i), "timestamping"))
                destinationsSlot = slots.keyAt(i);
        type("castle");
        assertTrue(Start.waitFor(() -> destinations().getAdapter().getCount() == 1, 5000));

        // A reply for that slot with arg2 1 is sent as if from the service; the one-item filtered
        // list must stay as it is.
        fromService(Message.obtain(null, MainService.FN_HTTP_GETFILE, destinationsSlot, 1));
        assertEquals(1, destinations().getAdapter().getCount());
        assertNotEquals(-1, indexOf(destinations(), "Bratislava Castle"));
    }
}
