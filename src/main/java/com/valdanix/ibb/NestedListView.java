package com.valdanix.ibb;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that sizes itself to its rows so it can sit inside another scrolling container.
 */
public class NestedListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener{
	/**
	 * Lists longer than this are measured only up to this many rows and get the 1px scroll nudges
	 * below.
	 */
	private static final int MAXIMUM_LIST_ITEMS_VIEWABLE = 199;

	private static final String TAG = NestedListView.class.getSimpleName();

	private int listViewTouchAction = -1;

	public NestedListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
		setOnTouchListener(this);
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,final int totalItemCount) {
		if ((getAdapter() != null) && (getAdapter().getCount() > MAXIMUM_LIST_ITEMS_VIEWABLE)) {
			if (listViewTouchAction == MotionEvent.ACTION_MOVE) {
				// This goes with the +1px scroll in onTouch. Both fire only while
				// listViewTouchAction equals ACTION_MOVE.
				scrollBy(0, -1); // scroll up by 1px in order to reset the
				// ListView scroll
			}
		}

	}

	@Override
	public void onScrollStateChanged(final AbsListView view,final int scrollState) {

	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Log.d(TAG, "measuring");
		int totalHeight = 0;
		final int mode = MeasureSpec.getMode(heightMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// With EXACTLY the parent's height is kept. Otherwise every row is inflated and measured
		// to add up the full height.
		if (mode != MeasureSpec.EXACTLY) {
			// Get the desried height of the listview.
			final ListAdapter adapter = getAdapter();
			if ((adapter != null) && !adapter.isEmpty()) {
				int count = 0;
				for (count = 0; (count < adapter.getCount()) && (count  < MAXIMUM_LIST_ITEMS_VIEWABLE); count++) {
					final View listItem = adapter.getView(count, null, this);
					// Change the height of the listItem view
					if (listItem instanceof ViewGroup) {
							listItem.setLayoutParams(new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT));
					}
					listItem.measure(widthMeasureSpec, heightMeasureSpec);
					totalHeight += listItem.getMeasuredHeight();
				}
				// One divider is counted per measured row. For example, 3 rows of 50px with a 2px
				// divider give 156.
				totalHeight += (getDividerHeight() * count);
			}
			// with AT_MOST, keep the limit when the content is taller
			if ((mode != MeasureSpec.AT_MOST) || (totalHeight <= desiredHeight) || (totalHeight <= desiredHeight)) {
				desiredHeight = totalHeight;
			}
		} else {
			desiredHeight = getMeasuredHeight();
		}

		setMeasuredDimension(getMeasuredWidth(), desiredHeight);
	}

	/**
	 * Returns false so the ListView still handles the touch itself.
	 */
	public boolean onTouch(final View v, final MotionEvent event) {
		if ((getAdapter() != null) && (getAdapter().getCount() > MAXIMUM_LIST_ITEMS_VIEWABLE)) {
			if (listViewTouchAction == MotionEvent.ACTION_MOVE) {

				scrollBy(0, 1); // scroll down by 1px in order to reset the
				// ListView scroll
			}
		}
		// True if the listener has consumed the event, false otherwise.
		return false;
	}
}
