/*
 * Lays the adapter's item views out in cells sized to the largest item, with pages placed side by
 * side so that only the current page falls inside the view, and a delete strip as the last child
 * at the top or bottom edge. The grid takes every touch for itself and turns it into a tap, a long
 * click, a page swipe or a drag. A posted runnable marks the long press, and a move past the touch
 * slop after it starts a drag. On release the grid deletes, swaps or does nothing, then the
 * adapter commits and the children are rebuilt. notifyDataSetChanged has to run after any adapter
 * change, because it is what recreates the children.
 */
package sk.solnodor.navigateto;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Shows the adapter's items in a grid, page after page; a sideways swipe moves one page. A long
 * press released in place is a long click; moved after the long press, the item is dragged and
 * dropped on another item (swap) or on the delete strip (delete).
 */
public class PagedDragDropGrid extends ViewGroup {

    private PagedDragDropGridAdapter adapter;
    private AdapterView.OnItemClickListener clickListener;
    private AdapterView.OnItemLongClickListener longClickListener;
    /**
     * Always the last child, which is why itemCount subtracts one; hidden except while an item is
     * dragged.
     */
    private final TextView deleteZone;
    private final int touchSlop;
    private int columns = 1;
    private int rows = 1;
    private int cellWidth = 1;
    private int cellHeight = 1;
    private int currentPage = 0;

    /**
     * Gesture state, reset on each ACTION_DOWN; touchedItem is -1 when the press started outside
     * every item.
     */
    private float downX, downY;
    private int touchedItem = -1;
    private boolean longPressed = false;
    private boolean dragging = false;
    private boolean moved = false;

    /**
     * Runs only if the finger stays within the touch slop for the long-press timeout; it also
     * stops the parent, such as a pager, from taking the later moves.
     */
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            longPressed = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    };

    public PagedDragDropGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        deleteZone = new TextView(context);
        deleteZone.setText("Delete");
        deleteZone.setGravity(Gravity.CENTER);
        deleteZone.setTextColor(Color.WHITE);
        deleteZone.setBackgroundColor(0xffc62828);
        deleteZone.setVisibility(View.GONE);
    }

    public void setAdapter(PagedDragDropGridAdapter adapter) {
        this.adapter = adapter;
        notifyDataSetChanged();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Removes and re-adds every item view, then the strip, and pulls currentPage back when pages
     * disappeared: with currentPage 2 and one page left, it becomes 0.
     */
    public void notifyDataSetChanged() {
        removeAllViews();
        if (adapter != null)
            for (int i = 0; i < adapter.itemCount(); i++)
                addView(adapter.view(i));
        addView(deleteZone);
        currentPage = Math.min(currentPage, Math.max(0, pageCount() - 1));
        requestLayout();
    }

    private int itemCount() {
        return getChildCount() - 1;
    }

    /**
     * Rounds up: 7 items at 3 columns by 2 rows make (7 + 5) / 6 = 2 pages.
     */
    private int pageCount() {
        int perPage = columns * rows;
        return (itemCount() + perPage - 1) / perPage;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Cells start at 1 pixel so the divisions below never divide by zero, then grow to the
        // widest and tallest child.
        cellWidth = 1;
        cellHeight = 1;
        for (int i = 0; i < itemCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            cellWidth = Math.max(cellWidth, child.getMeasuredWidth());
            cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
        }
        int c = adapter == null ? PagedDragDropGridAdapter.AUTOMATIC : adapter.columnCount();
        int r = adapter == null ? PagedDragDropGridAdapter.AUTOMATIC : adapter.rowCount();
        int zoneHeight = Math.max(cellHeight / 2, 1);
        // In automatic mode a 1080-pixel width with 300-pixel cells gives 3 columns; rows fill the
        // height left after the strip, which is half a cell high.
        columns = c == PagedDragDropGridAdapter.AUTOMATIC ? Math.max(1, width / cellWidth) : c;
        rows = r == PagedDragDropGridAdapter.AUTOMATIC ? Math.max(1, (height - zoneHeight) / cellHeight) : r;
        deleteZone.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(zoneHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int perPage = columns * rows;
        boolean zoneAtBottom = adapter != null && adapter.deleteDropZoneLocation() == PagedDragDropGridAdapter.BOTTOM;
        int zoneTop = zoneAtBottom ? b - t - deleteZone.getMeasuredHeight() : 0;
        deleteZone.layout(0, zoneTop, width, zoneTop + deleteZone.getMeasuredHeight());
        // the items stay clear of the delete strip
        int top = zoneAtBottom ? 0 : deleteZone.getMeasuredHeight();
        for (int i = 0; i < itemCount(); i++) {
            View child = getChildAt(i);
            int pos = i % perPage;
            // Each page sits one view width further right, shifted left by the current page: with
            // 6 per page and 3 columns on page 1, item 7 has pos 1 and x = cellWidth, while item 0
            // lies one width to the left, off screen.
            int x = (i / perPage - currentPage) * width + (pos % columns) * cellWidth;
            int y = top + (pos / columns) * cellHeight;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    /**
     * Hit-tests against layout bounds, which ignore the drag translation; the dragged item itself
     * is skipped so that a drop finds the item beneath it.
     */
    private int itemAt(float x, float y) {
        for (int i = 0; i < itemCount(); i++) {
            View child = getChildAt(i);
            if (i != touchedItem || !dragging)
                if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
                    return i;
        }
        return -1;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Lets a parent ask whether a swipe could still change pages here.
        return direction > 0 ? currentPage < pageCount() - 1 : currentPage > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every event keeps the item views from handling touches; onTouchEvent reports
        // clicks to the listeners instead, with a null parent.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Offsets from the press point; on ACTION_DOWN they are computed before downX and downY
        // are reset and go unused.
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = ev.getX();
            downY = ev.getY();
            touchedItem = itemAt(downX, downY);
            longPressed = dragging = moved = false;
            if (touchedItem != -1)
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            return true;
        case MotionEvent.ACTION_MOVE:
            // A move past the slop cancels a pending long press; if the long press has already
            // run, the same move starts the drag and shows the strip.
            if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                moved = true;
                removeCallbacks(longPress);
                if (longPressed && !dragging) {
                    dragging = true;
                    deleteZone.setVisibility(View.VISIBLE);
                }
            }
            if (dragging) {
                View item = getChildAt(touchedItem);
                item.setTranslationX(dx);
                item.setTranslationY(dy);
            }
            return true;
        case MotionEvent.ACTION_UP:
            removeCallbacks(longPress);
            // Release outcomes in order: drop a drag, report a long click, turn a mostly
            // horizontal move into a page change, or report a tap only when nothing moved.
            if (dragging)
                drop(ev.getX(), ev.getY());
            else if (longPressed && touchedItem != -1 && longClickListener != null)
                longClickListener.onItemLongClick(null, getChildAt(touchedItem), touchedItem, touchedItem);
            else if (moved && Math.abs(dx) > Math.abs(dy)) {
                // A leftward swipe (negative dx) goes to the next page, clamped between the first
                // and last page.
                currentPage = Math.max(0, Math.min(pageCount() - 1, currentPage + (dx < 0 ? 1 : -1)));
                requestLayout();
            } else if (!moved && touchedItem != -1 && clickListener != null)
                clickListener.onItemClick(null, getChildAt(touchedItem), touchedItem, touchedItem);
            touchedItem = -1;
            return true;
        case MotionEvent.ACTION_CANCEL:
            removeCallbacks(longPress);
            // An interrupted drag hides the strip and rebuilds the children without calling the
            // adapter's delete or swap.
            if (dragging) {
                dragging = false;
                deleteZone.setVisibility(View.GONE);
                notifyDataSetChanged();
            }
            touchedItem = -1;
            return true;
        }
        return true;
    }

    private void drop(float x, float y) {
        int from = touchedItem;
        int to = itemAt(x, y);
        dragging = false;
        deleteZone.setVisibility(View.GONE);
        // Only the vertical position is checked, since the strip spans the full width; outside it,
        // a release over another item swaps, and over empty space nothing changes.
        if (y >= deleteZone.getTop() && y < deleteZone.getBottom())
            adapter.deleteItem(from);
        else if (to != -1)
            adapter.swapItems(from, to);
        // commitSwap runs after every drop, whatever the outcome, before the rebuild.
        adapter.commitSwap();
        notifyDataSetChanged();
    }
}
