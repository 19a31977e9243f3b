/*
 * Adapts a list of string-keyed maps to row views, binding each key in from to the view id at the
 * same index in to, and caps the visible count at limit. Filtering reads the full list set by the
 * constructor or setData and writes the matching rows into the shown list. It then notifies this
 * adapter's observers and, if one is set, the PagedDragDropGrid, which rebuilds its children from
 * the adapter. An optional ViewBinder can take over binding per view, and an optional
 * FilterCallback learns when a filter result has been published.
 */
package sk.solnodor.navigateto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Binds a list of maps like a SimpleAdapter, shows at most limit rows (0 means all) and filters
 * rows by the words of their searchKey value.
 */
public class LimitAdapter extends BaseAdapter implements Filterable {

    /**
     * Returning true means the binder has set the view itself; false lets getView fall back to
     * setting the text on a TextView.
     */
    public interface ViewBinder {
        boolean setViewValue(View view, Object data, String text);
    }

    public interface FilterCallback {
        void onFiltered(CharSequence constraint);
    }

    /**
     * The rows shown now, either the full list or the last filter result; getCount, getItem and
     * getView all read this one.
     */
    protected List<? extends Map<String, ?>> mData;
    /**
     * The unfiltered list that every filter pass starts from, so narrowing and then widening the
     * search brings dropped rows back.
     */
    private List<? extends Map<String, ?>> mOriginal;
    private final LayoutInflater inflater;
    private final int resource;
    private final String[] from;
    private final int[] to;
    private final String searchKey;
    private int limit = 0;
    private ViewBinder viewBinder;
    private FilterCallback filterCallback;
    private PagedDragDropGrid parentView;
    private Filter filter; // one object, so that a new filter() call drops the pending one

    public LimitAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
            String[] from, int[] to, String searchKey) {
        this.mData = data;
        this.mOriginal = data;
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.from = from;
        this.to = to;
        this.searchKey = searchKey;
    }

    public void setViewBinder(ViewBinder binder) {
        viewBinder = binder;
    }

    public void setFilterCallback(FilterCallback callback) {
        filterCallback = callback;
    }

    public void setParentView(PagedDragDropGrid grid) {
        parentView = grid;
    }

    public void setLimit(int n) {
        limit = n;
        notifyDataSetChanged();
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Replaces both lists, so a previous filter result is dropped until the next filter call.
     */
    public void setData(List<? extends Map<String, ?>> list) {
        mData = list;
        mOriginal = list;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (parentView != null)
            parentView.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With limit 8, twelve rows count as 8 and five rows as 5; a limit of 0 or below leaves
        // the full size.
        int n = mData.size();
        return (limit > 0 && n > limit) ? limit : n;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getItemAttr(int index, String key) {
        Object value = mData.get(index).get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Reads the id value only of rows within the limit, so rows hidden beyond it are left out.
     */
    public ArrayList<String> getItemIdArrayList() {
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < getCount(); i++)
            ids.add(getItemAttr(i, "id"));
        return ids;
    }

    public String getItemIdList() {
        StringBuilder sb = new StringBuilder();
        for (String id : getItemIdArrayList()) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(id);
        }
        return sb.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused and each bound field is overwritten below; a pair whose view
        // id is missing from the layout is skipped, and a null value binds as an empty string.
        View v = convertView != null ? convertView : inflater.inflate(resource, parent, false);
        Map<String, ?> row = mData.get(position);
        for (int k = 0; k < to.length; k++) {
            View target = v.findViewById(to[k]);
            if (target == null)
                continue;
            Object data = row.get(from[k]);
            String text = data == null ? "" : data.toString();
            if ((viewBinder == null || !viewBinder.setViewValue(target, data, text))
                    && target instanceof TextView)
                ((TextView) target).setText(text);
        }
        return v;
    }

    @Override
    public Filter getFilter() {
        if (filter != null)
            return filter;
        return filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Map<String, ?>> passed = new ArrayList<Map<String, ?>>();
                String text = constraint == null ? "" : constraint.toString().toLowerCase();
                // Filter runs this on a worker thread, so it iterates over a copy of the full list
                // rather than the list itself.
                for (Map<String, ?> row : new ArrayList<Map<String, ?>>(mOriginal)) {
                    // A null searchKey or an empty query lets every row through; the query is
                    // lower-cased once here, and each word is lower-cased in matches.
                    if (searchKey == null || text.length() == 0 || matches(row.get(searchKey), text))
                        passed.add(row);
                }
                FilterResults results = new FilterResults();
                results.values = passed;
                results.count = passed.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering; the callback gets an empty string in
                // place of a null constraint.
                mData = (List<Map<String, ?>>) results.values;
                notifyDataSetChanged();
                if (filterCallback != null)
                    filterCallback.onFiltered(constraint == null ? "" : constraint);
            }
        };
    }

    /**
     * Splits the row's value at semicolons and accepts it when any word starts with the query: for
     * Cafe;coffee, cof matches the second word, while fee matches neither.
     */
    private static boolean matches(Object words, String text) {
        if (words == null)
            return false;
        for (String word : words.toString().split(";"))
            if (word.toLowerCase().startsWith(text))
                return true;
        return false;
    }
}
