package sk.solnodor.navigateto;

import android.view.View;

/**
 * The grid calls these methods to read and change the external data model.
 */
public interface PagedDragDropGridAdapter {
    
    /**
     * AUTOMATIC is the -1 returned by rowCount and columnCount. TOP and BOTTOM are the values for
     * deleteDropZoneLocation.
     */
    public final static int AUTOMATIC=-1;
    public final static int TOP=1;
    public final static int BOTTOM=2;

    /**
     * The adapter is merely a helper class to handle external data model manipulation
     */

    public int itemCount();          // no of items in our GridView data we want to display
    public View view(int itemIndex); // give me an inflated view of an item
    public int rowCount();           // GridView rows
    public int columnCount();        // GridView columns

    public void printLayout();       // for debugging

    /**
     * we will first update the swapped items, then
     * we will call commit and update the data set
     */
    void swapItems(int itemIndexA, int itemIndexB);

    /**
     * Stores the new order after one or more swaps
     */
    public void commitSwap();

    /**
     * Which area will be considered deletion zone?
     */
    public int deleteDropZoneLocation();
    
    /**
     * Removes the item at the given index
     */
    void deleteItem(int itemIndex);
}
