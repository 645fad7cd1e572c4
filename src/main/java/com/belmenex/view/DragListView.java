/*
 * Splits a drag across two touch callbacks: onInterceptTouchEvent starts it when DOWN lands inside
 * a visible handle, recording the row, its view and the start y; onTouchEvent then moves that view
 * by translationY and on UP ends the drag and hands the release y to onDrop. dragSrcPosition is
 * the shared flag, and while it is -1 touches get normal ListView handling. onDrop casts the
 * adapter to GroupManagerAdapter, so that adapter must be set.
 */
package com.belmenex.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belmenex.adapter.GroupManagerAdapter;
import com.belmenex.bean.AddressGroup;
import com.welrevel.jnwn.liuyihui.R;

/**
 * 可拖动排序的分组列表: a press on a row's drag handle (drag_list_item_image) picks the row up,
 * the row follows the finger, and where it is let go the adapter moves the group there:
 * GroupManagerAdapter.remove(group) then add(old, position, group), which tells onDrag.
 */
public class DragListView extends ListView {

	// 拖动的行的位置, -1 为没有拖动
	private int dragSrcPosition = -1;
	/**
	 * The row's own view is moved in place; no floating copy is made.
	 */
	private View dragView;
	private float downY;

	public DragListView(Context context) {
		super(context);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// Child index is the adapter position minus the first visible position.
				View item = getChildAt(position - getFirstVisiblePosition());
				View handle = item.findViewById(R.id.drag_list_item_image);
				if (handle != null && handle.getVisibility() == View.VISIBLE) {
					Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
					// Converts the handle's bounds into this list's coordinates so they can be
					// compared with the touch point.
					offsetDescendantRectToMyCoords(handle, r);
					if (r.contains(x, y)) {
						// 按在拖动图标上, 开始拖动
						dragSrcPosition = position;
						dragView = item;
						downY = ev.getY();
						dragView.setAlpha(0.6f);
						// Claiming the gesture here sends the later MOVE and UP events to
						// onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragSrcPosition == -1) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Offset from the press point, so the row follows the finger without jumping.
			dragView.setTranslationY(ev.getY() - downY);
			break;
		case MotionEvent.ACTION_UP:
			// The row's translation and alpha are restored before the adapter reorders rows.
			stopDrag();
			onDrop((int) ev.getY());
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			// Cancel drops nothing; clearing the flag returns the list to normal touch handling.
			dragSrcPosition = -1;
			break;
		}
		return true;
	}

	private void stopDrag() {
		dragView.setTranslationY(0);
		dragView.setAlpha(1f);
		dragView = null;
	}

	/**
	 * 放下: 拖到列表外时放在最前或最后
	 */
	private void onDrop(int y) {
		int old = dragSrcPosition;
		dragSrcPosition = -1;
		int count = getCount();
		// Probes the horizontal middle, so only y decides the target row.
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			View first = getChildAt(0);
			// A release above the first child goes to the first visible row, and any other miss to
			// the last visible one, e.g. a release below the last item.
			position = first != null && y < first.getTop() ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		// Nothing moves when the target is out of range or equals the source.
		if (position < 0 || position >= count || position == old) {
			return;
		}
		GroupManagerAdapter adapter = (GroupManagerAdapter) getAdapter();
		AddressGroup ag = (AddressGroup) adapter.getItem(old);
		adapter.remove(ag);
		adapter.add(old, position, ag);
	}
}
