// Stands in for android-wheel's kankan.wheel.widget.WheelView: shows the rows around the current
// item (the current one in the middle, highlighted); a vertical drag moves the current item one row
// per row height dragged. Changing the current item tells the changing listeners; a drag tells the
// scrolling listeners when it starts and ends.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends LinearLayout {

	private static final int CURRENT_ROW_COLOR = 0xFFDDE8F0;

	private AbstractWheelTextAdapter viewAdapter;
	private int visibleItems = 5;
	private int currentItem;
	private final int rowHeight;
	private final int touchSlop;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private float lastY;
	private boolean scrolling;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36,
				context.getResources().getDisplayMetrics());
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		buildRows();
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		buildRows();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Out-of-range indexes are ignored. */
	public void setCurrentItem(int index) {
		if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		buildRows();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/** visibleItems rows with the current item in the middle; rows past either end stay empty. */
	private void buildRows() {
		removeAllViews();
		int first = currentItem - visibleItems / 2;
		for (int i = first; i < first + visibleItems; i++) {
			View row = viewAdapter == null ? null : viewAdapter.getItem(i, null, this);
			if (row == null) {
				row = new View(getContext());
			}
			if (i == currentItem) {
				row.setBackgroundColor(CURRENT_ROW_COLOR);
			}
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - lastY;
			if (!scrolling && Math.abs(dy) > touchSlop) {
				scrolling = true;
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingStarted(this);
				}
			}
			if (scrolling) {
				int rows = (int) (dy / rowHeight);
				if (rows != 0) {
					lastY += rows * rowHeight;
					// dragging down brings earlier items to the middle
					int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
					setCurrentItem(Math.max(0, Math.min(count - 1, currentItem - rows)));
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		// A release stops on the current row with no fling, whereas android-wheel keeps scrolling
		// with the fling's momentum and then settles on a row.
		case MotionEvent.ACTION_CANCEL:
			if (scrolling) {
				scrolling = false;
				for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
					listener.onScrollingFinished(this);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
