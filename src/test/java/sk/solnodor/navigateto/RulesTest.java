package sk.solnodor.navigateto;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;

/** The rules the jobs rest on, where a fault would hide. */
public class RulesTest extends AppTest {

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
        list.prepend(item("2", ""));
        assertEquals("[2, 3, 1]", ids(list));
        list.prepend(item("4", ""));
        assertEquals("[4, 2, 3]", ids(list));
        list.setLimit(1);
        assertEquals("[4]", ids(list));
    }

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
        list.add(item("3", "amuse"));
        LimitAdapter adapter = new LimitAdapter(app, list, R.layout.icon_large, new String[] { "id" },
                new int[] { R.id.dest_name }, "keywords");
        final String[] filtered = { null };
        adapter.setFilterCallback(s -> filtered[0] = s.toString());
        adapter.getFilter().filter("mus");
        Start.waitFor(() -> filtered[0] != null, 5000);
        assertEquals("mus", filtered[0]);
        assertEquals("1", adapter.getItemIdList());

        adapter.getFilter().filter("");
        Start.waitFor(() -> adapter.getCount() == 3, 5000);
        adapter.setLimit(2);
        assertEquals("1,2", adapter.getItemIdList());
    }
}
