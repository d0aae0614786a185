/*
 * Draws the wheel by filling an off-screen LinearLayout with a few adapter views and drawing it
 * shifted by the current item and a pixel offset. WheelScroller drives the motion through
 * scrollListener: onScrollBy feeds doScroll, onScrollFinished calls justify to glide onto a row,
 * and onScrollStopped resets the offset and reports the net change. currentItem and
 * scrollingOffset are the shared state that onDraw, touch handling and setCurrentItem all read.
 */
package com.valdatia.basic.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel: the item in the middle row is the current item. The items come from a
 * WheelAdapter; a drag or fling turns the wheel and it settles on the nearest item, a tap on
 * another row turns it to that row. The wheel does not wrap around.
 *
 * Changing listeners hear every change of the current item, also from setCurrentItem. Changed
 * listeners hear only a turn by the user, once the wheel has settled on another item.
 */
public class WheelView extends View
{
    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;
    private static final int SHADE_COLOR = 0xE0000000;
    private static final int CENTER_COLOR = 0x30FFFFFF;
    private static final int FRAME_COLOR = Color.rgb(255, 150, 23);

    private WheelAdapter viewAdapter;
    private int currentItem = 0;
    private final int visibleItems = DEFAULT_VISIBLE_ITEMS;

    /** Pixels the items are moved off the rest position, positive is down. */
    private int scrollingOffset;
    /**
     * Set from the start of a scroll until the scroller reports it stopped. An ACTION_UP while it
     * is set is not treated as a tap.
     */
    private boolean scrolling;
    /**
     * The row at the start of the current scroll, compared at the stop to decide whether changed
     * listeners are told.
     */
    private int scrollStartItem;

    private final WheelScroller scroller;
    private final LinearLayout itemsLayout;
    private final List<View> recycledViews = new ArrayList<View>();

    private final List<WheelChangedListener> changingListeners = new ArrayList<WheelChangedListener>();
    private final List<WheelChangedListener> changedListeners = new ArrayList<WheelChangedListener>();

    private final Paint centerPaint = new Paint();
    private final Paint framePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private int shadeHeight = -1;

    /**
     * Data changes only ask for a redraw. That is enough because onDraw asks the adapter for every
     * visible row again.
     */
    private final DataSetObserver dataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            invalidate();
        }

        @Override
        public void onInvalidated()
        {
            invalidate();
        }
    };

    private final WheelScroller.ScrollListener scrollListener = new WheelScroller.ScrollListener()
    {
        @Override
        public void onScrollStarted()
        {
            scrolling = true;
            scrollStartItem = currentItem;
        }

        @Override
        public void onScrollBy(int dy)
        {
            doScroll(dy);
        }

        @Override
        public void onScrollFinished()
        {
            justify();
        }

        @Override
        public void onScrollStopped()
        {
            scrolling = false;
            // Any offset left at the stop is dropped, so the wheel always comes to rest exactly on
            // a row.
            scrollingOffset = 0;
            invalidate();
            if (scrollStartItem != currentItem)
            {
                // Only the net change is reported: a scroll from row 2 to 5 and back to 2 tells
                // nobody, while 2 to 4 reports (2, 4) once.
                for (WheelChangedListener l : new ArrayList<WheelChangedListener>(changedListeners))
                    l.onChanged(WheelView.this, scrollStartItem, currentItem);
            }
        }
    };

    public WheelView(Context context)
    {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // scrollListener is a field initialiser, so it is already set when the constructor body
        // passes it to the scroller.
        scroller = new WheelScroller(context, scrollListener);
        // itemsLayout is never added to the view tree. buildItems measures and lays it out by
        // hand, and onDraw draws it.
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);

        centerPaint.setColor(CENTER_COLOR);
        centerPaint.setStyle(Paint.Style.FILL);
        framePaint.setColor(FRAME_COLOR);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setStyle(Paint.Style.FILL);
    }

    //***** ADAPTER AND ITEMS

    public void setViewAdapter(WheelAdapter adapter)
    {
        if (viewAdapter != null)
            viewAdapter.unregisterDataSetObserver(dataObserver);
        viewAdapter = adapter;
        if (viewAdapter != null)
            viewAdapter.registerDataSetObserver(dataObserver);

        // Stopping the scroller and zeroing the offset keeps a half-finished turn over the old
        // items from carrying over.
        scroller.stop();
        scrollingOffset = 0;
        recycledViews.clear();
        itemsLayout.removeAllViews();
        int count = getItemsCount();
        // Clamps into the new range: a wheel on row 12 given 3 items moves to row 2, and an empty
        // adapter leaves it at 0. This clamp does not notify the changing listeners.
        if (currentItem >= count)
            currentItem = Math.max(0, count - 1);
        requestLayout();
        invalidate();
    }

    private int getItemsCount()
    {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    public int getCurrentItem()
    {
        return currentItem;
    }

    /**
     * Indexes outside the adapter are clamped to the first or last item.
     */
    public void setCurrentItem(int index)
    {
        int count = getItemsCount();
        if (count == 0)
            return;
        // Example with 5 items: 9 becomes 4 and -2 becomes 0.
        index = Math.max(0, Math.min(index, count - 1));
        scrollingOffset = 0;
        if (index != currentItem)
            changeCurrentItem(index);
        invalidate();
    }

    private void changeCurrentItem(int index)
    {
        int old = currentItem;
        currentItem = index;
        // Listeners run over a copy, so one can remove itself inside onChanged without a
        // ConcurrentModificationException.
        for (WheelChangedListener l : new ArrayList<WheelChangedListener>(changingListeners))
            l.onChanged(this, old, index);
    }

    //***** LISTENERS

    public void addChangingListener(WheelChangedListener listener)
    {
        changingListeners.add(listener);
    }

    public void removeChangingListener(WheelChangedListener listener)
    {
        changingListeners.remove(listener);
    }

    public void addChangedListener(WheelChangedListener listener)
    {
        changedListeners.add(listener);
    }

    //***** SCROLLING

    private int getItemHeight()
    {
        int inner = getHeight() - getPaddingTop() - getPaddingBottom();
        if (inner > 0)
            return inner / visibleItems;
        // Before layout the height is 0, so a 40dp row is used instead, the same size onMeasure
        // asks for.
        return (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
    }

    /**
     * Moves the items by dy pixels. Every whole item height moves the current item by one; at the
     * first and last item the wheel stops.
     */
    void doScroll(int dy)
    {
        int count = getItemsCount();
        int itemHeight = getItemHeight();
        if (count == 0 || itemHeight <= 0)
            return;

        scrollingOffset += dy;
        // Example with 80px rows on row 3: dy 170 gives offset 170, steps 2, row 1 and rest 10. dy
        // -170 gives steps -2, row 5 and rest -10, because integer division truncates toward zero
        // and the rest keeps the sign.
        int steps = scrollingOffset / itemHeight;
        int pos = currentItem - steps;
        int rest = scrollingOffset - steps * itemHeight;

        // Past the first row the wheel stops on row 0 with no rest. On row 0 itself a positive
        // rest would show blank space above the first item, so it is dropped too; the last row is
        // handled the same way for a negative rest.
        if (pos < 0)
        {
            pos = 0;
            rest = 0;
        }
        else if (pos == 0 && rest > 0)
        {
            rest = 0;
        }
        if (pos > count - 1)
        {
            pos = count - 1;
            rest = 0;
        }
        else if (pos == count - 1 && rest < 0)
        {
            rest = 0;
        }

        // Only the part smaller than one row stays in scrollingOffset; whole rows have already
        // become the new current item.
        scrollingOffset = rest;
        if (pos != currentItem)
            changeCurrentItem(pos);
        invalidate();
    }

    /**
     * Turns the wheel to the nearest item after a drag or fling.
     */
    void justify()
    {
        int itemHeight = getItemHeight();
        if (itemHeight <= 0 || scrollingOffset == 0)
            return;
        int dy = scrollingOffset;
        // Past half a row the target is the neighbouring row: with 80px rows, an offset of 50
        // gives dy -30 and -50 gives dy 30, while 30 gives dy 30 back to the current row. At the
        // first or last row the current row is always the target.
        if (scrollingOffset > itemHeight / 2 && currentItem > 0)
            dy = scrollingOffset - itemHeight;
        else if (scrollingOffset < -itemHeight / 2 && currentItem < getItemsCount() - 1)
            dy = scrollingOffset + itemHeight;
        scroller.smoothScrollBy(dy, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled() || getItemsCount() == 0)
            return false;

        // Asks the parent not to intercept, so a vertical drag inside a scrolling container turns
        // the wheel instead of the container.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);

        // Read before the event reaches the scroller, whose callbacks set and clear scrolling.
        boolean tap = event.getAction() == MotionEvent.ACTION_UP && !scrolling;
        scroller.onTouchEvent(event);

        if (tap)
        {
            int itemHeight = getItemHeight();
            int center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
            int distance = (int) event.getY() - center;
            // Rounds the distance from the centre to the nearest row: with 80px rows, 130px below
            // gives (130 + 40) / 80 = 2, 30px gives 0, and 130px above gives -2.
            int rows = (distance + (distance > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
            int target = currentItem + rows;
            // Taps on the middle row, or on blank rows beyond either end, do nothing.
            if (rows != 0 && target >= 0 && target < getItemsCount())
                scroller.smoothScrollBy(rows * itemHeight, 0);
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        scroller.stop();
    }

    //***** LAYOUT

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int itemHeight = (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
        // The width is the larger of two row heights and the current item's width plus half a row.
        // At density 2 that is at least 160px, and the height is 5 * 80 = 400px plus padding.
        int width = 2 * itemHeight;
        if (getItemsCount() > 0)
        {
            View sample = viewAdapter.getItemView(currentItem, null, itemsLayout);
            sample.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            width = Math.max(width, sample.getMeasuredWidth() + itemHeight / 2);
        }
        width += getPaddingLeft() + getPaddingRight();
        int height = visibleItems * itemHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        shadeHeight = -1;
    }

    /**
     * Fills the hidden layout with the rows first..last, reusing the views of the last pass.
     */
    private void buildItems(int first, int last, int width, int itemHeight)
    {
        // Children are pushed last-first and popped from the end below, so each row tends to get
        // back the view it had on the previous draw.
        for (int i = itemsLayout.getChildCount() - 1; i >= 0; i--)
            recycledViews.add(itemsLayout.getChildAt(i));
        itemsLayout.removeAllViews();

        int count = getItemsCount();
        for (int i = first; i <= last; i++)
        {
            View convertView = recycledViews.isEmpty() ? null : recycledViews.remove(recycledViews.size() - 1);
            View item = (i >= 0 && i < count)
                    ? viewAdapter.getItemView(i, convertView, itemsLayout)
                    : viewAdapter.getEmptyItemView(convertView, itemsLayout);
            if (item.getParent() instanceof ViewGroup)
                ((ViewGroup) item.getParent()).removeView(item);
            itemsLayout.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        }

        int height = itemHeight * (last - first + 1);
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        itemsLayout.layout(0, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        int itemHeight = getItemHeight();
        int centerY = top + (bottom - top) / 2;
        if (right <= left || bottom <= top || itemHeight <= 0)
            return;

        if (getItemsCount() > 0)
        {
            // With 5 visible rows half is 3, so 7 rows are built: one beyond each edge, so that
            // rows pushed in by scrollingOffset already exist.
            int half = visibleItems / 2 + 1;
            int first = currentItem - half;
            int last = currentItem + half;
            buildItems(first, last, right - left, itemHeight);

            canvas.save();
            canvas.clipRect(left, top, right, bottom);
            // Puts the current row in the middle: with height 400, top 0 and 80px rows, centerY is
            // 200 and the shift is 200 - 40 - 3 * 80 = -80. The current row then lands at 160 to
            // 240, and scrollingOffset moves everything from there.
            canvas.translate(left, centerY - itemHeight / 2 - (currentItem - first) * itemHeight + scrollingOffset);
            itemsLayout.draw(canvas);
            canvas.restore();
        }

        // the middle row, framed
        float rowTop = centerY - itemHeight / 2f;
        float rowBottom = centerY + itemHeight / 2f;
        canvas.drawRect(left, rowTop, right, rowBottom, centerPaint);
        canvas.drawLine(left, rowTop, right, rowTop, framePaint);
        canvas.drawLine(left, rowBottom, right, rowBottom, framePaint);

        // the rows further out fade to black
        int shade = (int) rowTop - top;
        if (shade > 0)
        {
            if (shadeHeight != shade)
            {
                shadeHeight = shade;
                // The gradient runs from 0 to shade in local coordinates, which is why each shade
                // is drawn after a translate.
                shadePaint.setShader(new LinearGradient(0, 0, 0, shade, SHADE_COLOR, 0x00000000, Shader.TileMode.CLAMP));
            }
            canvas.save();
            canvas.translate(0, top);
            canvas.drawRect(left, 0, right, shade, shadePaint);
            canvas.restore();
            canvas.save();
            canvas.translate(0, bottom);
            // Scaling by -1 mirrors the same gradient upward from the bottom edge, so one shader
            // serves both ends.
            canvas.scale(1, -1);
            canvas.drawRect(left, 0, right, shade, shadePaint);
            canvas.restore();
        }
    }
}
