/*
 * Bridges list-adapter row data to a paged drag-and-drop grid. The grid reads items through this
 * adapter, and swapItems reorders rows in place. commitSwap later reports the new order once,
 * while deleteItem reports and removes the row at once. A callback set with setOnCommit receives
 * either the comma-joined order or the deleted item's id attribute.
 */
package sk.solnodor.navigateto;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MyPagedAdapter extends LimitAdapter implements PagedDragDropGridAdapter {
    
    public interface CommitCallback {
        public void commitSwap(String order);
        public void commitDelete(String toDelete);
    };
    
    private CommitCallback commitCallback=null;
    /**
     * Any swap sets this, and only commitSwap clears it, so a commit with no swap since the last
     * one sends nothing.
     */
    private boolean dirtyList =false;
    

    public MyPagedAdapter(Context context,
            List<? extends Map<String, ?>> data, int resource, String[] from,
            int[] to, String searchKey) {
        super(context, data, resource, from, to, searchKey);
    }
    
    public void setOnCommit(CommitCallback cc) {
        commitCallback=cc;
    }

    @Override
    public int itemCount() {
        return super.getCount();
    }

    @Override
    public View view(int index) {
        return super.getView(index, null, null);
    }

    @Override
    public int rowCount() {
        return PagedDragDropGridAdapter.AUTOMATIC;
    }

    @Override
    public int columnCount() {
        return PagedDragDropGridAdapter.AUTOMATIC;
    }

    @Override
    public void printLayout () {
    }
    
    @Override
    public void swapItems(int itemIndexA, int itemIndexB) {
        dirtyList = true;
        Collections.swap(mData, itemIndexA, itemIndexB);
    }

    @Override
    public void commitSwap() {
        if (dirtyList) {
            if (commitCallback!=null)
                commitCallback.commitSwap(getOrderList());
            dirtyList=false;
        }
    }

    @Override
    public void deleteItem(int itemIndex) {
        // The id is read before the row is removed, because afterwards the same index would point
        // at the following row.
        if (commitCallback!=null)
            commitCallback.commitDelete(super.getItemAttr(itemIndex, "id"));
        mData.remove(itemIndex);
    }

    @Override
    public int deleteDropZoneLocation() {
        // top of the screen
        return PagedDragDropGridAdapter.TOP;
    }
    
    /**
     * Joins the item ids with commas and no spaces, so ids 4, 7 and 2 give "4,7,2"; an empty id
     * list gives an empty string.
     */
    private String getOrderList() {
        StringBuilder ol=new StringBuilder();
        Boolean first=true;
        for(String s:super.getItemIdArrayList()) {
            if (!first)
                ol.append(',');
            first=false;
            ol.append(s);
        }
        return ol.toString();
    }

}
