/*
 * Checks the app's building blocks on their own, without the screens: the capped recent-first
 * list, the keyword filter and row cap of LimitAdapter, the commit callbacks of MyPagedAdapter,
 * the Entry-to-map round trip, the XML parser with its time windows, the colour binder, and the
 * paged grid's layout and swipe. Each test builds its own rows through item and uses only the app
 * context from AppTest. Private members of MainActivity are reached by reflection, so renaming
 * createItem, createEntry or AttributeBinder breaks those tests only at run time.
 */
package sk.solnodor.navigateto;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

/** The list, filter, parser, binder and grid rules the app rests on, where a fault would hide. */
public class RulesTest extends AppTest {

    /**
     * Builds a row with the id column that the adapters bind and report, and the keywords column
     * that the LimitAdapter filter searches.
     */
    private static HashMap<String, String> item(String id, String keywords) {
        HashMap<String, String> m = new HashMap<String, String>();
        m.put("id", id);
        m.put("keywords", keywords);
        return m;
    }

    @Test
    public void prependMovesAKnownItemToTheFrontAndTheLimitEvictsTheOldest() {
        MyArrayList<HashMap<String, String>> list = new MyArrayList<HashMap<String, String>>();
        list.setLimit(3);
        list.prepend(item("1", ""));
        list.prepend(item("2", ""));
        list.prepend(item("3", ""));
        // An item equal to one already held (same id and keywords here) moves to the front instead
        // of being added twice, so [3, 2, 1] becomes [2, 3, 1] and the size stays at the limit.
        list.prepend(item("2", ""));
        assertEquals("[2, 3, 1]", ids(list));
        // At the limit of 3, a new item pushes out the last and oldest entry, 1.
        list.prepend(item("4", ""));
        assertEquals("[4, 2, 3]", ids(list));
        // Lowering the limit trims the list already held, not just later prepends.
        list.setLimit(1);
        assertEquals("[4]", ids(list));
    }

    /**
     * Renders the ids in iteration order as [a, b]; the separator goes in only once something
     * follows the opening bracket, that is when the length is over 1.
     */
    private static String ids(MyArrayList<HashMap<String, String>> list) {
        StringBuilder sb = new StringBuilder("[");
        for (HashMap<String, String> m : list)
            sb.append(sb.length() > 1 ? ", " : "").append(m.get("id"));
        return sb.append("]").toString();
    }

    @Test
    public void theFilterMatchesTheStartOfAnyKeywordIgnoringCaseAndTheLimitCapsTheRows() throws Exception {
        MyArrayList<HashMap<String, String>> list = new MyArrayList<HashMap<String, String>>();
        list.add(item("1", "castle;Museum"));
        list.add(item("2", "fuel"));
        // amuse contains mus but does not start with it, so it must be filtered out; item 1
        // qualifies only through its second keyword, Museum, which differs in case.
        list.add(item("3", "amuse"));
        LimitAdapter adapter = new LimitAdapter(app, list, R.layout.icon_large, new String[] { "id" },
                new int[] { R.id.dest_name }, "keywords");
        final String[] filtered = { null };
        // Android filtering publishes its results asynchronously, so the callback records the
        // constraint it finished with and waitFor polls up to 5000 ms for it.
        adapter.setFilterCallback(s -> filtered[0] = s.toString());
        adapter.getFilter().filter("mus");
        Start.waitFor(() -> filtered[0] != null, 5000);
        assertEquals("mus", filtered[0]);
        // getItemIdList joins the ids of the visible rows with commas.
        assertEquals("1", adapter.getItemIdList());

        // An empty constraint brings back all three rows; setLimit(2) then caps the visible rows
        // at the first two, and the assertion that follows runs with no wait.
        adapter.getFilter().filter("");
        Start.waitFor(() -> adapter.getCount() == 3, 5000);
        adapter.setLimit(2);
        assertEquals("1,2", adapter.getItemIdList());
    }

    @Test
    public void thePagedAdapterReportsTheOrderOnlyAfterASwapAndTheDeletedId() {
        MyArrayList<HashMap<String, String>> list = new MyArrayList<HashMap<String, String>>();
        for (String id : new String[] { "4", "7", "2" })
            list.add(item(id, ""));
        MyPagedAdapter adapter = new MyPagedAdapter(app, list, R.layout.icon_large, new String[] { "id" },
                new int[] { R.id.dest_name }, null);
        final StringBuilder calls = new StringBuilder();
        adapter.setOnCommit(new MyPagedAdapter.CommitCallback() {
            public void commitSwap(String order) {
                calls.append("order ").append(order).append(';');
            }

            public void commitDelete(String id) {
                calls.append("delete ").append(id).append(';');
            }
        });
        // No swap has happened yet, so this commit must report nothing.
        adapter.commitSwap();
        // Swapping positions 0 and 2 of [4, 7, 2] gives [2, 7, 4], which the next commit reports
        // as 2,7,4.
        adapter.swapItems(0, 2);
        adapter.commitSwap();
        // A second commit with no swap in between stays silent, so an order is reported once per
        // change.
        adapter.commitSwap();
        // Deleting position 1 removes id 7 and reports that id immediately, leaving 2,4.
        adapter.deleteItem(1);
        assertEquals("order 2,7,4;delete 7;", calls.toString());
        assertEquals("2,4", adapter.getItemIdList());
    }

    @Test
    public void anEntryKeepsItsKeywordsColoursAndFlagsThroughCreateItemAndCreateEntry() throws Exception {
        Entry e = new Entry("Castle", "castle", "48.1", "17.1");
        e.setId("5");
        e.setType("2", "1");
        e.isPublic = true;
        // The empty keyword between the doubled separator is dropped, so the item stores
        // castle;museum.
        e.setKeywords("castle;;museum", ";");
        e.setColor(2, "#FF0000");
        e.setBgcolor(3, "#00FF00");
        // createItem and createEntry are private static methods of MainActivity, so they are
        // called by reflection with a null receiver.
        java.lang.reflect.Method createItem = MainActivity.class.getDeclaredMethod("createItem", Entry.class);
        java.lang.reflect.Method createEntry = MainActivity.class.getDeclaredMethod("createEntry", HashMap.class);
        createItem.setAccessible(true);
        createEntry.setAccessible(true);
        HashMap<?, ?> item = (HashMap<?, ?>) createItem.invoke(null, e);
        assertEquals("castle;museum", item.get("keywords"));
        Entry back = (Entry) createEntry.invoke(null, item);
        // The keywords come back as separate values, so any separator can rejoin them.
        assertEquals("castle|museum", back.getKeywords("|"));
        assertEquals("#FF0000", back.getColor(2));
        // Background colours come back with $ in place of #, the prefix the binder reads as a
        // background instead of a text colour.
        assertEquals("$00FF00", back.getBgcolor(3));
        // Text colour 1 was never set and reads back as the default #AFAFAF.
        assertEquals("#AFAFAF", back.getColor(1));
        // The string id and the type strings set on the Entry come back as ints.
        assertEquals(5, back.id);
        assertEquals(2, back.loctype);
        assertEquals(1, back.locsubtype);
        assertEquals(true, back.isPublic);
        // A null entry yields a null item, not an exception.
        assertEquals(null, createItem.invoke(null, (Entry) null));
    }

    /**
     * Feeds the string as UTF-8 bytes to a fresh parser and returns it, so the test can read its
     * entries and timezones lists.
     */
    private static ItemXmlParser parse(String xml) throws Exception {
        ItemXmlParser parser = new ItemXmlParser();
        parser.parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
        return parser;
    }

    @Test
    public void theParserFillsDefaultsKeepsTheZonesAndRefusesWhatItCannotRead() throws Exception {
        ItemXmlParser p = parse("<destinations><items><item id=\"7\" type=\"2\" subtype=\"0\" public=\"0\">"
                + "<text id=\"3\">1 km</text><text>no id</text><text id=\"1\" color=\"#FF0000\">Seven</text>"
                + "<extra>skipped</extra><search>a</search><search>b</search></item></items>"
                + "<timezones><timezone day=\"1\" from=\"22:00\" to=\"2:00\">7 3 x 5</timezone></timezones></destinations>");
        Entry e = p.entries.get(0);
        // Texts are placed by their id attribute: id 1 goes to text[0] and id 3 goes to text[2].
        assertEquals("Seven|1 km", e.text[0] + "|" + e.text[2]);
        // Colour 0 comes from the attribute; the colours and background that were not given take
        // the defaults shown.
        assertEquals("#FF0000 #AFAFAF #3F3F3F $00FFFFFF", e.getColor(0) + " " + e.getColor(1) + " " + e.getColor(2) + " " + e.getBgcolor(2));
        // With no icon or position in the item, star and 48.132155 17.111849 are filled in; the
        // two search elements become the keywords, and the unknown extra element is skipped.
        assertEquals("star 48.132155 17.111849 a;b 2", e.icon + " " + e.latitude + " " + e.longitude + " " + e.getKeywords(";") + " " + e.loctype);
        Timezone z = p.timezones.get(0);
        // Times count in minutes from day 0: day 1 at 22:00 gives 1*1440 + 22*60 = 1760.
        assertEquals(1 * 1440 + 22 * 60, z.tm_from);
        assertEquals(2 * 1440 + 2 * 60, z.tm_to); // a window over midnight runs into the next day
        // Only 7 and 3 are kept; neither x nor the 5 after it is kept.
        assertEquals("[7, 3]", z.idlist.toString());
        // findId returns the position within idlist, or -1 when the id is absent.
        assertEquals(1, z.findId(3));
        assertEquals(-1, z.findId(5));
        assertEquals(z, Timezone.getZone(p.timezones)); // no window matches now: the first is the default

        assertEquals(1, parse("<destinations>\n  <items>\n    <item id=\"1\" type=\"0\" subtype=\"0\" public=\"0\"/>\n"
                + "  </items>\n  <timezones/>\n</destinations>\n").entries.size()); // an indented file
        // An item id that is not a number makes parse throw XmlPullParserException.
        String bad = "<destinations><items><item id=\"x\" type=\"0\" subtype=\"0\" public=\"0\"></item></items>"
                + "<timezones></timezones></destinations>";
        try {
            parse(bad);
            // Reaching this line means the bad file was accepted, so the test fails.
            throw new AssertionError("parsed " + bad);
        } catch (org.xmlpull.v1.XmlPullParserException expected) {
            // the list keeps what it had
        }
    }

    @Test
    public void theBinderTakesSixDigitColoursAsOpaqueAndEightDigitOnesWithTheirAlpha() throws Exception {
        // AttributeBinder is a private nested class of MainActivity, so it is built by reflection
        // through its no-argument constructor.
        java.lang.reflect.Constructor<?> c = Class.forName(MainActivity.class.getName() + "$AttributeBinder")
                .getDeclaredConstructor();
        c.setAccessible(true);
        LimitAdapter.ViewBinder binder = (LimitAdapter.ViewBinder) c.newInstance();
        android.widget.TextView v = new android.widget.TextView(app);
        // A six-digit colour gets full alpha: #FF0000 becomes 0xFFFF0000.
        binder.setViewValue(v, null, "#FF0000");
        assertEquals(0xFFFF0000, v.getCurrentTextColor());
        // Eight digits keep their own alpha byte, here 0x80.
        binder.setViewValue(v, null, "#80FF0000");
        assertEquals(0x80FF0000, v.getCurrentTextColor());
        // A $ prefix sets a ColorDrawable background instead of the text colour.
        binder.setViewValue(v, null, "$FF00FF00");
        assertEquals(0xFF00FF00, ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor());
    }

    @Test
    public void theGridFillsPageAfterPageAndASidewaysSwipeMovesOnePage() {
        MyArrayList<HashMap<String, String>> list = new MyArrayList<HashMap<String, String>>();
        for (int i = 0; i < 12; i++)
            list.add(item(Integer.toString(i), ""));
        PagedDragDropGrid grid = new PagedDragDropGrid(app, null);
        grid.setAdapter(new MyPagedAdapter(app, list, R.layout.icon_large, new String[] { "id" },
                new int[] { R.id.dest_name }, null));
        // The first page is the run of children whose left edge lies inside the width; it must
        // hold more than one item but not all 12, and its last child must end within the height.
        int w = 200, h = 300;
        layOut(grid, w, h);
        int perPage = 0;
        while (grid.getChildAt(perPage).getLeft() < w)
            perPage++;
        assertEquals(true, perPage > 1 && perPage < 12);
        assertEquals(true, grid.getChildAt(perPage - 1).getBottom() <= h);
        // On the first page there is nothing to scroll back to.
        assertEquals(false, grid.canScrollHorizontally(-1));

        // A drag from near the right edge to near the left, followed by a release, moves exactly
        // one page: the first child of page two lands at 0 and child 0 lands at -w.
        touch(grid, android.view.MotionEvent.ACTION_DOWN, w - 5, h - 5);
        touch(grid, android.view.MotionEvent.ACTION_MOVE, 5, h - 5);
        touch(grid, android.view.MotionEvent.ACTION_UP, 5, h - 5);
        // Layout runs again so that the child bounds reflect the new page.
        layOut(grid, w, h);
        assertEquals(0, grid.getChildAt(perPage).getLeft());
        assertEquals(-w, grid.getChildAt(0).getLeft());
        assertEquals(true, grid.canScrollHorizontally(-1));
    }

    /**
     * Measures with exact specs and lays out at the origin, as a parent would, so child bounds can
     * be read without a window.
     */
    private static void layOut(PagedDragDropGrid grid, int w, int h) {
        grid.measure(android.view.View.MeasureSpec.makeMeasureSpec(w, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(h, android.view.View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, w, h);
    }
}
